/*
 * A combo box of floors backed by a FloorComboModel, which it registers with the data's event
 * observers so the list follows floor changes. A custom renderer draws the separator item as a
 * line and decorates floor entries, and the editor pushes typed-in Floor objects into the model's
 * selection.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.gui.guiComboBox;

@SuppressWarnings("serial")
public class FloorComboBox extends guiComboBox<Object>
{
    private class CellRenderer extends DefaultListCellRenderer
    {
        @Override public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            // The separator item is itself a JSeparator component, so it is returned directly as
            // the cell.
            if (value==FloorComboModel.SEPARATOR)
                return (JSeparator) value;
            Component c = super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
            
            // String items such as the add and show-all entries stay plain text; only the other
            // items get the floor decoration.
            boolean addImgPadding = !(value instanceof String);
            if (addImgPadding)
                guiUtil.decorateCellRenderer(d_data, value, this, isSelected, cellHasFocus);
            
            return c;
        }
    }
    
    public FloorComboBox(MerlinData data)
    {
        d_data = data;
        setModel(new FloorComboModel(data));
        // Without this registration the model's update would never run, and the list would not
        // refresh when floors are added, removed or changed.
        data.getEvents().addObserver((FloorComboModel) getModel());
        setRenderer(new CellRenderer());
        setMinimumSize(new Dimension(0, getMinimumSize().height));
        setEditor(new BasicComboBoxEditor()
        {
            @Override public void setItem(Object anObject)
            {
                // Routing a Floor through the model's setSelectedItem also makes it the active
                // floor, because that call chains by default.
                if (anObject instanceof Floor)
                    getModel().setSelectedItem(anObject);
                super.setItem(anObject);
            }
        });
    }

    private final MerlinData d_data;
}
