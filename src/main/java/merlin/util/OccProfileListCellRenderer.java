/*
 * Renders occupant profiles in Swing lists by their name property, with an empty label for null
 * entries.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.egress.agents.OccProfile;

public class OccProfileListCellRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value,
        int index, boolean isSelected, boolean cellHasFocus)
    {
        OccProfile prof = (OccProfile)value;
        // The name property is cast to String, so a non-String name throws ClassCastException.
        return super.getListCellRendererComponent(list,
            (prof != null ? (String)prof.getProperty(OccProfile.PROP_NAME) : ""), //$NON-NLS-1$
            index, isSelected, cellHasFocus);
    }
}
