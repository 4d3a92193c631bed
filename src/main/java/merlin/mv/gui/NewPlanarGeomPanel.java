package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.PlanarGeomBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.units.UnitDouble;

/**
 * Panel of a tool that draws a shape on the working plane: the plane's Z,
 * followed by the sections that subclasses add.
 */
public class NewPlanarGeomPanel<T extends PlanarGeomBuilder> extends APropEditPanel<T>
{
    /** Option: show the field of the working plane's Z. */
    public static final int SHOW_Z = 1;

    /**
     * @param options a combination of the option flags (SHOW_Z)
     */
    public NewPlanarGeomPanel(MerlinData data, int options)
    {
        super();
        if ((options & SHOW_Z) != 0)
            addSection(new ZPanel());
    }

    private class ZPanel extends APropEditPanel<T>
    {
        private final MerlinUDF d_z;

        ZPanel()
        {
            super(PlanarGeomBuilder.Z_LOC);
            d_z = initValueField(new MerlinUDF(0));
            d_z.setColumns(8);
            new GridBagHelper(this).addRow(Intl.intl("Z Plane:"), d_z);
        }

        @Override
        protected void updateFromProps(T props)
        {
            d_z.setValue(props.getZLoc());
        }

        @Override
        protected void updateToProps(T props)
        {
            props.setZLoc((UnitDouble) d_z.getValue());
        }
    }
}
