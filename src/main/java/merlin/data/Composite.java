/*
 * Maintains a named group node whose members form an ordered set of ICompElement values, and
 * members that are themselves Composites give a tree. Property reads combine the direct members'
 * values, and property writes are passed down to every direct member. Both are cached per property
 * and per type flag, and each membership or property change clears these caches on this node and
 * on every ancestor Composite reached through getParent. The mutating methods keep d_members, the
 * parent links set by addChildren/removeChildren and the caches in step, and batch their events
 * between pauseUpdates and resumeUpdates. Snapshots are taken through getRestoreObj and applied
 * through restoreFrom.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class Composite<DataT extends ICompElement> extends NamedMerlinObj
        implements ICompElement, IRestorable {

    static final long serialVersionUID = 1;
    /**
     * Node-level property types, holding only NAME; getPropTypes returns this set whenever
     * MerlinUtil.test(type, 1) holds.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);

    /**
     * Direct members in display order; insert, reorder and indexOf rely on the set keeping the
     * order in which elements were added.
     */
    private Set<ICompElement> d_members;

    /**
     * Combined property values keyed by property type; null means stale, and getCachedProps
     * recreates the map on the next read.
     */
    private transient Map<Object, Object> d_cachedProps = null;
    /**
     * Property-type sets keyed by the int type flags; transient, so readObject recreates it after
     * deserialization.
     */
    private transient Map<Integer, Set<Object>> d_cachedPropTypes;

    // accepts anything that is not a composite, or a composite with deep members
    private static final Predicate<ICompElement> s_deepEmptyFilter =
        e -> !(e instanceof Composite) || !((Composite<?>)e).getDeepMembers().isEmpty();

    public Composite(String name) {
        super( name );
        d_members = new LinkedIdentityHashSet();
        d_cachedPropTypes = new HashMap<Integer, Set<Object>>( 4 );
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        if( d_cachedPropTypes == null ) {
            d_cachedPropTypes = new HashMap<Integer, Set<Object>>();
        }
    }

    /**
     * A parent's combined values depend on this node's values, so the walk continues up the chain
     * of Composite parents.
     */
    protected void markPropsCacheDirty() {
        d_cachedProps = null;
        Object parent = getParent();
        if( parent instanceof Composite ) {
            Composite<?> parGroup = (Composite<?>)parent;
            parGroup.markPropsCacheDirty();
        }
    }

    private void markTypesCacheDirty() {
        d_cachedPropTypes.clear();
        Object parent = getParent();
        if( parent instanceof Composite ) {
            Composite<?> parGroup = (Composite<?>)parent;
            parGroup.markTypesCacheDirty();
        }
    }

    private Map<Object, Object> getCachedProps() {
        if( d_cachedProps == null ) d_cachedProps = new HashMap<Object, Object>();
        return d_cachedProps;
    }

    /**
     * Hook that decides per property whether getProperty may cache; here every type is cached.
     */
    protected boolean getCachingAllowed(Object type) {
        return true;
    }

    public Composite<?> newGroup(String name) {
        return new Composite<DataT>( name );
    }

    public boolean canAddGroup() {
        // Creating a throwaway group is the test, so a subclass whose newGroup returns null
        // disables adding groups.
        return newGroup( "" ) != null;
    }

    public String getNewGroupName() {
        return Intl.intl( "Group Node" );
    }

    @Override
    public void restoreFrom(Object from) {
        // Applies a snapshot by difference: members absent from the snapshot are removed, and
        // snapshot members missing here are appended through addAll, so members present in both
        // stay in place.
        Composite<?> that = (Composite<?>)from;
        pauseUpdates();

        List<ICompElement> toRemove = new ArrayList<ICompElement>();
        List<ICompElement> toAdd = new ArrayList<ICompElement>();
        for(ICompElement child : d_members) {
            if( !that.d_members.contains( child ) ) toRemove.add( child );
        }
        for(ICompElement child : that.d_members) {
            if( !d_members.contains( child ) ) toAdd.add( child );
        }
        removeAll( toRemove );
        addAll( toAdd );

        resumeUpdates();
    }

    @Override public Object getRestoreObj() {
        @SuppressWarnings("unchecked")
        Composite<DataT> clone = (Composite<DataT>)clone();
        // The clone starts with an empty set, so the members are copied in directly, bypassing
        // add; the snapshot shares the member objects and skips the filter check and addChildren.
        clone.d_members.addAll( d_members );
        return clone;
    }

    @Override public Object clone() {
        try {
            @SuppressWarnings("unchecked")
            Composite<DataT> clone = (Composite<DataT>)super.clone();
            // super.clone copies field references, so without these fresh collections the clone
            // would share the member set and type cache with this node.
            clone.d_members = new LinkedIdentityHashSet();
            clone.d_cachedPropTypes = new HashMap<Integer, Set<Object>>( 4 );
            clone.markPropsCacheDirty();
            clone.markTypesCacheDirty();
            return clone;
        }
        catch(Throwable e) {
            // rethrow never returns; writing throw here only satisfies the compiler and lets a
            // checked CloneNotSupportedException escape undeclared.
            throw rethrow( e );
        }
    }

    public Predicate<ICompElement> getFilter() {
        return Filters.acceptAll();
    }

    public void reorder(Collection<? extends DataT> children) {
        // Precondition: children is a permutation of the current members; only the order changes,
        // so no cache is cleared.
        assert d_members.containsAll( children ) && d_members.size() == children.size();
        d_members.clear();
        d_members.addAll(children);
        changedEvt( MerlinData.CHILDREN_CHANGED );
    }

    public boolean containsAny(Collection<? extends DataT> children) {
        for(ICompElement child : children) {
            if( d_members.contains( child ) ) return true;
        }
        return false;
    }

    public void insert(Collection<? extends DataT> children,int startIndex) {
        // Empty input returns before the assert and before any event fires.
        if (children.isEmpty()) return;

        assert !containsAny(children);

        // Appending at the end goes through addAll, so each child passes the filter check and
        // fires its own add.
        if( startIndex==d_members.size() ) {
            addAll(children);
            return;
        }

        List<ICompElement> orderedChildren=new ArrayList<ICompElement>(d_members);
        // Example: members [a, b, c] with children [x, y] at index 1 give [a, x, y, b, c]; an
        // index below 0 or above the size throws IndexOutOfBoundsException.
        orderedChildren.addAll(startIndex,children);

        d_members.clear();
        d_members.addAll(orderedChildren);

        markPropsCacheDirty();
        markTypesCacheDirty();
        super.addChildren(children);
    }

    public void insert(DataT[] children,int[] indexes) {
        if (children.length == 0) return;

        assert !containsAny(Arrays.asList(children));

        assert children.length <= indexes.length;

        List<ICompElement> orderedChildren=new ArrayList<ICompElement>(d_members);
        // Each index applies to the list as it stands after the earlier inserts: from [a, b],
        // children [x, y] with indexes [0, 2] give [x, a, b] and then [x, a, y, b]; indexes past
        // children.length are ignored.
        for(int i=0;i<children.length;++i) orderedChildren.add(indexes[i],children[i]);

        d_members.clear();
        d_members.addAll(orderedChildren);

        markPropsCacheDirty();
        markTypesCacheDirty();
        super.addChildren(children);

    }

    public int indexOf(final ICompElement child) {
        // Matches by identity, not equals, and maps a missing child to -1.
        Pair<ICompElement, Integer> p = indexOf( (Predicate<ICompElement>)o -> o==child );
        if( p == null ) return -1;
        return p.v2;
    }

    public <T extends ICompElement>
    Pair<T, Integer> indexOf(final Class<T> cls, final Predicate<? super T> pred) {
        // The unchecked cast holds because the predicate accepts only elements for which
        // cls.isInstance is true.
        @SuppressWarnings("unchecked")
        Pair<T, Integer> ret = (Pair<T, Integer>)indexOf(
                (Predicate<ICompElement>)o -> cls.isInstance( o ) && pred.test( cls.cast( o ) ) );
        return ret;
    }

    /**
     * Returns the first matching member with its position in iteration order, or null when none
     * matches.
     */
    public Pair<ICompElement, Integer> indexOf(Predicate<? super ICompElement> pred) {
        int idx = 0;
        for(ICompElement o : d_members) {
            if( pred.test( o ) ) return new Pair<ICompElement, Integer>( o, idx );
            idx++;
        }
        return null;
    }

    @Override
    public <T> void setProperty(Object type, T prop) {
        // The name belongs to this node alone and is not passed down to members.
        if( type==NAME ) {
            setName( (String)prop );
            return;
        }
        pauseUpdates();
        // Members that are Composites forward the write to their own members, so the value reaches
        // the whole subtree.
        Composite.setProperty(type, prop, d_members);
        markPropsCacheDirty();
        changedEvt( type );
        resumeUpdates();
    }

    public static <T> void setProperty(Object type, T prop, Collection<? extends ICompElement> children) {
        for(ICompElement child : children) child.setProperty( type, prop );
    }

    @Override
    public Object getProperty(Object type) {
        if( type == NAME ) return getName();
        if( !getCachingAllowed( type ) ) {
            return Composite.getProperty(type, d_members);
        }
        Map<Object, Object> cachedProps = getCachedProps();
        // containsKey is used rather than a null check, so a cached null counts as a hit.
        if( cachedProps.containsKey( type ) ) return cachedProps.get( type );
        Object prop = Composite.getProperty(type, d_members);
        cachedProps.put( type, prop );
        return prop;
    }

    /**
     * Gives NOT_SUPPORTED for no members or when no member supports the type, and gives
     * NON_UNIFORM as soon as one member reports it or two supported values differ. Example: values
     * NOT_SUPPORTED, 5, 5 give 5, and values 5, 7 give NON_UNIFORM.
     */
    public static Object getProperty(Object type, Collection<? extends ICompElement> children) {
        if( children.isEmpty() ) return NOT_SUPPORTED;
        Object ret = NOT_SUPPORTED;
        for(ICompElement child : children) {
            Object prop = child.getProperty( type );
            if( prop == NON_UNIFORM ) return NON_UNIFORM;
            if( prop == NOT_SUPPORTED ) continue;
            if( ret==NOT_SUPPORTED ) {
                ret = prop;
                continue;
            }
            if( !theUtil.equal( ret, prop ) ) return NON_UNIFORM;
        }
        return ret;
    }

    @Override
    public Set<Object> getPropTypes(int type) {
        if( MerlinUtil.test( type, 1 ) ) return PROP_TYPES;
        Set<Object> ret = d_cachedPropTypes.get( type );
        if( ret == null ) {
            ret = getPropTypes(type, d_members);
            // Node-level types are added to a copy, so the set built from the members is never
            // changed; that set can be the immutable Collections.emptySet(), which would throw on
            // addAll.
            Set<Object> nodeProps = getPropTypes( 1 );
            if( !nodeProps.isEmpty() ) {
                ret = new LinkedHashSet<Object>( ret );
                ret.addAll( nodeProps );
            }
            d_cachedPropTypes.put( type, ret );
        }
        return ret;
    }

    public static Set<Object> getPropTypes(int type, ICompElement... children) {
        return getPropTypes(type, Arrays.asList( children ));
    }

    public static Set<Object> getPropTypes(int type, Collection<? extends ICompElement> children) {
        // With flag 2 the result is the intersection of the members' types, not the union.
        if( MerlinUtil.test(type, 2) ) {
            if( children.isEmpty() ) return Collections.emptySet();
            // collect the node-level properties of any composite children
            Set<Object> ret = new LinkedHashSet<Object>();
            // Composite members also contribute their own node-level types, and these are kept
            // even when the intersection comes out empty.
            for(Composite<?> container : theUtil.filter( children, Composite.class )) {
                ret.addAll( container.getPropTypes( 1 ) );
            }
            // look at the children's properties
            Set<Object> kidProps = null;
            for(ICompElement child : children) {
                if( child instanceof Composite ) {
                    // Composites with no children are skipped, so they cannot shrink the
                    // intersection to nothing.
                    if( ((Composite<?>)child).getChildren().isEmpty() ) continue;
                }
                if( kidProps == null ) {
                    // Copied because retainAll below changes the set in place.
                    kidProps = new LinkedHashSet<Object>( child.getPropTypes(type) );
                }
                else {
                    kidProps.retainAll( child.getPropTypes(type) );
                }
                // no common props, so no need to keep looking
                if( kidProps.isEmpty() ) return ret;
            }
            // kidProps is still null when every member is an empty Composite.
            if( kidProps == null ) return ret;
            // Example: members with types {x, y} and {y, z} leave {y}, followed by any node-level
            // types collected above.
            kidProps.addAll( ret );
            return kidProps;
        }
        else {
            Set<Object> ret = new LinkedHashSet<Object>();
            for(ICompElement child : children) ret.addAll( child.getPropTypes(type) );
            return ret;
        }
    }

    /**
     * Check if the composite contains the given member. The search is over
     * this level only
     *
     * @param member to search for
     * @return true if the member is present
     */
    public boolean contains(ICompElement member) {
        return d_members.contains(member);
    }

    /**
     * Checks if this group or any subgroup contains the given member
     *
     * @param member to search for
     * @return true if the member exists below here
     */
    public boolean containsDeep(ICompElement member) {
        if( d_members.contains( member ) ) return true;
        // Depth-first over sub-groups; getComposites returns a copy, so the search works on a
        // stable list.
        for(Composite<?> child : getComposites()) {
            if( child.containsDeep( member ) ) return true;
        }
        return false;
    }

    /**
     * Returns the members of this group
     * @return the members of this group
     */
    public Collection<ICompElement> getMembers() {
        // Returns the live set, so changes made through it skip the cache clearing and
        // addChildren/removeChildren calls that add and remove perform.
        return d_members;
    }

    /**
     * Returns typed members. This is basically a filter operation over members
     * @param cls the type of element to retrieve
     * @return the members of type cls
     */
    public <T> Collection<T> getMembers(Class<T> cls) {
        return theUtil.filter( d_members, cls );
    }

    /**
     * Returns just the Composite members of this group
     * @return the Composite members of this group
     */
    public Collection<Composite<DataT>> getComposites() {
        @SuppressWarnings("unchecked")
        Collection<Composite<DataT>> col = (Collection<Composite<DataT>>)(Collection<?>)
        getMembers(Composite.class);
        // Copied so callers can add to or remove from this node while they iterate the result.
        return new ArrayList<Composite<DataT>>( col );
    }

    /**
     * Returns all the members, <em>terminal</em> ie, all members that are not
     * composites. For example, if this group contains a composite containing
     * a geometry element, this method would return the contained element.
     * @return the terminal members
     */
    public Collection<ICompElement> getDeepMembers() {
        return flatten();
    }

    public Collection<ICompElement> flatten() {
        return getDeepMembers(ICompElement.class);
    }

    public <T> Collection<T> getDeepMembers(Class<T> cls) {
        return flatten(cls);
    }

    public <T> Collection<T> flatten(Class<T> cls) {
        return MerlinUtil.flatten(d_members, cls);
    }

    /**
     * Returns the deep members of the given type that pass the given predicate
     */
    public <T> Collection<T> flatten(Class<T> cls, Predicate<? super T> pred) {
        return MerlinUtil.flatten(d_members, cls, pred);
    }

    /**
     * Return all deep Composite objects contained in this Composite
     *
     * @return the deep Composites contained within this Composite
     */
    public Collection<Composite> getDeepNodes() {
        return getDeepMembers(Composite.class);
    }

    /**
     * Returns the domain for this collection of data
     */
    public static MerlinData getDomain(Collection<? extends ICompElement> c) {
        // Uses only the first element's domain; a null or empty collection gives null.
        if( c == null ) return null;
        Iterator<? extends ICompElement> iter = c.iterator();
        if( iter.hasNext() ) {
            return (MerlinData)iter.next().getDomain();
        }
        return null;
    }

    /** Clear this composite */
    public void clear() {
        pauseUpdates();
        // The members are copied before the set is cleared, so removeChildren still receives the
        // removed elements.
        ArrayList<ICompElement> children = new ArrayList<ICompElement>( d_members );
        d_members.clear();
        super.removeChildren( children );
        markPropsCacheDirty();
        markTypesCacheDirty();
        resumeUpdates();
    }

    public boolean isEmpty() {
        return d_members.isEmpty();
    }

    /**
     * Recursively removes empty subgroups from this group.
     */
    public void prune() {
        pauseUpdates();
        // Copied because remove changes d_members while the loop runs.
        ArrayList<Composite> children =
            new ArrayList<Composite>( getMembers(Composite.class) );
        for(Composite<?> group : children) {
            // Sub-groups are pruned before they are tested, so a group that holds only empty
            // groups becomes empty and is removed as well.
            group.prune();
            if( group.isEmpty() ) remove( group );
        }
        resumeUpdates();
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren() {
        return d_members;
    }

    /**
     * Adds a child to the group
     */
    public void add(ICompElement kid) {
        // A rejected element only triggers a warning; it is still added.
        if( !getFilter().test( kid ) ) {
            System.err.println( "Adding non-accepted object to group: "+
                    "[group="+getName()+"], "+
                    "[object="+kid.getName()+"]"
            );
        }
        d_members.add(kid);
        markPropsCacheDirty();
        markTypesCacheDirty();
        super.addChildren( new ICompElement[] { kid } );
    }

    /**
     * Adds the given elements to the end of the composite structure
     */
    public void addAll(Collection<? extends ICompElement> kids) {
        pauseUpdates();
        for(ICompElement kid : kids) add(kid);
        resumeUpdates();
    }

    /**
     * Removes the element from the composite
     */
    public boolean remove(ICompElement kid) {
        boolean removed = d_members.remove(kid);
        // Caches are cleared and removeChild is called only when the element was actually a
        // member.
        if( removed ) {
            super.removeChild( kid );
            markPropsCacheDirty();
            markTypesCacheDirty();
        }
        return removed;
    }

    /**
     * Removes the elements from the composite
     */
    public boolean removeAll(Collection<? extends ICompElement> kids) {
        boolean removed = false;
        pauseUpdates();
        for(ICompElement kid : kids) {
            // The non-short-circuit |= makes every element get removed; the result is true if any
            // one was.
            removed |= remove(kid);
        }
        resumeUpdates();
        return removed;
    }

    /**
     * Finds the direct parent composite of the given child
     *
     * @param <T> the object type
     * @param parent the parent to search under
     * @param child to search for
     * @return the direct parent, or null if the parent does not exist under the
     * hierarchy of the given parent
     */
    public static <T extends ICompElement> Composite<T> findParent(Composite<T> parent,T child) {
        // Breadth-first search in which the given parent is checked first, so the shallowest
        // Composite that directly holds child is returned.
        Deque<Composite<T>> toSearch = new ArrayDeque<Composite<T>>();
        toSearch.addFirst(parent);

        while( !toSearch.isEmpty() ) {
            Composite<T> search = toSearch.removeFirst();
            if( search.contains(child) ) return search;
            toSearch.addAll(search.getComposites());
        }

        return null;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged whatever its
        // type.
        throw (T)thrown;
    }

}
