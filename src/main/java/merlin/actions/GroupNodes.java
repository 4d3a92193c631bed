/*
 * Commands that edit the group nodes of the model tree, built as four instances of one operation
 * that differ only by d_kind. The reorder and working-group instances watch the selection and are
 * enabled only when running them would change something. run takes the write lock and wraps each
 * edit in one undo step. The new-group command gathers candidate parents under a read lock,
 * releases it while its dialog is open, and takes the write lock only to add the group.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.NewGroupDlg;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Commands on the group nodes of the navigation tree: create a group node
 * ({@link NewGroupDlg}), move the selected objects up or down in their group
 * node ({@link ReorderGroupOp}) and make a group node of a floor the one that
 * new geometry goes into ({@link SetWorkingGroup}).
 */
public class GroupNodes extends AMerlinOp implements IEventObserver
{
    /**
     * UP and DOWN are -1 and 1 so that d_kind can be passed straight to moved as the step
     * direction.
     */
    private static final int NEW = 0, UP = -1, DOWN = 1, WORKING = 2;

    public static final UIHook UI_HOOK_NEW = new UIHook(new GroupNodes(NEW), Intl.intl("New Group &Node..."));
    public static final UIHook UI_HOOK_UP = new UIHook(new GroupNodes(UP), Intl.intl("Move &Up in Group Node"));
    public static final UIHook UI_HOOK_DOWN = new UIHook(new GroupNodes(DOWN), Intl.intl("Move Do&wn in Group Node"));
    public static final UIHook UI_HOOK_WORKING = new UIHook(new GroupNodes(WORKING),
            Intl.intl("Set as &Working Group Node,-,New geometry of the floor goes into the selected group node."));

    private final int d_kind;

    private GroupNodes(int kind)
    {
        d_kind = kind;
        // Only the selection-driven commands observe the selection; the new-group command's
        // enabled state is never changed here.
        if (kind != NEW) {
            SelectionObserver.add(this, Object.class);
            update(null);
        }
    }

    @Override
    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();
        if (d_kind == WORKING) {
            GeomComposite<ICompElement> group = workingGroup(data);
            // Disabled when the selected group is already its floor's working group, since setting
            // it again would change nothing.
            setEnabled(group != null && floorOf(data, group).getWorkingGeomGroup() != group);
        }
        else {
            Composite<?> parent = parentOfSelection(data);
            // Comparing the reordered list with the current one disables the command when nothing
            // can move, e.g. moving up a selection that is already at the top of its group.
            setEnabled(parent != null && !moved(parent, data.selection.getSelected(Object.class), d_kind)
                    .equals(new ArrayList<>(parent.getMembers())));
        }
    }

    /** The one selected geometry group that lies in a floor (or is a floor), else null. */
    @SuppressWarnings("unchecked")
    private static GeomComposite<ICompElement> workingGroup(MerlinData data)
    {
        if (!data.selection.isSingleExclusive(GeomComposite.class))
            return null;
        GeomComposite<ICompElement> group = (GeomComposite<ICompElement>)data.selection.getSelected(GeomComposite.class)
                .iterator().next();
        return floorOf(data, group) != null ? group : null;
    }

    private static Floor floorOf(MerlinData data, Object obj)
    {
        // The walk starts at obj itself, so a selected floor is its own floor.
        for (Object o = obj; o != null && o != data; o = data.hierarchy.getParent(o)) {
            if (o instanceof Floor)
                return (Floor)o;
        }
        return null;
    }

    /** The group node that directly holds all the selected objects, else null. */
    private static Composite<?> parentOfSelection(MerlinData data)
    {
        Set<Object> sel = data.selection.getSelected(Object.class);
        // An empty selection leaves parent null, so the loop passes and the method returns null.
        Object parent = sel.isEmpty() ? null : data.hierarchy.getParent(sel.iterator().next());
        for (Object o : sel) {
            if (data.hierarchy.getParent(o) != parent)
                return null;
        }
        return parent instanceof Composite ? (Composite<?>)parent : null;
    }

    /** The members of the group with each selected one moved a place up (dir -1) or down (dir 1). */
    private static List<ICompElement> moved(Composite<?> group, Set<Object> sel, int dir)
    {
        List<ICompElement> order = new ArrayList<>(group.getMembers());
        for (int k = 0; k < order.size(); k++) {
            // Indexes are scanned in the direction of the move, so each selected member moves at
            // most one place. Moving [A,B,C] up with B and C selected: at i=1, B swaps with A to
            // give [B,A,C]; at i=2, C swaps with A to give [B,C,A].
            int i = dir < 0 ? k : order.size() - 1 - k;
            int j = i + dir;
            // A selected member next to another selected member at the edge stays put, so a
            // selected block keeps its order.
            if (j >= 0 && j < order.size() && sel.contains(order.get(i)) && !sel.contains(order.get(j)))
                Collections.swap(order, i, j);
        }
        return order;
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        if (d_kind == NEW) {
            // Runs outside the write lock, because newGroup opens a modal dialog and takes its own
            // locks.
            newGroup(app, data);
            return;
        }
        data.beginWrite();
        try {
            if (d_kind == WORKING) {
                GeomComposite<ICompElement> group = workingGroup(data);
                // These early returns come before Undo.begin, so no undo step is left open.
                if (group == null)
                    return;
                Undo.begin(Intl.intl("Set Working Group Node"));
                SetWorkingGroup.setWorkingGroup(data, floorOf(data, group), group);
            }
            else {
                Composite<?> parent = parentOfSelection(data);
                if (parent == null)
                    return;
                Undo.begin(Intl.intl("Reorder Group Node"));
                // ReorderGroupOp gets the old and the new order, and whatever perform returns is
                // recorded as the undo entry.
                Undo.insertEntry(data, new ReorderGroupOp(parent, new ArrayList<>(parent.getMembers()),
                        moved(parent, data.selection.getSelected(Object.class), d_kind)).perform(data.selection));
            }
            Undo.end(data);
        }
        finally {
            data.endWrite();
        }
    }

    /** Asks for the parent and the name of a new group node and adds it. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void newGroup(MerlinApp app, MerlinData data)
    {
        List<Composite> roots = new ArrayList<>();
        data.beginRead();
        try {
            // the groups of the navigation tree; where one holds no group nodes (floors), its members
            for (Object child : EntryPointFactory.get(data).tvEntryPoint.getChildren(data, data)) {
                if (child instanceof Composite)
                    roots.addAll(((Composite<?>)child).canAddGroup() ? Collections.singleton((Composite)child)
                            : ((Composite<?>)child).getComposites());
            }
        }
        finally {
            data.endRead();
        }
        NewGroupDlg<Composite> dlg = data.ui(() -> {
            NewGroupDlg<Composite> d = new NewGroupDlg<>(app.getMainFrame(), data, roots, null, Composite.class,
                    Composite::canAddGroup, Intl.intl("Group Node"));
            // Only a doModal result of 1 keeps the dialog; any other result gives null and nothing
            // is added.
            return d.doModal() == 1 ? d : null;
        });
        if (dlg == null || dlg.getParentGroup() == null)
            return;
        Composite parent = dlg.getParentGroup();
        data.beginWrite();
        try {
            Undo.begin(Intl.intl("New Group Node"));
            // The new group is placed after the parent's existing members.
            AddObject.add(data, parent, parent.getMembers().size(),
                    new ICompElement[] {parent.newGroup(dlg.getNewGroupName())});
            Undo.end(data);
        }
        finally {
            data.endWrite();
        }
    }
}
