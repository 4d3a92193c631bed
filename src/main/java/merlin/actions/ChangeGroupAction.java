/*
 * Moves the selected tree elements under a different group node, as an undoable menu action. The
 * action's enabled state follows the selection. Candidate groups lie under the top-level group
 * above the elements' common parent; a group qualifies when its filter accepts every selected
 * element and it is not one of the moved groups or their descendants. run shows those candidates
 * in a combo dialog, then calls move under the write lock between Undo.begin and Undo.end. move
 * records each element's old parent and index, then performs a MoveOp and a RemoveGroupLeaderOp;
 * each perform returns its inverse op for undo.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressBlockage;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

public class ChangeGroupAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change &Group Node..."));

    /**
     * Observes selection changes of any type and computes the initial enabled state right away.
     */
    public ChangeGroupAction() {
        SelectionObserver.add(this, Object.class);

        update(null);
    }

    /**
     * Enabled only when at least one valid target group exists; every selection event rebuilds the
     * full candidate set.
     */
    @Override
    public void update(Events evt) {
        final MerlinData data = MerlinApp.getApp().getData();
        setEnabled(!getValidChangeGroups(data, data.selection.getSelected(ICompElement.class)).isEmpty());
    }

    /**
     * For example, a selection of only floors fails the first test, and elements with different
     * parents fail the second.
     */
    private static boolean isValidMoveSet(MerlinData data, Collection<?> group, Object commonParent) {
        return
            isMovable(group)    &&  // There must be something movable
            commonParent != null && // There must be common parent
            commonParent != data;   // The parent must not be the top level data group
    }

    /**
     * True when any element passes MoveFilter, so a selection mixing a floor and an agent still
     * counts as movable.
     */
    private static boolean isMovable(Collection<?> srcObj) {
        return !theUtil.filter(srcObj, new MoveFilter()).isEmpty();
    }

    public static Set<Composite<?>> getValidChangeGroups(MerlinData data, Set<ICompElement> srcObj) {
        return getValidChangeGroups(data, srcObj, data.hierarchy.getCommonParent(srcObj));
    }
    
    /**
     * Returns the immutable empty set for an invalid selection; otherwise an insertion-ordered
     * identity set, so the dialog lists groups in the order they were collected.
     */
    public static Set<Composite<?>> getValidChangeGroups(MerlinData d, Set<? extends ICompElement> srcObj, Object parent) {
        if(!isValidMoveSet(d, srcObj, parent)) {
            return Collections.emptySet();
        }

        Set<Composite<?>> groups = new LinkedIdentityHashSet<Composite<?>>();

        d.beginRead();
        try {
            // Don't offer the moved groups or their descendants as targets
            Set<Composite<?>> ignore = new IdentityHashSet<Composite<?>>();
            // Selected composites and all their descendant nodes are excluded, since moving a
            // group into itself or its own subtree would make it its own ancestor.
            for(ICompElement e : srcObj) {
                if(e instanceof Composite<?>) {
                    Composite<?> c = (Composite<?>)e;
                    ignore.add(c);
                    ignore.addAll((Collection)c.getDeepNodes());
                }
            }
            
            Object[] path = d.hierarchy.getPath(parent, d, false);
            // The path must hold at least the top-level group, which path[0] is taken to be.
            assert path.length >= 1;

            // Collect groups under the top level group; the top level itself only if it isn't the floors group
            Composite<?> top = (Composite<?>)path[0];
            addChangeGroups(d, groups, srcObj, top, (top != d.floors));

            // Ignored groups are removed only after collection, because they can still be added
            // through their filter buckets.
            groups.removeAll(ignore);
        } finally {
            d.endRead();
        }

        return groups;
    }

    /**
     * Buckets groups by filter, using the filter's equals and hashCode, so each distinct filter is
     * tested against the elements only once. A whole bucket is added only when its filter accepts
     * every element. LinkedHashMap keeps buckets in first-seen order, root first when included.
     */
    private static void addChangeGroups(MerlinData d, Collection<Composite<?>> results, Collection<? extends ICompElement> srcObj, Composite<?> c, boolean includeRoot) {
        // Collect all of these groups in filter ranges
        Map<Predicate<ICompElement>, List<Composite<?>>> filterMap = new LinkedHashMap<Predicate<ICompElement>, List<Composite<?>>>();
        if(includeRoot) mapFilterToGroup(c, filterMap);
        for(Composite<?> c2 : c.getDeepNodes()) {
            mapFilterToGroup(c2, filterMap);
        }
        
        for(Map.Entry<Predicate<ICompElement>, List<Composite<?>>> entry : filterMap.entrySet()) {
            if(accept(d, entry.getKey(), srcObj)) {
                results.addAll(entry.getValue());
            }
        }
    }

    /**
     * Appends c to the list for its filter, creating the list on first use of that filter.
     */
    private static void mapFilterToGroup(Composite<?> c, Map<Predicate<ICompElement>, List<Composite<?>>> filterMap) {
        Predicate<ICompElement> filter = c.getFilter();
        List<Composite<?>> groups = filterMap.get(filter);
        if(groups == null) {
            groups = new ArrayList<Composite<?>>();
            filterMap.put(filter, groups);
        }
        groups.add(c);
    }
    
    /**
     * All-or-nothing: one rejected element rejects the filter, and an empty collection is
     * accepted.
     */
    private static boolean accept(MerlinData d, Predicate<ICompElement> filter, Collection<? extends ICompElement> elements) {
        for(ICompElement e : elements) {
            if(!filter.test(e)) return false;
        }

        return true;
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        final MerlinSelectionModel selection = data.selection;
        assert !selection.isEmpty();

        Set<ICompElement> srcObj;
        data.beginRead();
        try {
            // Snapshot of the selected elements; getValidChangeGroups takes its own read lock
            // afterwards.
            srcObj = selection.getSelected(ICompElement.class);
        } finally {
            data.endRead();
        }

        // Get valid change groups
        Set<Composite<?>> changeGroups = getValidChangeGroups(data, srcObj);
        if(changeGroups.isEmpty()) {
            return; // No valid groups to change to
        }

        GroupChooserDlg dlg = new GroupChooserDlg(app.getMainFrame(), changeGroups);
        // A result of 1 is treated as confirmation; any other result leaves the model unchanged.
        if(dlg.doModal() == 1) {
            data.beginWrite();
            try {
                Undo.begin(Intl.intl("Change Group Node"));
                // The insert position is the target's child count, so the moved elements are
                // appended after its existing children, e.g. starting at index 3 in a group with
                // three children.
                move(data, srcObj, dlg.getGroup(), dlg.getGroup().getChildren().size());
                Undo.end(data);
            } finally {
                data.endWrite();
            }
        }
    }

    /**
     * Move the given objects to the given target group and puts them at the insertion
     * position.  If the target group does not have enough child nodes for the given
     * position, the objects are placed at the end.
     */
    public static void move(MerlinData data, Collection<? extends ICompElement> moveObj, Composite<?> target, int insertPos) {
        // Record old data about each node
        List<MoveRecord> moveRecords = new ArrayList<MoveRecord>(moveObj.size());

        // Use association between parent objects and Sorting cache to improve performance
        // when multiple objects have the same parent.
        Map<Composite<?>, SortCache> parentMap = new IdentityHashMap<Composite<?>, SortCache>();

        // Elements without a parent are skipped and so are not moved. oldPos is the element's
        // index in its parent's member list before any removal, which undo uses to restore the
        // order.
        for(ICompElement e : moveObj) {
            @SuppressWarnings("unchecked")
            Composite<ICompElement> oldParent = (Composite<ICompElement>)data.hierarchy.getParent(e);
            if(oldParent != null) {
                SortCache cache = parentMap.get(oldParent);
                if(cache == null) {
                    cache = new SortCache(oldParent.getMembers());
                    parentMap.put(oldParent, cache);
                }
                int oldPos = cache.indexOf(e);
                moveRecords.add(new MoveRecord(e, oldParent, oldPos));
            }
        }

        // Perform the actual move op
        MoveOp moveOp = new MoveOp(moveRecords, target, insertPos, true);
        // perform moves the elements and returns the reverse MoveOp, which is recorded for undo.
        Undo.insertEntry(data, moveOp.perform(data.selection));

        // Clear the group leader property on old parents whose leader was moved
        RemoveGroupLeaderOp leaderOp = new RemoveGroupLeaderOp(moveRecords);
        Undo.insertEntry(data, leaderOp.perform(data.selection));
    }

    public class GroupChooserDlg extends guiDialog {
        private guiComboBox<?> d_groups;

        /**
         * Shows the candidates in a combo box, indented by depth below the common parent of the
         * shallowest candidates.
         */
        public GroupChooserDlg(JFrame mainFrame, Collection<Composite<?>> changeGroups) {
            super(mainFrame, Intl.intl("Change Group Node"), 9);
            Object top = getTopLevel(changeGroups);
            d_groups = new guiComboBox<>(changeGroups);
            d_groups.setRenderer(new CompositeRenderer(top));

            guiPanel dlgPane = getDialogPane();
            dlgPane.setLayout(new GridBagLayout());

            int x = 0;
            int y = 0;

            GridBagUtil.add(dlgPane, new guiLabel(Intl.intl("New Group Node") + ":"), x++, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(dlgPane, d_groups, x++, y++, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
        }

        /**
         * Keeps the candidates with the shortest path and returns their common parent. For
         * example, path lengths 3, 2 and 2 keep the two length-2 groups, whose common parent
         * becomes the origin for indenting.
         */
        private Object getTopLevel(Collection<Composite<?>> changeGroups) {
            final MerlinData data = MerlinApp.getApp().getData();

            int[] pathLengths = new int[changeGroups.size()];
            
            int i = 0;
            int minPathLength = Integer.MAX_VALUE;
            for(Composite<?> c : changeGroups) {
                Object[] path = data.hierarchy.getPath(c);
                pathLengths[i++] = path.length;
                if(path.length < minPathLength) {
                    minPathLength = path.length;
                }
            }

            List<Composite<?>> shallowGroups = new ArrayList<Composite<?>>();
            i = 0;
            for(Composite<?> c : changeGroups) {
                if(pathLengths[i++] == minPathLength) {
                    shallowGroups.add(c);
                }
            }

            return data.hierarchy.getCommonParent(shallowGroups);
        }

        public Composite<?> getGroup() {
            return (Composite<?>)d_groups.getSelectedItem();
        }
    }

    private static class CompositeRenderer extends DefaultListCellRenderer {
        private final Object d_topLevel;

        public CompositeRenderer(Object topLevel) {
            d_topLevel = topLevel;
        }

        /**
         * Indents four spaces per path element beyond the first, e.g. a three-element path gets
         * eight spaces before the group's name. setText runs after decorateCellRenderer so that
         * the indented label is the text shown.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            final MerlinData d = MerlinApp.getApp().getData();

            Composite<?> group = (Composite<?>)value;
            Object[] path = MerlinApp.getApp().getData().hierarchy.getPath(group, d_topLevel, false);

            String label = "";
            for(int i = 0; i < path.length-1; i++) {
                label += "    ";
            }
            label += group.getName();

            guiUtil.decorateCellRenderer(d, value, this, isSelected, cellHasFocus);
            setText(label);
            return this;
        }
    }

    /**
     * Floors and blockages are never treated as movable.
     */
    private static class MoveFilter implements Predicate<Object> {
        @Override
        public boolean test(Object o) {
            return
                    !(o instanceof Floor) &&
                    !(o instanceof EgressBlockage);
        }
    }

    /**
     * Where an element sat before a move: its old parent and its index in that parent's member
     * list.
     */
    private static class MoveRecord {
        public final ICompElement     moveObj;
        public final Composite<?>  oldParent;
        public final int              oldPos;

        public MoveRecord(ICompElement moveObj, Composite<?> oldParent, int oldPos) {
            this.moveObj   = moveObj;
            this.oldParent = oldParent;
            this.oldPos    = oldPos;
        }
    }

    /**
     * Covers both directions: with d_ascend true, perform moves the elements into d_dest; with
     * false, it puts them back in their old parents. perform returns an op with the flag flipped
     * that shares the same records, so undo and redo alternate.
     */
    private static class MoveOp implements Undo.UndoOp {
        private final Composite     d_dest;
        private final List<MoveRecord> d_src;
        private final int            d_insertPos;
        private final boolean        d_ascend;

        public MoveOp(List<MoveRecord> src, Composite<?> dest, int insertPos, boolean ascend) {
            d_dest      = dest;
            d_src       = src;
            d_insertPos = insertPos;
            d_ascend    = ascend;
        }

        @Override
        public Undo.UndoOp perform(MerlinSelectionModel selection) {
            Undo.UndoOp opposite = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);

            // Model updates are paused during the structural edits and resumed before the change
            // events below are fired.
            MerlinApp.getApp().getData().pauseUpdates(false);
            if(d_ascend) {
                doAction();
            } else {
                undoAction();
            }
            MerlinApp.getApp().getData().resumeUpdates();

            // Selection is rebuilt from the records, so after a move or its undo exactly the moved
            // elements are selected.
            selection.clear();

            d_dest.changedEvt(MerlinData.CHILDREN_CHANGED);

            // Refresh the old parent groups and the moved objects, and select the moved objects
            for(MoveRecord r : d_src) {
                r.oldParent.changedEvt(MerlinData.CHILDREN_CHANGED);
                r.moveObj.changedEvt(new Object[]{MerlinData.PARENT_CHANGED});
                selection.select(r.moveObj);
            }

            return opposite;
        }

        public void doAction() {
            Set<ICompElement> moveObjs = new LinkedIdentityHashSet<ICompElement>();
            for(MoveRecord r : d_src) moveObjs.add(r.moveObj);

            // Place the moveObjects immediately after the last previous object that's at or before the insert pos
            ICompElement anchorObj = null;
            int dstPos = 0;
            // Walks the first d_insertPos members of d_dest, remembering the last one that is not
            // being moved. For example, members [a, x, b, c] with x moved and insertPos 3 give
            // anchor b. Unlike a raw index, the anchor stays valid after moved elements already in
            // d_dest are removed below.
            for(Iterator<? extends ICompElement> itr = d_dest.getMembers().iterator(); itr.hasNext() && dstPos < d_insertPos; dstPos++) {
                ICompElement e = itr.next();
                // Don't care about moving the moveObjs
                if(!moveObjs.contains(e)) {
                    anchorObj = e;
                }
            }

            // Remove the moved objects from their old parents
            for(MoveRecord r : d_src) {
                r.oldParent.remove(r.moveObj);
            }

            // Insert the moved objects into the new parent just after the insert location
            int insertAt = 0;
            // Recounts the anchor's index after the removals and inserts just past it; with no
            // anchor, the elements go to the front. Continuing the example, [a, b, c] remains, so
            // insertAt is 2, right after b.
            if(anchorObj != null) {
                insertAt = 1;
                for(Iterator<?> itr = d_dest.getMembers().iterator(); itr.hasNext(); ) {
                    if(itr.next() == anchorObj) {
                        break;
                    }
                    insertAt += 1;
                }
            }

            // Inserted as one block, in the order of the records.
            d_dest.insert(moveObjs, insertAt);
        }

        public void undoAction() {
            Map<Composite, List<MoveRecord>> oldParents = new LinkedIdentityHashMap<Composite, List<MoveRecord>>();

            // Remove the moved objects from the destination
            for(int i = d_src.size() - 1; i >= 0; i--) {
                MoveRecord r = d_src.get(i);
                d_dest.remove(r.moveObj);

                List<MoveRecord> parents = oldParents.get(r.oldParent);
                if(parents == null) {
                    parents = new ArrayList<MoveRecord>();
                    oldParents.put(r.oldParent, parents);
                }

                parents.add(r);
            }

            // Add objects into old parents from least position to greatest, thereby inserting them into their original positions.
            Comparator<MoveRecord> posComparator = new Comparator<MoveRecord>() {
                @Override
                public int compare(MoveRecord o1, MoveRecord o2) {
                    // Positions are non-negative indices, so the difference cannot overflow.
                    return o1.oldPos - o2.oldPos;
                }
            };

            for(Map.Entry<Composite, List<MoveRecord>> entry : oldParents.entrySet()) {
                List<MoveRecord> parentMoves = entry.getValue();
                // Sorting makes each insert restore the lower indices first, which the later,
                // higher indices count on; e.g. recorded positions 4 and 1 are inserted as 1, then
                // 4.
                Collections.sort(parentMoves, posComparator);

                ICompElement[] moveObj = new ICompElement[parentMoves.size()];
                int[] oldPos = new int[parentMoves.size()];
                for(int i = 0; i < parentMoves.size(); i++) {
                    MoveRecord r = parentMoves.get(i);
                    moveObj[i] = r.moveObj;
                    oldPos[i]  = r.oldPos;
                }

                entry.getKey().insert(moveObj, oldPos);
            }
        }
    }
    
    /**
     * Clears the leader property from any group object which has had the leader moved outside the group.
     */
    public static class RemoveGroupLeaderOp implements Undo.UndoOp {
        private List<MoveRecord> src;
        
        public RemoveGroupLeaderOp(List<MoveRecord> src) {
            this.src = src;
        }
        
        /**
         * Finds old parents that are OccGroupObj whose leader is the object wrapped by a moved
         * Proxy. The restore op is created before the leaders are set to null, and that op is
         * returned so undo can put the leaders back.
         */
        @Override
        public Undo.UndoOp perform(MerlinSelectionModel selection) {
            // Clear the leader property of any moved leaders
            Set<OccGroupObj> groupObjs = new LinkedHashSet<OccGroupObj>();
            // The LinkedHashSet keeps each group once when several moved records share the same
            // old parent.
            for(MoveRecord r : src) {
                if(r.oldParent instanceof OccGroupObj) {
                    OccGroupObj occGroupObj = (OccGroupObj)r.oldParent;
                    EgressAgent leader = occGroupObj.getProperty(OccGroupObj.PROP_GROUP_LEADER);
                    if((r.moveObj instanceof Proxy) &&
                       (((Proxy)(r.moveObj)).getObj() == leader)) {
                        groupObjs.add(occGroupObj);
                    }
                }
            }
            
            // Undo op that restores the previous leader values
            Undo.UndoOp propOp = new Undo.PropRestoreOp(OccGroupObj.PROP_GROUP_LEADER, groupObjs);

            for(OccGroupObj o : groupObjs) {
                o.setProperty(OccGroupObj.PROP_GROUP_LEADER, null);
            }

            return propOp;
        }        
    }
}
