// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.search library (not available): containment test.
package thunderheadeng.geometry.search;

/** Tells how a bounding volume (usually an AABox) lies relative to a searched region. */
@FunctionalInterface
public interface ITest<T> {
	Containment test(T t);
}
