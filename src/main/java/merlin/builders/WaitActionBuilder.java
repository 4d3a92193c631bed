/*
 * Holds the wait time for a Wait behavior action and builds the Wait from it. The wait time
 * defaults to a constant 10 seconds and changes are announced with WAIT_TIME_CHANGED.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

public class WaitActionBuilder extends ABehaviorActionBuilder
{
	public static final Object WAIT_TIME_CHANGED = "WaitActionBuilder.WAIT_TIME_CHANGED";

	private ICurve d_waitTime;
	
	public WaitActionBuilder(MerlinData data)
	{
		super(data);
		//default value is 10s
		d_waitTime = new ConstantCurve(new UnitDouble(10.0, SI.SECOND));
	}

	public void setWaitTime(ICurve time)
	{
		// If lock() fails, the new time is dropped silently. Otherwise the event fires before
		// release().
		if (!lock()) return;
		d_waitTime = time;
		firePropChanged(WAIT_TIME_CHANGED);
		release();
	}

	public ICurve getWaitTime()
	{
		return d_waitTime;
	}

	/**
	 * Always valid, because a wait time is set from construction onward.
	 */
	public boolean isValid()
	{
		return true;
	}

	protected IBehaviorAction create()
	{
		return new Wait(d_waitTime);
	}

	/**
	 * Does nothing, so the current wait time is kept.
	 */
	public void reset()
	{
		
	}
}
