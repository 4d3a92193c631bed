// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): the members of a collection that passed a filter.
package thunderheadeng.util;

import java.util.Set;

/**
 * The result of {@link theUtil#filter}: the members of a collection that passed a type or predicate test,
 * as a new insertion-ordered identity set.
 */
public interface IFilteredCollection<T> extends Set<T> {
}
