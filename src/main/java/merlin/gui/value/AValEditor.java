/*
 * Base panel for value editors that holds a typed current value, keeps its own modified flag
 * beside the panel's, and reports changes as "value" property-change events. Subclasses show a
 * value in loadValue and read one back in saveValue. Child editors added through registerEd call
 * propertyChange, which checks input silently and passes saveValue to setValue; setValue then
 * loads the value, marks the editor modified and fires the event.
 */
package merlin.gui.value;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JComponent;

import thunderheadeng.gui.guiPanel;

public abstract class AValEditor<T> extends guiPanel implements IValEditor<T>, PropertyChangeListener {

    private final Class<T> d_type;
    private T d_value;
    private boolean d_modified = false;
    
    public AValEditor(Class<T> cls) {
        d_type = cls;
    }
    
    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public Class<T> getType() {
        return d_type;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        super.setModified(modified);
    }
    
    @Override
    public boolean isModified() {
        return d_modified || super.isModified();
    }    
    
    /**
     * A Component is tested first, so an object that is both a Component and an IValEditor gets a
     * "value" property listener, not addValueListener. The argument is returned so a field can be
     * assigned in the same expression.
     */
    protected <T2> T2 registerEd(T2 ed) {
        if (ed instanceof Component)
            ((Component)ed).addPropertyChangeListener("value", this);
        else if (ed instanceof IValEditor)
            ((IValEditor<?>)ed).addValueListener(this);
        return ed;
    }

    protected <T2> T2 unregisterEd(T2 ed) {
        if (ed instanceof Component)
            ((Component)ed).removePropertyChangeListener("value", this);
        else if (ed instanceof IValEditor)
            ((IValEditor<?>)ed).removeValueListener(this);
        return ed;
    }

    @Override
    public void setValue(T value) {
        // An equal value, including null replaced by null, returns before loading, marking
        // modified or firing, so setting the same value again sends no event.
        if (Objects.equals(value, d_value))
            return;
        Object old = d_value;
        d_value = value;
        loadValue(d_value);
        this.setModified(true);
        fireValueChange((T)old, d_value);        
    }

    @Override
    public T getValue() {
        return d_value;
    }
        
    protected abstract void loadValue(T value);
    protected abstract T saveValue();
    
    protected void updateValue() {
        // Input that fails validation shows no error and leaves the stored value unchanged.
        if (validateData(false,false))
            this.setValue(saveValue());
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        this.updateValue();
    }

    protected void fireValueChange(T oldVal, T newVal) {
        this.firePropertyChange("value", oldVal, newVal);
    }
    
    
}
