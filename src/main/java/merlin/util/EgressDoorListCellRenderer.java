/*
 * Swing list renderer that shows each egress door by its name and shows a localized "Nearest"
 * label for a null entry.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;

public class EgressDoorListCellRenderer extends DefaultListCellRenderer {
    @Override public Component getListCellRendererComponent(final JList<?> list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus) {
        final EgressDoor door = (EgressDoor) value;
        // The chosen string becomes the cell text; a non-null value that is not an EgressDoor
        // fails the cast above.
        return super.getListCellRendererComponent(list, door!=null ? door.getName() : Intl.intl("Nearest"),
                index, isSelected, cellHasFocus);
    }
}
