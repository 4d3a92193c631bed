/*
 * Edits a 3D point as three length fields, laid out in one row or in three. getValue reads the
 * fields back as a UnitPoint3D in the geometry length unit, and setValue copies each coordinate,
 * with its unit, into its field.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Edits a location (X, Y, Z) of a builder.
 */
public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T>
{
    /**
     * Each field starts at 0 and goes through the base panel's initValueField; these initializers
     * run after super(keys) and before the rest of the constructor body.
     */
    private final MerlinUDF d_x = initValueField(new MerlinUDF(0));
    private final MerlinUDF d_y = initValueField(new MerlinUDF(0));
    private final MerlinUDF d_z = initValueField(new MerlinUDF(0));

    /**
     * @param rows 1 to lay the coordinates out in one row, otherwise one row each
     */
    public LocationPanel(int rows, Object... keys)
    {
        // Uses the localized X, Y and Z labels.
        this(rows, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), keys);
    }

    public LocationPanel(String xLbl, String yLbl, String zLbl, Object... keys)
    {
        // Passes 3, so the coordinates get one row each; any value other than 1 does the same.
        this(3, xLbl, yLbl, zLbl, keys);
    }

    private LocationPanel(int rows, String xLbl, String yLbl, String zLbl, Object... keys)
    {
        super(keys);
        d_x.setColumns(6);
        d_y.setColumns(6);
        d_z.setColumns(6);
        GridBagHelper h = new GridBagHelper(this);
        if (rows == 1) {
            h.addRow(xLbl + ":", d_x, yLbl + ":", d_y, zLbl + ":", d_z);
        }
        else {
            h.addRow(xLbl + ":", d_x);
            h.addRow(yLbl + ":", d_y);
            h.addRow(zLbl + ":", d_z);
        }
    }

    public UnitPoint3D getValue()
    {
        // Each field value is cast to UnitDouble and converted to the length unit, so all three
        // coordinates come back in one unit.
        return new UnitPoint3D(((UnitDouble) d_x.getValue()).getValue(Geometry.LENGTH_UNIT),
                ((UnitDouble) d_y.getValue()).getValue(Geometry.LENGTH_UNIT),
                ((UnitDouble) d_z.getValue()).getValue(Geometry.LENGTH_UNIT), Geometry.LENGTH_UNIT);
    }

    public void setValue(UnitPoint3D p)
    {
        // A null point leaves the fields unchanged instead of clearing them.
        if (p == null)
            return;
        d_x.setValue(p.xu());
        d_y.setValue(p.yu());
        d_z.setValue(p.zu());
    }
}
