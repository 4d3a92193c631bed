/*
 * Flattens one or more node trees into a depth-first list of CompositeItem entries for a combo
 * box, keeping only nodes of a given type that pass a filter. A RootFinder supplies the roots, the
 * filter, and whether the roots are listed. The model registers as an event observer when built
 * and rebuilds the list then and whenever an event touches its type with more than selection or
 * visibility changes. Each rebuild tries to keep the selected node, falling back to the first
 * entry.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The combo box model display the hierarchy of composite/group objects.
 *
 */
public class NodeComboModel<T extends IMerlinObj> extends DefaultComboBoxModel<Object> implements IEventObserver
{
    /**
     * getRoots and getFilter are called again on every rebuild, so each call may return fresh
     * values.
     */
    public interface RootFinder<T extends IMerlinObj>
    {
        Collection<? extends T> getRoots(MerlinData mediator);
        boolean includeRoot();
        Predicate<? super T> getFilter(MerlinData mediator);
    }

    /**
     * One list entry pairs a node with its nesting depth; top-level entries have depth 0 and the
     * renderer indents by this value.
     */
    public static class CompositeItem<T extends IMerlinObj>
    {
        public T composite;
        public int depth;

        public CompositeItem(T c, int d)
        {
            composite = c;
            depth = d;
        }
    }

    private final MerlinData d_md;
    private final Class<T> d_type;
    private final RootFinder<T> d_rootFinder;

    public NodeComboModel(MerlinData mediator, Class<T> type, RootFinder<T> getRoot)
    {
        super();
        d_md = mediator;
        d_type = type;
        d_rootFinder = getRoot;

        d_md.getEvents().addObserver(this);

        regen();
    }

    public MerlinData getData()
    {
        return d_md;
    }

    @Override
    public void update(Events events)
    {
        // One channel with changes beyond selection and visibility is enough, so the method
        // returns after the first rebuild.
        Set<EventChannel> channels = events.getAffectedChannels(d_type);
        for (EventChannel channel : channels)
            if (!channel.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY))
            {
                regen();
                return;
            }
    }

    private void regen()
    {
        // Captured first because removeAllElements clears the selection.
        Object currentSelection = getSelectedNode();

        // Temporarily unhook the listeners so they don't get events
        // when we do our updates.
        removeAllElements();
        // Listeners are removed after removeAllElements, so they still get its removal notice but
        // none for each insert.
        ListDataListener[] iListen = getListDataListeners();
        for (ListDataListener iLi : iListen)
            removeListDataListener(iLi);

        // Update the list
        Collection<?> objects = getObjects();
        for (Object object : objects)
            insertElementAt(object, getSize());

        // Hook up the listeners again and tell them about the update
        for (ListDataListener iLi : iListen)
            addListDataListener(iLi);
        // A single interval event covers every inserted entry.
        fireIntervalAdded(this, 0, objects.size() - 1);

        // Restore the previous selection, or fall back to the first item
        CompositeItem<T> item = itemFromComposite((T) currentSelection);
        // itemFromComposite matches by identity, so only the same node instance is restored; on an
        // empty list item stays null and setSelectedItem ignores it.
        if (item == null)
            item = getFirstCompositeItem();
        setSelectedItem(item);
    }

    protected Collection<?> getObjects()
    {
        Predicate<? super T> filter = d_rootFinder.getFilter(d_md);
        List<Object> objects = new ArrayList<>();
        // With includeRoot each root heads its own tree at depth 0; otherwise the roots are
        // skipped and each root's children start at depth 0.
        if (d_rootFinder.includeRoot())
        {
            for (IMerlinObj root : d_rootFinder.getRoots(d_md))
                buildGroupList(objects, filter, root, 0);
        }
        else
            for (IMerlinObj rootRoot : d_rootFinder.getRoots(d_md))
                for (IMerlinObj root : rootRoot.getChildren())
                    buildGroupList(objects, filter, root, 0);
        return objects;
    }

    private void buildGroupList(Collection<Object> objects, Predicate<? super T> filter, IMerlinObj manager, int depth)
    {
        // A node that fails the type check or the filter is dropped together with its whole
        // subtree. For example, for a passing root with one failing child, the root and its other
        // passing children are listed, but nothing under the failing child.
        if (d_type.isInstance(manager) && filter.test(d_type.cast(manager)))
        {
            // The parent is added before its children, giving pre-order, so each subtree follows
            // its parent in the list.
            objects.add(new CompositeItem<>(manager, depth));
            for (IMerlinObj all: manager.getChildren())
                buildGroupList(objects, filter, all, depth + 1);
        }
    }

    public void setSelectedNode(T node)
    {
        // Nodes that are not in the list are ignored and the current selection stays.
        CompositeItem<T> item = itemFromComposite(node);
        if (item != null)
            setSelectedItem(item);
    }

    public T getSelectedNode()
    {
        CompositeItem<T> choice = (CompositeItem<T>) getSelectedItem();
        return (choice != null) ? choice.composite : null;
    }

    /**
     * Null is also rejected, so the selection cannot be cleared through this method.
     */
    @Override
    public void setSelectedItem(Object item)
    {
        // Override setSelectedItem() to prevent a non-composite item from being
        // selected.
        if (item instanceof CompositeItem)
            super.setSelectedItem(item);
    }

    private CompositeItem<T> getFirstCompositeItem()
    {
        for (int i = 0; i < getSize(); i++)
        {
            Object v = getElementAt(i);
            if (v instanceof CompositeItem)
                return (CompositeItem<T>) v;
        }
        // Null on an empty list or when no entry is a CompositeItem.
        return null;
    }

    private CompositeItem<T> itemFromComposite(T composite)
    {
        for (int i = 0; i < getSize(); i++)
        {
            Object v = getElementAt(i);
            if (v instanceof CompositeItem)
            {
                CompositeItem<T> item = (CompositeItem<T>) v;
                if (item.composite == composite)
                    return item;
            }
        }
        return null;
    }
}
