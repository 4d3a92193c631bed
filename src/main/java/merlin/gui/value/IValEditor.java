package merlin.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;

/**
 * An editor of a value of type T. Listeners hear of a new value through the
 * "value" property of the editor's component.
 */
public interface IValEditor<T>
{
    /** Lays the editor's controls out in a row of the helper. */
    void add(GridBagHelper helper);

    Class<T> getType();

    JComponent getComponent();

    T getValue();

    void setValue(T value);

    default void addValueListener(PropertyChangeListener l)
    {
        getComponent().addPropertyChangeListener("value", l);
    }

    default void removeValueListener(PropertyChangeListener l)
    {
        getComponent().removePropertyChangeListener("value", l);
    }
}
