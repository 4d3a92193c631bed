package merlin.gui;

import merlin.MerlinApp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Factory of unit value fields in the units of the current unit system.
 */
public class MerlinValueFields
{
    /** A field in the unit system's unit of the given index. */
    public static MerlinUDF udFld(int unitIndex)
    {
        return new MerlinUDF(unitIndex);
    }

    /** A field in the unit system's unit of the given index, limited to the range. */
    public static MerlinUDF udFld(UnitDoubleVR range, int unitIndex)
    {
        return new MerlinUDF(unitIndex, range);
    }

    /** A field holding init, limited to the range, shown in the unit of the given index. */
    public static MerlinUDF udFld(UnitDouble init, UnitDoubleVR range, int unitIndex)
    {
        MerlinUDF fld = new MerlinUDF(MerlinApp.getApp().getUnitSystem().getUnit(unitIndex), range);
        fld.setValue(init);
        return fld;
    }
}
