package merlin.actions;

import java.awt.EventQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Undo and redo of model changes.
 * <p>
 * A command brackets its changes with {@link #begin(String)} and
 * {@link #end(MerlinData)} while it holds the write lock, and before each
 * change it records an {@link UndoOp} that reverts it: the memento of an
 * {@link IRestorable} object ({@link RestoreOp}), the values of a property
 * ({@link PropRestoreOp}), or the membership of a composite
 * ({@link #insertUndoEntry_delete}, {@link #insertUndoEntry_add}). Performing
 * an op reverts its change and gives the op that redoes it. The ops recorded
 * between the outermost begin and end form one undo entry.
 */
public class Undo
{
    /** A recorded change: perform reverts it and returns the op that redoes it. */
    public interface UndoOp
    {
        UndoOp perform(MerlinSelectionModel sel);
    }

    private static final int MAX_ENTRIES = 64;

    private static class Entry
    {
        final String name;
        final List<UndoOp> ops = new ArrayList<>();

        Entry(String name)
        {
            this.name = name;
        }

        /** performs the ops last to first and gives the entry that reverts that. */
        Entry perform(MerlinSelectionModel sel, int from)
        {
            Entry inverse = new Entry(name);
            for (int i = ops.size() - 1; i >= from; --i)
                inverse.ops.add(ops.remove(i).perform(sel));
            return inverse;
        }
    }

    private static final BoundedStack<Entry> s_undo = new BoundedStack<>(MAX_ENTRIES);
    private static final BoundedStack<Entry> s_redo = new BoundedStack<>(MAX_ENTRIES);
    private static Entry s_current;
    private static final Deque<Integer> s_marks = new ArrayDeque<>();
    private static boolean s_observing;

    public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoRedoOp(true),
            Intl.intl("&Undo,Z,Undo the last change"), UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif"));
    public static final UIHook UI_HOOK_REDO = new UIHook(new UndoRedoOp(false),
            Intl.intl("&Redo,Y,Redo the last undone change"), UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif"));

    /** Starts recording a change; calls nest, the outermost names the undo entry. */
    public static synchronized void begin(String name)
    {
        if (s_marks.isEmpty())
            s_current = new Entry(name);
        s_marks.push(s_current.ops.size());
    }

    public static void end(MerlinData data)
    {
        end(data, true);
    }

    /**
     * Ends the recording started by the matching {@link #begin(String)}.
     *
     * @param commit false to revert the changes recorded since that begin
     */
    public static synchronized void end(MerlinData data, boolean commit)
    {
        int mark = s_marks.pop();
        if (!commit)
            s_current.perform(data.selection, mark);
        if (s_marks.isEmpty())
        {
            Entry entry = s_current;
            s_current = null;
            if (!entry.ops.isEmpty())
            {
                s_undo.push(entry);
                s_redo.clear();
            }
            updateHooks(data);
        }
    }

    /** How many begin calls are open. */
    static synchronized int getDepth()
    {
        return s_marks.size();
    }

    /**
     * Ends the recordings left open above depth by a command that failed or
     * forgot to end them: keeps or reverts their changes.
     */
    static void endTo(MerlinData data, int depth, boolean commit)
    {
        if (getDepth() <= depth)
            return;
        data.beginWrite();
        try
        {
            while (getDepth() > depth)
                end(data, commit);
        }
        finally
        {
            data.endWrite();
        }
    }

    /** Drops the ops recorded so far in the current change without performing them. */
    public static synchronized void clearCurrentOp()
    {
        if (s_current != null)
            s_current.ops.subList(s_marks.isEmpty() ? 0 : s_marks.peek(), s_current.ops.size()).clear();
    }

    /** Records an op that reverts a change; outside begin/end it is dropped. */
    public static synchronized void insertEntry(MerlinData data, UndoOp op)
    {
        if (s_current != null && op != null)
            s_current.ops.add(op);
    }

    /** Records the state of the object, so that undo restores it. */
    public static void insertUndoEntry_restore(MerlinData data, IRestorable obj)
    {
        insertUndoEntry_restore(data, obj, obj.getRestoreObj(), data.selection.isSelected(obj));
    }

    /** Records a memento taken before the object was changed, and its selection state then. */
    public static void insertUndoEntry_restore(MerlinData data, IRestorable obj, Object momento, boolean select)
    {
        insertEntry(data, new RestoreOp(obj, momento, select));
    }

    public static void insertUndoEntry_restore(MerlinData data, Collection<? extends IRestorable> objs)
    {
        for (IRestorable obj : objs)
            insertUndoEntry_restore(data, obj);
    }

    /** Records the values of the property on the objects, so that undo restores them. */
    public static void insertUndoEntry_propRestore(MerlinData data, Collection<? extends ICompElement> objs, Object prop)
    {
        insertEntry(data, new PropRestoreOp(prop, objs));
    }

    /** Records that the objects are about to be added to the parent: undo removes them. */
    public static void insertUndoEntry_delete(MerlinData data, Composite<?> parent, IMerlinObj... objs)
    {
        insertUndoEntry_delete(data, parent, Arrays.asList(objs));
    }

    public static void insertUndoEntry_delete(MerlinData data, Composite<?> parent, Collection<? extends IMerlinObj> objs)
    {
        insertEntry(data, new RemoveOp(parent, new ArrayList<>(objs)));
    }

    /**
     * Records the places of the objects in their parents before they are
     * removed: undo puts them back.
     */
    public static void insertUndoEntry_add(MerlinData data, Collection<? extends IMerlinObj> objs)
    {
        Map<Composite<?>, List<IMerlinObj>> byParent = new LinkedHashMap<>();
        for (IMerlinObj obj : objs)
        {
            Object parent = data.hierarchy.getParent(obj);
            if (parent instanceof Composite)
                byParent.computeIfAbsent((Composite<?>)parent, p -> new ArrayList<>()).add(obj);
        }
        for (Map.Entry<Composite<?>, List<IMerlinObj>> e : byParent.entrySet())
            insertEntry(data, new RemoveOp(e.getKey(), e.getValue()).inverse());
    }

    /** Reverts the last change. Call with the write lock held. */
    public static synchronized void undo(MerlinData data)
    {
        if (s_undo.size() == 0)
            return;
        s_redo.push(s_undo.pop().perform(data.selection, 0));
        updateHooks(data);
    }

    /** Redoes the last undone change. Call with the write lock held. */
    public static synchronized void redo(MerlinData data)
    {
        if (s_redo.size() == 0)
            return;
        s_undo.push(s_redo.pop().perform(data.selection, 0));
        updateHooks(data);
    }

    /** Forgets all changes, e.g. when another model is loaded. */
    public static synchronized void clear(MerlinData data)
    {
        s_undo.clear();
        s_redo.clear();
        updateHooks(data);
    }

    private static void updateHooks(MerlinData data)
    {
        if (!s_observing)
        {
            // a new or loaded model has a history of its own
            s_observing = true;
            data.getEvents().addObserver(new IEventObserver() {
                @Override
                public void update(Events events)
                {
                    if (events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED))
                        clear(data);
                }
            });
        }
        Entry u = s_undo.peek(), r = s_redo.peek();
        UI_HOOK_UNDO.getOp().setEnabled(u != null);
        UI_HOOK_REDO.getOp().setEnabled(r != null);
        String undo = Intl.intl("Undo"), redo = Intl.intl("Redo");
        String undoName = (u == null) ? undo : undo + " " + u.name;
        String redoName = (r == null) ? redo : redo + " " + r.name;
        EventQueue.invokeLater(() -> {
            UI_HOOK_UNDO.putValue(UIHook.NAME, undoName);
            UI_HOOK_REDO.putValue(UIHook.NAME, redoName);
        });
    }

    /**
     * Restores an object from a memento taken with
     * {@link IRestorable#getRestoreObj()}, and its selection state.
     */
    public static class RestoreOp implements UndoOp
    {
        private final IRestorable d_obj;
        private final Object d_momento;
        private final boolean d_select;

        public RestoreOp(IRestorable obj, Object momento, boolean select)
        {
            d_obj = obj;
            d_momento = momento;
            d_select = select;
        }

        public IRestorable getObj()
        {
            return d_obj;
        }

        public Object getMomento()
        {
            return d_momento;
        }

        public boolean getSelect()
        {
            return d_select;
        }

        @Override
        public RestoreOp perform(MerlinSelectionModel sel)
        {
            RestoreOp inverse = new RestoreOp(d_obj, d_obj.getRestoreObj(), sel.isSelected(d_obj));
            d_obj.restoreFrom(d_momento);
            if (d_select)
                sel.select(d_obj);
            else
                sel.deselect(d_obj);
            return inverse;
        }
    }

    /** Restores the values that a property had on objects when the op was made. */
    public static class PropRestoreOp implements UndoOp
    {
        private final Object d_prop;
        private final Map<ICompElement, Object> d_values = new LinkedIdentityHashMap<>();

        public PropRestoreOp(Object prop, Collection<? extends ICompElement> objs)
        {
            d_prop = prop;
            for (ICompElement obj : objs)
                d_values.put(obj, obj.getProperty(prop));
        }

        @Override
        public UndoOp perform(MerlinSelectionModel sel)
        {
            PropRestoreOp inverse = new PropRestoreOp(d_prop, d_values.keySet());
            for (Map.Entry<ICompElement, Object> e : d_values.entrySet())
                e.getKey().setProperty(d_prop, e.getValue());
            return inverse;
        }
    }

    /** Removes objects from a composite; its inverse puts them back at their places. */
    private static class RemoveOp implements UndoOp
    {
        private final Composite<?> d_parent;
        private final List<IMerlinObj> d_objs;

        RemoveOp(Composite<?> parent, List<IMerlinObj> objs)
        {
            d_parent = parent;
            d_objs = objs;
        }

        /** the op that puts the objects back where they are now. */
        AddOp inverse()
        {
            List<IMerlinObj> objs = new ArrayList<>(d_objs);
            objs.removeIf(o -> !d_parent.contains((ICompElement)o));
            objs.sort((a, b) -> Integer.compare(d_parent.indexOf((ICompElement)a), d_parent.indexOf((ICompElement)b)));
            int[] indexes = new int[objs.size()];
            for (int i = 0; i < indexes.length; ++i)
                indexes[i] = d_parent.indexOf((ICompElement)objs.get(i));
            return new AddOp(d_parent, objs, indexes);
        }

        @Override
        public UndoOp perform(MerlinSelectionModel sel)
        {
            AddOp inverse = inverse();
            List<ICompElement> kids = new ArrayList<>();
            for (IMerlinObj o : inverse.d_objs)
                kids.add((ICompElement)o);
            d_parent.removeAll(kids);
            d_parent.changedEvt(MerlinData.CHILDREN_CHANGED);
            return inverse;
        }
    }

    /** Inserts objects into a composite at the given places (ascending). */
    private static class AddOp implements UndoOp
    {
        private final Composite<?> d_parent;
        private final List<IMerlinObj> d_objs;
        private final int[] d_indexes;

        AddOp(Composite<?> parent, List<IMerlinObj> objs, int[] indexes)
        {
            d_parent = parent;
            d_objs = objs;
            d_indexes = indexes;
        }

        @Override
        public UndoOp perform(MerlinSelectionModel sel)
        {
            List<ICompElement> kids = new ArrayList<>();
            int[] indexes = new int[d_indexes.length];
            int n = 0;
            for (int i = 0; i < d_objs.size(); ++i)
            {
                ICompElement kid = (ICompElement)d_objs.get(i);
                if (d_parent.contains(kid))
                    continue;
                kids.add(kid);
                indexes[n++] = d_indexes[i];
            }
            AddObject.insert(d_parent, kids, indexes);
            d_parent.changedEvt(MerlinData.CHILDREN_CHANGED);
            sel.selectAll(kids);
            return new RemoveOp(d_parent, new ArrayList<IMerlinObj>(kids));
        }
    }

    /** The undo and redo commands. */
    private static class UndoRedoOp extends AMerlinOp
    {
        private final boolean d_undo;

        UndoRedoOp(boolean undo)
        {
            d_undo = undo;
            setEnabled(false);
        }

        @Override
        public void run(MerlinApp app, MerlinData data)
        {
            data.beginWrite();
            try
            {
                if (d_undo)
                    undo(data);
                else
                    redo(data);
            }
            finally
            {
                data.endWrite();
            }
        }
    }
}
