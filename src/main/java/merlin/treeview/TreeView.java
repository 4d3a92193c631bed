/*
 * Shows the model in a JTree whose nodes are the model objects themselves, with children taken
 * from each object's tree entry point and cached per node in the inner Model. Structural model
 * events (reset, load, additions, removals, child changes) rebuild that cache and restore
 * expansion; other events only repaint. In both cases the model's selection is copied into the
 * tree. The d_syncing flag marks these tree-side updates so the selection listener does not write
 * them back, while a user's selection goes to the model through a UIHook operation under the write
 * lock.
 */
package merlin.treeview;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.gui.guiUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * The navigation tree: the model's groups (floors with their rooms, doors and
 * stairs, occupants, profiles, behaviors, elevators, views...) that follows the
 * model's events. Selecting in the tree selects in the model and the model's
 * selection shows in the tree.
 */
public class TreeView extends JTree implements IEventObserver
{
    private final MerlinData d_data;
    private final Model d_model;
    /**
     * Set while the tree's selection or structure is changed from the model's side; the selection
     * listener skips selectInModel while it is set.
     */
    private boolean d_syncing = false;

    public TreeView(MerlinData data)
    {
        d_data = data;
        d_model = new Model();
        setModel(d_model);
        setRootVisible(true);
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus)
            {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                // Labels and icons come from guiUtil, applied after the default renderer has set
                // up the selected and focused look.
                guiUtil.decorateCellRenderer(d_data, value, this, sel, hasFocus);
                return this;
            }
        });
        addTreeSelectionListener(e -> {
            if (!d_syncing)
                selectInModel();
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click on empty space below the rows does nothing; only a row opens the
                // properties.
                if (e.getClickCount() == 2 && getPathForLocation(e.getX(), e.getY()) != null)
                    EditProps.UI_HOOK.run(TreeView.this);
            }
        });
        data.getEvents().addObserver(this);
        expandGroups();
    }

    /** Shows the model's groups and the floors' contents. */
    private void expandGroups()
    {
        // Two levels are opened: each group under the root, and each floor under the floors group,
        // so a floor's contents show but stay closed themselves.
        for (Object group : d_model.children(d_data)) {
            TreePath p = new TreePath(new Object[] {d_data, group});
            expandPath(p);
            if (group == d_data.floors) {
                for (Object floor : d_model.children(group))
                    expandPath(p.pathByAddingChild(floor));
            }
        }
    }

    @Override
    public void update(Events events)
    {
        IEventRecord<Object> rec = events.getEvents(Object.class);
        // A reset or load replaces the whole model, so besides the rebuild the groups are expanded
        // again as at construction.
        boolean reload = rec.containsChange(MerlinData.MODEL_RESET) || rec.containsChange(MerlinData.MODEL_LOADED);
        if (reload || rec.hasAddedObjs() || rec.hasRemovedObjs() || rec.containsChange(MerlinData.CHILDREN_CHANGED)) {
            d_model.structureChanged();
            if (reload)
                expandGroups();
            showModelSelection(false);
        }
        else {
            if (rec.containsChange(FloorComposite.ACTIVE_FLOOR_CHANGED))
                d_model.childrenChanged(d_data.floors); // the active floor's bold label is measured again
            // Events that change no structure only repaint, since the renderer reads each label
            // from the objects every time it draws.
            repaint();
            if (rec.containsChange(MerlinData.SELECTION_CHANGED))
                showModelSelection(false);
        }
    }

    /** Shows the model's selection in the tree and scrolls to it. */
    public void showCurrentSelection()
    {
        showModelSelection(true);
    }

    private void showModelSelection(boolean scroll)
    {
        List<TreePath> paths = new ArrayList<TreePath>();
        // Paths are found under the read lock; the Swing selection is set after the lock is
        // released.
        d_data.beginRead();
        try {
            Set<Object> selected = d_data.selection.<Object>getSelected(Object.class);
            for (Object obj : selected) {
                TreePath path = pathOf(obj);
                // Selected objects the tree does not show are left out, so the tree may select
                // fewer rows than the model does.
                if (path != null)
                    paths.add(path);
            }
        }
        finally {
            d_data.endRead();
        }
        // Without the flag, the selection listener would send this selection back to the model as
        // a new operation.
        d_syncing = true;
        try {
            setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
        }
        finally {
            d_syncing = false;
        }
        if (scroll && !paths.isEmpty())
            scrollPathToVisible(paths.get(0));
    }

    /** The tree path of a model object, or null if it is not shown. */
    private TreePath pathOf(Object obj)
    {
        // The hierarchy's path need not start at the model, so the root is put in front when
        // missing: [floor, room] becomes [data, floor, room].
        List<Object> path = new ArrayList<Object>(Arrays.asList(d_data.hierarchy.getPath(obj)));
        if (path.isEmpty() || path.get(0) != d_data)
            path.add(0, d_data);
        // Each step must be among the cached children of the one before, so an object the entry
        // points leave out, such as the materials group, gets no path.
        for (int i = 1; i < path.size(); i++) {
            if (!d_model.children(path.get(i - 1)).contains(path.get(i)))
                return null;
        }
        return new TreePath(path.toArray());
    }

    private void selectInModel()
    {
        TreePath[] paths = getSelectionPaths();
        final List<Object> objs = new ArrayList<Object>();
        if (paths != null) {
            for (TreePath p : paths) {
                // The root row stands for the whole model, not a selectable object, so it is
                // dropped.
                if (p.getLastPathComponent() != d_data)
                    objs.add(p.getLastPathComponent());
            }
        }
        // The selection is written as a named operation under the model's write lock, without a
        // wait cursor.
        UIHook.run(this, "TreeView.select", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                try {
                    data.selection.set(objs);
                }
                finally {
                    data.endWrite();
                }
            }
        }, UIHook.NO_WAIT_CURSOR);
    }

    /** The tree's nodes are the model's objects; children come from their tree entry points. */
    private class Model implements TreeModel
    {
        private final List<TreeModelListener> d_listeners = new ArrayList<TreeModelListener>();
        /**
         * Keyed by identity, so distinct nodes that are equal keep separate child lists; entries
         * last until structureChanged clears them.
         */
        private final Map<Object, List<Object>> d_children = new IdentityHashMap<Object, List<Object>>();

        List<Object> children(Object node)
        {
            List<Object> kids = d_children.get(node);
            if (kids == null) {
                d_data.beginRead();
                try {
                    // Children are copied under the read lock, so the cached list does not follow
                    // later model changes; null becomes an empty list.
                    Collection<?> c = Util.getEP(node).getChildren(d_data, node);
                    kids = c == null ? Collections.emptyList() : new ArrayList<Object>(c);
                }
                finally {
                    d_data.endRead();
                }
                d_children.put(node, kids);
            }
            return kids;
        }

        /** Rebuilds the tree, keeping the expanded nodes expanded. */
        void structureChanged()
        {
            List<TreePath> expanded = new ArrayList<TreePath>();
            // Expanded paths are gathered before the cache is cleared, since the structure event
            // resets the tree's expansion.
            Enumeration<TreePath> e = getExpandedDescendants(new TreePath(d_data));
            if (e != null)
                expanded.addAll(Collections.list(e));
            d_children.clear();
            TreeModelEvent evt = new TreeModelEvent(this, new TreePath(d_data));
            // The structure event may clear the tree's selection and fire the selection listener;
            // the flag keeps that from clearing the model's selection.
            d_syncing = true;
            try {
                // Listeners are notified from a copy so one may remove itself during the call.
                for (TreeModelListener l : new ArrayList<TreeModelListener>(d_listeners))
                    l.treeStructureChanged(evt);
                for (TreePath p : expanded) {
                    // Expansion is restored by object, not by old path, so a moved node reopens at
                    // its new place and a removed one is skipped.
                    TreePath q = pathOf(p.getLastPathComponent());
                    if (q != null)
                        expandPath(q);
                }
            }
            finally {
                d_syncing = false;
            }
        }

        /** Tells the tree that the children of a node show differently. */
        void childrenChanged(Object parent)
        {
            TreePath path;
            d_data.beginRead();
            try {
                // pathOf reads the model's hierarchy, so it runs under the read lock.
                path = pathOf(parent);
            }
            finally {
                d_data.endRead();
            }
            List<Object> kids = children(parent);
            // Nothing is sent for a parent the tree does not show or one without children.
            if (path == null || kids.isEmpty())
                return;
            // Every child is reported changed, four floors giving indexes 0 to 3, so the tree
            // measures each row again.
            int[] indexes = new int[kids.size()];
            for (int i = 0; i < indexes.length; i++)
                indexes[i] = i;
            TreeModelEvent evt = new TreeModelEvent(this, path, indexes, kids.toArray());
            for (TreeModelListener l : new ArrayList<TreeModelListener>(d_listeners))
                l.treeNodesChanged(evt);
        }

        @Override
        public Object getRoot()
        {
            return d_data;
        }

        @Override
        public Object getChild(Object parent, int index)
        {
            // children fills the cache on first use, so the JTree's many calls read the model once
            // per node until the next rebuild.
            return children(parent).get(index);
        }

        @Override
        public int getChildCount(Object parent)
        {
            return children(parent).size();
        }

        @Override
        public boolean isLeaf(Object node)
        {
            return children(node).isEmpty();
        }

        /**
         * Nodes are not edited in place, so a new value is ignored.
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue)
        {
        }

        @Override
        public int getIndexOfChild(Object parent, Object child)
        {
            return children(parent).indexOf(child);
        }

        @Override
        public void addTreeModelListener(TreeModelListener l)
        {
            d_listeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l)
        {
            d_listeners.remove(l);
        }
    }
}
