// Stand-in for Thunderhead Engineering's thunderheadeng.delaunay library (not available): output of a triangulation.
package thunderheadeng.delaunay;

import javax.vecmath.Point2d;

/** The output of a triangulation: its points and, as asked, its triangles and its boundary edges. */
public class TriangulatorInfo {
	/** The points; the indices refer to them. */
	public final Point2d[] points;
	/** Three point indices per triangle, counter-clockwise. */
	public final int[] triangles;
	/** Boundary edges as (from, to) index pairs, counter-clockwise around the triangulation. */
	public final int[] edges;

	public TriangulatorInfo(Point2d[] points, int[] triangles, int[] edges) {
		this.points = points;
		this.triangles = triangles;
		this.edges = edges;
	}
}
