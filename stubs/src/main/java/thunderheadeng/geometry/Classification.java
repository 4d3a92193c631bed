// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): where a point lies relative to a region.
package thunderheadeng.geometry;

/** Where a point lies relative to a region: inside, on its boundary or outside. */
public final class Classification {
	public static final Classification INSIDE = new Classification(true, false);
	public static final Classification ON_BOUNDARY = new Classification(false, true);
	public static final Classification OUTSIDE = new Classification(false, false);

	public final boolean inside;
	public final boolean onBoundary;
	public final boolean outside;
	/** inside or on the boundary */
	public final boolean positive;

	private Classification(boolean inside, boolean onBoundary) {
		this.inside = inside;
		this.onBoundary = onBoundary;
		this.outside = !inside && !onBoundary;
		this.positive = !outside;
	}
}
