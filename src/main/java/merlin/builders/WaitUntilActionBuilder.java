/*
 * Holds the source of a WaitUntil behavior action's trigger time and builds the WaitUntil from it.
 * The default source is a constant 10 seconds, and replacements are announced with
 * TRIGGER_TIME_CHANGED.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

public class WaitUntilActionBuilder extends ABehaviorActionBuilder
{
	public static final Object TRIGGER_TIME_CHANGED = "WaitUntilActionBuilder.TRIGGER_TIME_CHANGED";

	private IWaitUntilSrc d_waitSrc;
	
	public WaitUntilActionBuilder(MerlinData data)
	{
		super(data);
		//default value is 10s
		d_waitSrc = new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve(new UnitDouble(10.0, SI.SECOND)));
	}

	public IWaitUntilSrc getWaitSrc()
	{
		return d_waitSrc;
	}

	public void setWaitSrc(IWaitUntilSrc timeSrc)
	{
		// If lock() fails, the new source is dropped with no event. Otherwise the event fires
		// before release().
		if (!lock()) return;
		d_waitSrc = timeSrc;
		firePropChanged(TRIGGER_TIME_CHANGED);
		release();
	}

	protected IBehaviorAction create()
	{
		return new WaitUntil(d_waitSrc);
	}

	/**
	 * Does nothing, so the current source is kept.
	 */
	protected void reset()
	{
	}

	/**
	 * Always reports valid, whatever source is set.
	 */
	public boolean isValid()
	{
		return true;
	}
}
