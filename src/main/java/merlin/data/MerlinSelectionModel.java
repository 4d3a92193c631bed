/*
 * Keeps the current selection of domain objects in a SetMetrics set and fires a
 * MerlinData.SELECTION_CHANGED event for each object whose membership changes, recursing down the
 * hierarchy and into proxied objects. Selection is hierarchical: selecting a parent drops its
 * stored descendants from the set, and isSelected treats any object under a selected ancestor as
 * selected. Every mutator, single or bulk, brackets its work with pauseUpdates and resumeUpdates,
 * so the pairs nest. Query methods filter the stored set by class, filter or predicate. Undo
 * snapshots come from clone, which gives the copy its own set, and restoreFrom rebuilds the
 * contents through the same event path.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SetMetrics;
import thunderheadeng.util.theUtil;

public class MerlinSelectionModel extends AMerlinObj implements Serializable, IRestorable, Cloneable
{

    public static final long serialVersionUID = 1L;

    /**
     * Holds only explicitly selected objects; descendants of a selected parent are normally absent
     * and inferred by isHierarchySelected. Being final, clone must reassign it by reflection.
     */
    private final SetMetrics   d_selectionSet = new SetMetrics();

    @Override
    public void restoreFrom(Object obj)
    {
        // Expects a MerlinSelectionModel, normally one made by getRestoreObj; any other type
        // throws ClassCastException.
        MerlinSelectionModel newSelModel = (MerlinSelectionModel) obj;

        // Clearing first fires a deselect event for every current object, and reselecting fires
        // one for every restored object, all inside one paused update.
        pauseUpdates();
        clear();
        selectAll(newSelModel.getSelected(Object.class));
        resumeUpdates();

    }

    @Override
    public Object getRestoreObj()
    {
        // The snapshot owns a cloned set, so later selection changes do not alter it.
        return clone();
    }

    public void set(Object... objs)
    {
        set(Arrays.asList(objs));
    }

    public void set(Collection<?> newSelection)
    {
        pauseUpdates();
        clear();
        selectAll(newSelection);
        resumeUpdates();
    }

    /**
     * Sends the event on the object's own domain when it is an IDomainObject, else on this model's
     * domain, then recurses to every hierarchy child, whose selected state depends on this one; a
     * Proxy also fires for its wrapped object. With no domain only the proxy recursion runs.
     */
    private <T> void fireHierarchySelEvt(T obj)
    {

        // fire the selection changed event
        MerlinData domain;

        if (obj instanceof IDomainObject)
            domain = (MerlinData) ((IDomainObject) obj).getDomain();
        else
            domain = (MerlinData) getDomain();

        if (domain != null)
        {
            domain.getEvents().changed(obj, MerlinData.SELECTION_CHANGED);

            for (Object child : domain.hierarchy.getChildren(obj))
                fireHierarchySelEvt(child);
        }

        if (obj instanceof Proxy)
        {
            fireHierarchySelEvt(((Proxy<?>) obj).getObj());
        }

    }

    /**
     * Removes descendants without firing events; their events come from the recursion in
     * fireHierarchySelEvt called by select. Requires getDomain to be non-null.
     */
    private <T> void deselectChildren(T obj)
    {
        // check if obj is a parent
        for (Object child : ((MerlinData) getDomain()).hierarchy.getChildren(obj))
        {
            // remove child (if selected)
            d_selectionSet.remove(child);

            // we recurs even if the child was not selected, becuase a grand child might be
            deselectChildren(child);
        }
    }

    public <T> void select(T obj)
    {
        pauseUpdates();

        // isSelected is also true under a selected ancestor, so selecting child C while its parent
        // P is selected adds nothing and fires nothing.
        if (!isSelected(obj) && d_selectionSet.add(obj))
        { // must check first if already selected so fire event is not sent out
          // prematurely

            // deselect any children of obj
            deselectChildren(obj);

            fireHierarchySelEvt(obj);
        }

        resumeUpdates();
    }

    public <T> void select(@SuppressWarnings("unchecked") T... objs)
    {
        selectAll(Arrays.asList(objs));
    }

    public <T> void selectAll(Collection<? extends T> coll)
    {
        pauseUpdates();

        for (Object obj : coll)
            select(obj);

        resumeUpdates();
    }

    public <T> void deselect(T obj)
    {
        pauseUpdates();

        // Returns false for an object not stored itself, such as a child selected only through its
        // parent; no event fires and it stays selected via the parent.
        if (d_selectionSet.remove(obj))
            fireHierarchySelEvt(obj);

        resumeUpdates();
    }

    public <T> void deselect(@SuppressWarnings("unchecked") T... objs)
    {
        deselectAll(Arrays.asList(objs));
    }

    public <T> void deselectAll(Collection<? extends T> coll)
    {
        pauseUpdates();

        for (Object obj : coll)
            deselect(obj);

        resumeUpdates();
    }

    public int getSelectionCount()
    {
        return getSelectionCount(Object.class);
    }

    /**
     * Counts stored objects only; children selected through a parent are not counted.
     */
    public int getSelectionCount(Class<?>... classes)
    {
        return d_selectionSet.getNum(classes);
    }

    public void clear()
    {
        // Goes through deselectAll so each removed object fires its own event.
        deselectAll(d_selectionSet.filter(Object.class));
    }

    // an object counts as selected when its parent is selected
    private boolean isHierarchySelected(Object obj)
    {

        // Checks the direct parent with isSelected, which itself recurses upward, so any selected
        // ancestor counts: grandparent G stored, isSelected(C) asks parent P, P asks G, and G is
        // in the set.
        MerlinData domain = (MerlinData) getDomain();
        if (domain == null)
            return false;

        Object p = domain.hierarchy.getParent(obj);

        if (p != null)
            return isSelected(p);

        return false;
    }

    /**
     * True when obj is an ICompElement and any proxy the domain registers for it is selected,
     * directly or through its parent.
     */
    public boolean isProxySelected(Object obj_)
    {
        if (!(obj_ instanceof ICompElement))
            return false;

        ICompElement obj = (ICompElement) obj_;

        MerlinData domain = (MerlinData) getDomain();
        if (domain == null)
            return false;

        Set<Proxy> proxies = domain.proxies.getProxies(obj);
        if(proxies != null)
        {
            for(Proxy proxy : proxies)
                if(isSelected(proxy)) return true;
        }

        return false;
    }

    public boolean isSelected(Object obj)
    {

        // A null query means "is nothing selected" and is true only for an empty set.
        if (obj == null)
            return isEmpty();

        return d_selectionSet.contains(obj) || isHierarchySelected(obj);
    }

    /**
     * Adds obj, then descends only into children that are instances of type; a child of another
     * type ends that branch. Requires a non-null domain.
     */
    private <T> void collectChildren(Collection<T> coll, T obj, Class<T> type)
    {
        coll.add(obj);

        MerlinData domain = (MerlinData) getDomain();
        for (Object child : domain.hierarchy.getChildren(obj))
        {
            if (type.isInstance(child))
                collectChildren(coll, type.cast(child), type);
        }
    }

    public <T> Set<T> getSelectedWithChildren(Class<T> type)
    {
        // Starts from stored objects of type T, each followed by its matching descendants.
        Set<T> selected = d_selectionSet.filter(type);

        Set<T> col = new LinkedIdentityHashSet<T>();

        for (T obj : selected)
        {
            collectChildren(col, obj, type);
        }

        return col;
    }

    @SuppressWarnings("unchecked")
    public <T> Set<T> getSelected(Class<? extends T>... clss)
    {
        return d_selectionSet.filter(clss);
    }

    public <T> Set<T> getSelected(final SetMetrics.IFilter<T> filter)
    {
        return d_selectionSet.filter(filter);
    }

    public <T> IFilteredCollection<T> get(final Class<T> cls, Predicate<? super T> predicate)
    {
        return theUtil.filter(d_selectionSet.flatten(), cls, predicate);
    }

    @SuppressWarnings("unchecked")
    public <T> Set<T> getDeepSelected(Class<? extends T>... cls)
    {
        // Direct selections of the given classes, plus, for every selected Composite, its deep
        // members of each class.
        Set<T> sel = getSelected(cls);

        Set<Composite> comps = getSelected(Composite.class);

        for (Composite comp : comps)
            for (Class<? extends T> c : cls)
                sel.addAll(comp.getDeepMembers(c));

        return sel;
    }

    public boolean isDeepEmpty(Class<?> cls)
    {
        // False as soon as a stored object of cls exists or any selected Composite has a deep
        // member of cls.
        if (!isEmpty(cls))
            return false;

        Set<Composite> comps = getSelected(Composite.class);

        for (Composite comp : comps)
            if (!comp.getDeepMembers(cls).isEmpty())
                return false;

        return true;
    }

    public <T> IFilteredCollection<T> flatten(Class<T> cls)
    {
        return flatten(cls, Predicates.alwaysTrue());
    }

    public <T> IFilteredCollection<T> flatten(Class<T> cls, Predicate<? super T> predicate)
    {
        // Non-IMerlinObj entries are dropped before MerlinUtil.flatten expands the rest; cls and
        // predicate are applied last.
        IFilteredCollection<IMerlinObj> mobjs = theUtil.filter(d_selectionSet.flatten(), IMerlinObj.class);

        return theUtil.filter(MerlinUtil.flatten(mobjs, Object.class), cls, predicate);
    }

    public boolean isExclusive(Class<?>... classes)
    {
        return d_selectionSet.isExclusive(classes);
    }

    public boolean isSingleExclusive(Class<?>... classes)
    {
        // Exclusive to those classes and exactly one stored object of them.
        return isExclusive(classes) && getSelected(classes).size() == 1;
    }

    public boolean isEmpty()
    {
        return d_selectionSet.isEmpty();
    }

    public <T> boolean isEmpty(SetMetrics.IFilter<T> f)
    {
        return d_selectionSet.isEmpty(f);
    }

    public boolean isEmpty(Class<?> cls)
    {
        return d_selectionSet.isEmpty(new SetMetrics.DefFilter<Object>(cls));
    }

    /**
     * True if any listed class has a stored member; no classes gives false.
     */
    public boolean contains(Class<?>... cls)
    {
        for (Class<?> c : cls)
            if (d_selectionSet.containsAny(c, Predicates.alwaysTrue()))
                return true;

        return false;
    }

    @SneakyThrows
    @Override
    public MerlinSelectionModel clone()
    {
        // The shallow copy would share the final d_selectionSet, so a cloned set is assigned by
        // reflection.
        MerlinSelectionModel newSel = (MerlinSelectionModel) super.clone();

        // give the copy its own selection set instead of sharing this one

        try
        {
            theUtil.assignFinalField(newSel, MerlinSelectionModel.class, "d_selectionSet", d_selectionSet.clone());
        }
        catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e)
        {
            // On a reflection failure the trace is printed and null is returned, so getRestoreObj
            // can yield null.
            e.printStackTrace();
            return null;
        }

        return newSel;
    }

}
