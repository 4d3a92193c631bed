// Stand-in for Thunderhead Engineering's thunderheadeng.delaunay library (not available): Delaunay triangulation of 2D points, handed on to JTS.
package thunderheadeng.delaunay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

/** A set of 2D points and their Delaunay triangulation (which covers their convex hull). */
public class Mesh {
	/** getOutput flag: the triangles. */
	public static final int OUT_TRIANGLES = 1;
	/** getOutput flag: the boundary (convex hull) edges. */
	public static final int OUT_BOUNDARY = 4;

	private static final GeometryFactory s_gf = new GeometryFactory();

	private final List<Point2d> d_points = new ArrayList<>();
	private int[] d_triangles = new int[0];
	private int[] d_boundary = new int[0];

	public void addPoint(double x, double y) {
		d_points.add(new Point2d(x, y));
	}

	/**
	 * Triangulates the points (Delaunay) over their convex hull. The quality arguments (minimum angle,
	 * maximum area) are not used: no points are added.
	 */
	public void triangulateConvexHull(double minAngle, double maxArea) {
		Map<Coordinate, Integer> index = new HashMap<>();
		List<Coordinate> coords = new ArrayList<>();
		for (int i = 0; i < d_points.size(); i++) {
			Coordinate c = new Coordinate(d_points.get(i).x, d_points.get(i).y);
			if (index.putIfAbsent(c, i) == null) coords.add(c);
		}
		DelaunayTriangulationBuilder b = new DelaunayTriangulationBuilder();
		b.setSites(coords);
		Geometry tris = b.getTriangles(s_gf);
		List<Integer> t = new ArrayList<>();
		for (int i = 0; i < tris.getNumGeometries(); i++) {
			Coordinate[] c = tris.getGeometryN(i).getCoordinates();
			boolean ccw = (c[1].x - c[0].x) * (c[2].y - c[0].y) - (c[1].y - c[0].y) * (c[2].x - c[0].x) > 0;
			for (int k : ccw ? new int[] { 0, 1, 2 } : new int[] { 0, 2, 1 }) t.add(index.get(c[k]));
		}
		d_triangles = t.stream().mapToInt(Integer::intValue).toArray();
		Geometry hull = s_gf.createMultiPointFromCoords(coords.toArray(new Coordinate[coords.size()])).convexHull();
		Coordinate[] h = hull.getCoordinates();
		if (hull.getDimension() == 2 && org.locationtech.jts.algorithm.Orientation.isCCW(h) == false) {
			h = hull.reverse().getCoordinates();
		}
		int n = hull.getDimension() == 2 ? h.length - 1 : h.length;
		List<Integer> e = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			if (n == 1) break;
			e.add(index.get(h[i]));
			e.add(index.get(h[(i + 1) % n]));
		}
		d_boundary = e.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The result: its points, and its triangles and boundary edges as the flags ask. */
	public TriangulatorInfo getOutput(int flags) {
		return new TriangulatorInfo(d_points.toArray(new Point2d[d_points.size()]),
				(flags & OUT_TRIANGLES) != 0 ? d_triangles.clone() : new int[0],
				(flags & OUT_BOUNDARY) != 0 ? d_boundary.clone() : new int[0]);
	}
}
