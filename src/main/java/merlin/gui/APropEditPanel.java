package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSeparator;

import merlin.util.MerlinProps;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiValueField;

/**
 * A panel that edits the properties of a builder (a {@link MerlinProps}). It
 * reloads its controls when the builder announces a change of one of the given
 * property keys, and writes them back when a control is edited. Sections added
 * with {@link #addSection(Component)} that are themselves property panels are
 * bound to the same builder.
 */
public class APropEditPanel<T extends MerlinProps> extends guiPanel implements Observer
{
    private final Object[] d_keys;
    private final List<APropEditPanel<T>> d_sections = new ArrayList<APropEditPanel<T>>();
    private T d_props;
    private boolean d_updating = false;
    private int d_row = 0;

    private final IPropEditCommand d_updateTo = new IPropEditCommand() {
        @Override
        public void updateProp(Component focInitiator, boolean modified)
        {
            if (props() == null || d_updating || !modified)
                return;
            if (!validateData(false, false))
                return;
            d_updating = true;
            try {
                updateToProps(props());
            }
            finally {
                d_updating = false;
            }
        }
    };

    /** @param keys the builder property keys whose changes reload this panel */
    public APropEditPanel(Object... keys)
    {
        super();
        setLayout(new GridBagLayout());
        d_keys = keys;
    }

    public T props()
    {
        return d_props;
    }

    /** Binds this panel and its sections to a builder (null to unbind). */
    public void setProps(T props)
    {
        if (d_props != null)
            d_props.deleteObserver(this);
        d_props = props;
        for (APropEditPanel<T> section : d_sections)
            section.setProps(props);
        if (props != null) {
            props.addObserver(this);
            reload();
        }
    }

    /** Loads the controls from the builder. */
    protected void updateFromProps(T props)
    {
    }

    /** Writes the controls to the builder. */
    protected void updateToProps(T props)
    {
    }

    /** The command that writes this panel's controls to the builder. */
    public IPropEditCommand getUpdateToCommand()
    {
        return d_updateTo;
    }

    @Override
    public void update(Observable o, Object arg)
    {
        if (props() == null || d_updating)
            return;
        if (d_keys.length > 0 && !props().aPropChanged(d_keys))
            return;
        if (EventQueue.isDispatchThread())
            reload();
        else
            EventQueue.invokeLater(this::reload);
    }

    private void reload()
    {
        if (props() == null)
            return;
        d_updating = true;
        try {
            updateFromProps(props());
        }
        finally {
            d_updating = false;
        }
    }

    /** Adds a section below the previous ones. */
    public void addSection(Component section)
    {
        GridBagConstraints c = new GridBagConstraints(0, d_row++, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0);
        add(section, c);
        bindSection(section);
    }

    /** Binds a section, or the panels inside a plain container (a labelled row), to this panel's builder. */
    @SuppressWarnings("unchecked")
    private void bindSection(Component section)
    {
        if (section instanceof APropEditPanel) {
            APropEditPanel<T> pnl = (APropEditPanel<T>) section;
            d_sections.add(pnl);
            if (d_props != null)
                pnl.setProps(d_props);
        }
        else if (section instanceof Container) {
            for (Component child : ((Container) section).getComponents())
                bindSection(child);
        }
    }

    /** Adds a horizontal separator below the previous sections. */
    public void addSeparator()
    {
        GridBagConstraints c = new GridBagConstraints(0, d_row++, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0);
        add(new JSeparator(), c);
    }

    /** Writes the panel to the builder whenever the field's value changes. */
    public <F extends guiValueField<?>> F initValueField(F field)
    {
        addDefaultListener(field);
        return field;
    }

    /** Writes the panel to the builder whenever the button is pressed. */
    public <B extends AbstractButton> B initButton(B button)
    {
        return initButton(button, d_updateTo);
    }

    /** Runs the command whenever the button is pressed. */
    public <B extends AbstractButton> B initButton(final B button, final IPropEditCommand cmd)
    {
        button.addActionListener(e -> cmd.updateProp(button, true));
        return button;
    }

    /** Writes the panel to the builder whenever the user changes the selection. */
    public <C extends JComboBox<?>> C initComboBox(final C combo)
    {
        combo.addActionListener(e -> {
            // a model combo box refilling its entries is not an edit
            if (!(combo instanceof MerlinComboBox) || ((MerlinComboBox<?>) combo).getUpdateLock().availablePermits() > 0)
                d_updateTo.updateProp(combo, true);
        });
        return combo;
    }

    /**
     * Writes the panel to the builder whenever the component announces a new
     * "value" or loses the focus.
     */
    public void addDefaultListener(final Component comp)
    {
        comp.addPropertyChangeListener("value", (PropertyChangeEvent e) -> d_updateTo.updateProp(comp, true));
        comp.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e)
            {
                d_updateTo.updateProp(comp, true);
            }
        });
    }
}
