/*
 * Shows a single Create button that commits the builder's action into its current behavior. The
 * button is enabled only when the builder has a current behavior and reports itself valid.
 */
package merlin.mv.gui.behaviors;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;

/**
 * The Create button that adds the built action to the current behavior.
 */
public class ActionCreatePnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
    private final JButton d_create = new JButton(Intl.intl("Create"));

    public ActionCreatePnl()
    {
        super();
        initButton(d_create, (comp, modified) -> {
            // The click checks again: with no props or no current behavior, nothing is committed.
            if (props() != null && props().getCurrentBehavior() != null)
                props().commit(comp);
        });
        // The button starts disabled until updateFromProps has seen a builder.
        d_create.setEnabled(false);
        GridBagHelper h = new GridBagHelper(this);
        h.addRow(d_create);
    }

    @Override
    protected void updateFromProps(T builder)
    {
        d_create.setEnabled(builder.getCurrentBehavior() != null && builder.isValid());
    }
}
