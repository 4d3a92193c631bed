package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * Behavior rule that waits a certain period of time.
 */
public class Wait extends AMerlinObj implements IBehaviorAction {
	static final long serialVersionUID = -7002352485265400649L;
	
	public static final Object TIME = "Wait.TIME";
	public static final Set<Object> PROP_TYPES = 
			Sets.fromArrayLHS(NamedMerlinObj.NAME, TIME);
			
	/**
	 * Kept as Object so older streams holding a UnitDouble still load. readObject converts that
	 * value, and getWaitTime casts to ICurve.
	 */
	private Object d_time;

	public Wait(ICurve time) {
		d_time = time;
	}
	
	/**
	 * hashCode is not overridden, which stays consistent with identity equality. Two waits with
	 * equal times are still unequal.
	 */
	@Override
	public boolean equals(Object obj) {
	   // Identity equality only.
		return obj == this; 
	}
	
	/**
	 * Reads in this object from a serialized stream, converting a wait time
	 * stored as a plain unit value into a constant curve.
	 * 
	 * @param s  Object stream being loaded.
	 * 
	 * @throws IOException  IO error reading file.
	 * @throws ClassNotFoundException Error reading backing classes.
	 */
	private void readObject(ObjectInputStream s) 
	throws IOException, ClassNotFoundException {
		// Fields must be read first so the old UnitDouble form can be detected.
		s.defaultReadObject(); 

		// Older streams stored the time as a UnitDouble.
		if (d_time instanceof UnitDouble) {
		   UnitDouble timeUD = (UnitDouble) d_time;
		   d_time = new ConstantCurve(timeUD);
		}
	}
	
	@Override
	@SneakyThrows
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object restore) {
		if (!(restore instanceof Wait)) return;
		Wait save = (Wait) restore;
		
		pauseUpdates();
		{
			setWaitTime(save.getWaitTime());
		}
		resumeUpdates();
	}
	
	@Override
	public boolean isTerminal() {
	   return false;
	}
	
	@Override
	public String getName() {
		// The name follows the curve's toString, so changing the wait time changes the name.
		String timeLbl = getWaitTime().toString();
		return String.format(Intl.intl("Wait (%s)"), timeLbl);
	}
	
	
	@Override
	public void setName(String n) {
		// Ignore -- name locked to wait time
	}

	public ICurve getWaitTime() {
		return (ICurve) d_time;
	}

	public void setWaitTime(final ICurve newTime) {
		// A change event fires only when the time actually differs.
		if (!d_time.equals(newTime)) {
			d_time = newTime;
			changedEvt(TIME);
		}
	}

	
	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object type) {
		if (type == TIME) {
			return getWaitTime();
		}
		else if (type == NamedMerlinObj.NAME) {
			return getName();
		}
		else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object type, T val) {
		if (type == TIME) {
			setWaitTime((ICurve) val);
		}
		else if (type == NamedMerlinObj.NAME) {
			setName((String) val);
		}
	}
		
}
