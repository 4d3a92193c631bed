package merlin.gui;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * a unit double field that automatically knows how to update
 * itself when Merlin's global unit system is changed.
 */
public class MerlinUDF extends guiUnitDoubleField {

	/**
	 * @param unitIndex
	 */
	public MerlinUDF(int unitIndex) {
		// The unit index is resolved against the unit system in use at construction time.
		this(MerlinApp.getApp().getUnitSystem().getUnit(unitIndex));
	}
	/**
	 * @param unitIndex
	 * @param vr
	 */
	public MerlinUDF(int unitIndex, DoubleVR vr) {
		this(MerlinApp.getApp().getUnitSystem().getUnit(unitIndex), vr);
	}
	/**
	 * @param unitIndex
	 * @param vr
	 */
	public MerlinUDF(int unitIndex, UnitDoubleVR vr) {
		this(MerlinApp.getApp().getUnitSystem().getUnit(unitIndex), vr);
	}
	/**
	 * @param value
	 * @param vr
	 * @param unitIndex
	 */
	public MerlinUDF(double value, DoubleVR vr, int unitIndex) {
		this(value, vr, MerlinApp.getApp().getUnitSystem().getUnit(unitIndex));
	}
	
	/**
	 * 
	 * @param unit
	 */
	public MerlinUDF(Unit<?> unit) {
		this(new UnitDouble(0, unit));
	}
	/**
	 * 
	 * @param value
	 * @param unit
	 */
	public MerlinUDF(double value, Unit<?> unit) {
		this(new UnitDouble(value, unit));
	}
	/**
	 * 
	 * @param ud
	 */
	public MerlinUDF(UnitDouble ud) {
		// Without a range the field accepts any value.
		this(ud, UnitDoubleVR.unbounded());
	}

	/**
	 * 
	 * @param unit
	 * @param vr
	 */
	public MerlinUDF(Unit<?> unit, DoubleVR vr) {
		this(unit, UnitDoubleVR.from(vr, unit));
	}
	/**
	 * 
	 * @param unit
	 * @param vr
	 */
	public MerlinUDF(Unit<?> unit, final UnitDoubleVR vr) {
		// The starting value is zero passed through the range's clampValue.
		this((UnitDouble) vr.clampValue(new UnitDouble(0, unit)), vr);
	}
	/**
	 * 
	 * @param value
	 * @param vr
	 * @param u
	 */
	public MerlinUDF(double value, final DoubleVR vr, Unit<?> u) {
		this(new UnitDouble(value, u), UnitDoubleVR.from(vr, u));
	}
	/**
	 * 
	 * @param ud
	 * @param vr
	 */
	public MerlinUDF(final UnitDouble ud, final UnitDoubleVR vr) {
		super(ud, vr);
		// Every constructor ends here, so every instance is registered to follow unit system
		// changes.
		UnitUpdator.addComp(this);
	}
}
