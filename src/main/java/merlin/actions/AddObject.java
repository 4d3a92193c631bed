package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * Adds new objects to the model, recording the undo entry.
 * Call with the write lock held, between Undo.begin and Undo.end.
 */
public class AddObject
{
    /** Inserts the objects into the parent at index, and selects them. */
    public static void add(MerlinData data, Composite<?> parent, int index, ICompElement[] objs)
    {
        add(data, parent, index, Arrays.asList(objs));
    }

    public static void add(MerlinData data, Composite<?> parent, int index, Collection<? extends ICompElement> objs)
    {
        Undo.insertUndoEntry_delete(data, parent, objs);
        List<ICompElement> kids = new ArrayList<>(objs);
        int[] indexes = new int[kids.size()];
        for (int i = 0; i < indexes.length; ++i)
            indexes[i] = index + i;
        insert(parent, kids, indexes);
        data.selection.set(objs);
    }

    /**
     * Adds the children to the parent so that each ends up at its index
     * (ascending; clamped to the end). Adds through {@link Composite#add} so
     * that composites that watch their members see each new one.
     */
    static void insert(Composite<?> parent, List<? extends ICompElement> kids, int[] indexes)
    {
        List<ICompElement> order = new ArrayList<>(parent.getMembers());
        for (int i = 0; i < kids.size(); ++i)
            order.add(Math.min(indexes[i], order.size()), kids.get(i));
        parent.addAll(kids);
        reorder(parent, order);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void reorder(Composite parent, List<ICompElement> order)
    {
        if (!order.equals(new ArrayList<>(parent.getMembers())))
            parent.reorder(order);
    }
}
