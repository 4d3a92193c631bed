// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.search library (not available): result of a containment test.
package thunderheadeng.geometry.search;

/** How a tested box lies relative to a searched region. */
public enum Containment {
	/** the box lies completely inside the region */
	INSIDE,
	/** the box lies partly inside the region */
	INTERSECTS,
	/** the box lies completely outside the region */
	OUTSIDE;
}
