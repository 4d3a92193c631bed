/*
 * Shows, as labels, the builder's current behavior and the action that a new one is inserted
 * after. Both labels are rewritten from the builder in updateFromProps. The behavior-change key is
 * passed to the base panel.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.APropEditPanel;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/**
 * Shows the behavior (selected in the navigation tree) that a new action goes
 * into, and the action it is inserted after.
 */
public class BehaviorPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
    private final guiLabel d_behavior = new guiLabel();
    private final guiLabel d_after = new guiLabel();

    public BehaviorPnl()
    {
        super(ABehaviorActionBuilder.BEHAVIOR_CHANGED);
        GridBagHelper h = new GridBagHelper(this);
        h.addRow(Intl.intl("Behavior:"), d_behavior);
        h.addRow(Intl.intl("Insert After:"), d_after);
    }

    @Override
    protected void updateFromProps(T builder)
    {
        Behavior b = builder.getCurrentBehavior();
        IBehaviorAction after = builder.getInsertAfterAction();
        // With no current behavior, the label prompts the user to select one.
        d_behavior.setText(b != null ? MerlinUtil.getName(b) : Intl.intl("<select a behavior>"));
        // A null insert-after action shows the last-action text instead of a name.
        d_after.setText(after != null ? MerlinUtil.getName(after) : Intl.intl("<last action>"));
    }
}
