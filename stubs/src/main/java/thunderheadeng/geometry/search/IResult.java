// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.search library (not available): receives search results.
package thunderheadeng.geometry.search;

/** Receives every value found by a search, with how its bounds lie relative to the searched region. */
@FunctionalInterface
public interface IResult<T> {
	void mark(T value, Containment containment);
}
