/*
 * An undo step that applies a new child order to a group and returns the step that brings back the
 * previous order.
 */
package merlin.actions;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinSelectionModel;

/**
 * An undo op that reorders an ICompElement group.
 */
public class ReorderGroupOp implements Undo.UndoOp
{
    private final Composite<ICompElement> d_group;
    private final Collection<? extends ICompElement> d_oldOrder, d_newOrder;

    public ReorderGroupOp(Composite group, Collection<? extends ICompElement> oldOrder,
            Collection<? extends ICompElement> newOrder)
    {
        d_group = group;
        d_oldOrder = oldOrder;
        d_newOrder = newOrder;
    }

    /**
     * The inverse is built with the two orders swapped before reordering. Performing the returned
     * op restores the old order and in turn returns a redo op.
     */
    @Override
    public Undo.UndoOp perform(MerlinSelectionModel sel)
    {
        // Create inverter op.
        ReorderGroupOp ret = new ReorderGroupOp(d_group, d_newOrder, d_oldOrder);

        // Do the reorder.
        d_group.reorder(d_newOrder);

        // Return inverter.
        return ret;
    }
}
