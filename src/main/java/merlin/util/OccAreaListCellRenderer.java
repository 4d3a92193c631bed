/*
 * Turns occupant areas into list-cell text. The static getOccAreaString builds "name - density
 * unit". RendWithPreview uses it with the app's current unit system, while RendNoPreview shows
 * only the name. Each renderer passes its string to the Swing default renderer as the cell label.
 */
package merlin.util;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.egress.agents.IOccArea;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;

/**
 * List cell renderers that show occupant areas by name, optionally followed
 * by the area value in occupant density units.
 */
public class OccAreaListCellRenderer extends DefaultListCellRenderer
{
    public static String getOccAreaString(IOccArea occ, UnitSystem us)
    {
        String text = ""; //$NON-NLS-1$
        // A null area, such as an empty selection, yields the empty string with no name or
        // density.
        if (occ != null) {
            String name = occ.getName();
            // The area is read in the unit system's unit at index 4, and that raw number is then
            // tagged with the occupant-density unit for display.
            double mDensity = occ.getArea().getValue(us.getUnit(4));
            UnitDouble uDensity =
                new UnitDouble(mDensity, us.getOccDensity());

            // The pattern keeps one to two decimals: for example, 2.5 gives "2.5", 3 gives "3.0"
            // and 1.234 gives "1.23".
            NumberFormat nf = new DecimalFormat("0.0#"); //$NON-NLS-1$
            text = name;
            // An infinite value gets no suffix, so the cell shows only the name.
            if (!Double.isInfinite(mDensity)) {
                text +=  " - " + nf.format(uDensity.getValueNoUnit()) + //$NON-NLS-1$
                    " " + uDensity.getUnit().toString(); //$NON-NLS-1$
            }
        }
        return text;
    }

    public static class RendWithPreview extends DefaultListCellRenderer
    {
        private MerlinApp d_app;


        /**
         * Constructor that creates renderer tied to the given app.
         */
        public RendWithPreview(MerlinApp app)
        {
            d_app = app;
        }


        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            // The unit system is looked up on every call, so a unit change appears at the next
            // repaint.
            UnitSystem us =
                d_app.getUnitSystem();
            return super.getListCellRendererComponent(list,
                getOccAreaString((IOccArea)value, us), index, isSelected,
                cellHasFocus);
        }
    }

    public static class RendNoPreview extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            return super.getListCellRendererComponent(list,
                value == null ? "" : ((IOccArea)value).getName(), index, isSelected, //$NON-NLS-1$
                cellHasFocus);
        }
    }
}
