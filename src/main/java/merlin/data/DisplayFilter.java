/*
 * Decides whether display items are hidden by holding per-class predicates that return true for
 * objects that stay visible. registerFilter and removeFilter edit d_filters, and a class with
 * several predicates gets a CompositeFilter that requires all of them to pass. filter(data)
 * resolves a predicate for the object's runtime class through d_filters, then its superclasses,
 * then its interfaces, and caches the result per class; every change clears that cache and fires
 * an event for the class.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class DisplayFilter extends ADomainObject<MerlinData> {

    public static final Predicate<?> FILTER_ALL = Filters.alwaysFalse();

    /**
     * Registered predicates keyed by the exact class they were registered for; a value is either a
     * single predicate or a CompositeFilter holding two or more.
     */
    private final Map<Class<?>, Predicate<?>> d_filters = new HashMap<Class<?>, Predicate<?>>();

    /**
     * Resolved predicates keyed by runtime class, including null for classes with no applicable
     * predicate; cleared on every change.
     */
    private final Map<Class<?>, Predicate<?>> d_cachedFilters =
        new HashMap<Class<?>, Predicate<?>>();

    public DisplayFilter(MerlinData domain) {
        setDomain(domain);
    }

    protected void changed(Class<?> cls) {
        d_cachedFilters.clear();
        changedEvt(cls);
    }

    @SuppressWarnings("unchecked")
    public <T> void registerFilter(Class<T> cls,Predicate<? extends T> filter) {
        assert filter != null : "Filter must not be null. To remove a "+
            "filter, use the method, removeFilter.";

        // For FILTER_ALL, put replaces any existing entry, a CompositeFilter included, and the
        // method returns here when the previous entry was a different predicate.
        if( filter.equals( FILTER_ALL ) && !filter.equals( d_filters.put(cls, filter) ) ) {
            changed(cls);
            return;
        }

        Predicate<?> prev = d_filters.get(cls);
        // A further distinct predicate joins the existing CompositeFilter; a duplicate leaves it
        // unchanged and fires no event.
        if( prev instanceof CompositeFilter ) {
            CompositeFilter<T> comp = (CompositeFilter<T>)prev;
            if( comp.add((Predicate<T>)filter) ) changed(cls);
        }
        else if( prev!=null && !filter.equals( prev ) ) {
            // convert a single filter to a composite filter
            CompositeFilter<T> comp = new CompositeFilter<T>(
                    (Predicate<T>)prev, (Predicate<T>)filter);
            d_filters.put(cls, comp);
            changed(cls);
        }
        else {
            // Reached when no predicate is registered yet or the same one is registered again.
            d_filters.put(cls, filter);
            changed(cls);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> boolean isRegisteredFilter(Class<T> cls, Predicate<? extends T> filter) {
        Predicate<?> regDisp = d_filters.get(cls);
        if( regDisp instanceof CompositeFilter ) {
            // Looks only at the entry for exactly cls, not at predicates inherited through
            // superclasses or interfaces.
            return ((CompositeFilter<T>)regDisp).contains(filter);
        }
        return filter.equals( regDisp );
    }

    public <T> void filterAllOfType(Class<T> cls) {
        registerFilter( cls, Filters.alwaysFalse() );
    }

    public <T> void removeFilter(Class<T> cls, Predicate<T> filter) {
        Predicate<?> prev = d_filters.get(cls);
        if( prev instanceof CompositeFilter ) {
            @SuppressWarnings("unchecked")
            CompositeFilter<T> comp = (CompositeFilter<T>)prev;
            if( comp.remove(filter) ) {
                // A CompositeFilter left with one predicate is replaced by that predicate, so a
                // stored CompositeFilter keeps at least two.
                if( comp.d_filters.size() == 1 ) {
                    d_filters.put(cls, comp.d_filters.get(0) );
                }
                changed(cls);
            }
        }
        else if( filter.equals( prev ) ) {
            d_filters.remove( cls );
            changed(cls);
        }
    }

    public boolean isFilteringAllOf(Class<?> cls) {
        return Predicates.alwaysFalse( getFilter(cls) );
    }

    /**
     * Determines if the object should be filtered or not.
     *
     * @param data the object to check
     * @return true if the object passed in should be filtered from the display list,
     * false otherwise
     */
    public boolean filter(Object data) {
        @SuppressWarnings("unchecked")
        Predicate<Object> filter = (Predicate<Object>)getFilter(data.getClass());
        // Objects whose class has no predicate anywhere in its hierarchy are never hidden.
        if( filter == null ) {
            return false;
        }

        boolean visible = filter.test(data);

        return !visible;
    }

    private Predicate<?> getFilter(Class<?> type) {
        // containsKey is used because null is a valid cached result meaning no predicate applies.
        if( d_cachedFilters.containsKey( type ) ) {
            return d_cachedFilters.get(type);
        }

        Predicate<?> filter = calculateFilter(type);
        d_cachedFilters.put(type, filter);
        return filter;
    }

    private Predicate<?> calculateFilter(Class<?> type) {
        Predicate<?> filter = d_filters.get( type );
        if( filter != null ) {
            return filter;
        }

        // Superclasses are searched before this class's own interfaces, so for B extends A
        // implements I, with predicates on A and I, the one on A wins.
        Class<?> superClass = type.getSuperclass();
        if( superClass != null ) {
            filter = calculateFilter(superClass);
            if( filter != null ) return filter;
        }

        for(Class<?> iface : type.getInterfaces()) {
            filter = calculateFilter(iface);
            if( filter != null ) return filter;
        }

        return null;
    }

    public void reset() {
        d_filters.clear();
        d_cachedFilters.clear();
        changedEvt();
    }

    private static class CompositeFilter<T> implements Predicate<T> {

        private final List<Predicate<T>> d_filters;

        @SuppressWarnings("unchecked")
        public CompositeFilter(Predicate<T>... filters) {
            d_filters = new ArrayList<Predicate<T>>( Arrays.asList(filters) );
        }

        public boolean add(Predicate<T> filter) {
            if( d_filters.indexOf( filter ) < 0 ) {
                d_filters.add(filter);
                return true;
            }
            return false;
        }

        public boolean contains(Predicate<? extends T> filter) {
            return d_filters.contains( filter );
        }

        public boolean remove(Predicate<T> filter) {
            return d_filters.remove(filter);
        }

        @Override
        public boolean test(T data) {
            for(Predicate<T> filter : d_filters) {
                if( !filter.test(data) ) return false;
            }
            return true;
        }

    }
}
