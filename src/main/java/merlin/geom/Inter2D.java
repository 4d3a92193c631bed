package merlin.geom;

import inferno.geom.Inter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.delaunay.TriangulatorInfo;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.theUtil;

public class Inter2D {

	/////////////////////////
	// trim a line to a polygon
	/////////////////////////

	/** Trims the given line to the 2D region bounded by the given curves. The intersections of the line with
	 * the curves are collected as parameters along the line (intersections at curve end points are only kept
	 * if the line crosses to the left of the curve), sorted, and returned as [start, end] pairs in ascending order. */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> curves,
			Point2d origin, Vector2d dir, double tol) {
		List<Double> params = new ArrayList(); //factor on the direction from the origin

		for(IParametric2D c : curves) {
			for(double[] arr : (List<double[]>) (List) c.getLineIsects(origin, dir, tol)) {
				//arr[0] is the parameter on the curve, arr[1] the parameter on the line
				final boolean starting = theUtil.eq0(arr[0], tol);
				final boolean ending = theUtil.eq(arr[0], 1, tol);

				if(!starting && !ending) params.add(arr[1]);
				else {
					//intersection at an end point
					Vector2d v = c.getTangent(arr[0]);
					if(ending) v.negate();
					// Strictly greater than zero, so a curve running parallel to the line at the
					// vertex adds nothing.
					if(theUtil.gt0(Util2D.cross(dir, v), tol)) //gt 0 to disclude same direction line and curve
						params.add(arr[1]);
				}
			}
		}

		if(params.isEmpty()) return Collections.EMPTY_LIST;
		// One crossing cannot bound an interval, so it is logged and nothing is returned.
		if(params.size() == 1) {
			//non-tangent touch
			System.err.println("Encountered 1 intersection during line to poly trim.");
			return Collections.EMPTY_LIST;
		}

		//sort points
		Collections.sort(params, (a,b) -> theUtil.compare(a, b, tol));

		// With an odd count, pairing would go wrong, so one interval from the smallest to the
		// largest parameter is returned.
		if(params.size() % 2 != 0) {
			//return the outermost pair
			System.err.println("Encounterd odd number of intersections during line to poly trim");
			return Arrays.asList(new double[] { params.get(0), params.get(params.size()-1) });
		}

		ArrayList<double[]> sorted = new ArrayList();
		double[] vals = theUtil.toDoubleArray(params);
		// Consecutive sorted parameters pair up. For example, 0.2, 0.5, 0.7, 0.9 gives [0.2, 0.5]
		// and [0.7, 0.9].
		for(int i = 0; i < vals.length-1; i+=2) sorted.add(new double[] { vals[i], vals[i+1] });
		sorted.trimToSize();

		return sorted;
	}
	
	//////////////////////////////
	//	Intersections
	//////////////////////////////
	
	/** Given a 2D cylindrical occupant of the given radius centered at the given point and a polygon,
	 * True will be returned IF the center lies in the polygon or the circle touches any edge of the polygon. */
	public static boolean circlePolyIsect(Point3d loc, double radius, Point3d[] points) {
		if(points == null || points.length == 0) return false;
		// This catches a circle lying wholly inside the polygon, where no edge comes within the
		// radius.
		if(Inter3D.pointInPoly(1e-06, loc, points)) return true;
		// Squared distances avoid a square root. For example, radius 0.25 compares against 0.0625.
		double radSq = Math.pow(radius, 2);
		int n = points.length;
		for(int i = 0; i < n; i++) {
			// (i + 1) % n closes the polygon with the edge from the last point back to the first.
			if(Inter3D.distSqToNearestPtOnLineSeg(points[i], points[(i + 1) % n], loc) <= radSq) return true;
		}
		return false;
	}
		
	/** find 2D convex hull (z components are ignored in the computation; all points must share the z value
	 * of the first point, which is used for the returned points). Returns null for a null or empty input. */
	public static Point3d[] findConvexHull(Point3d[] footPrint) {
		if(footPrint == null || footPrint.length == 0) return null;
		Mesh mesh = new Mesh();
		double z = footPrint[0].z;
		for(Point3d p : footPrint) {
			assert p.z == z;
			mesh.addPoint(p.x, p.y);
		}			
		mesh.triangulateConvexHull(0,0);
		TriangulatorInfo output = mesh.getOutput(4);
		Map<Integer, Integer> edges = new HashMap();
		// output.edges is a flat list of start/end index pairs. The map sends each start vertex to
		// the next one.
		for(int i = 0; i < output.edges.length-1; i+=2) edges.put(output.edges[i],output.edges[i+1]);

		//create a new polygon by following the edges from point to point
		Point3d[] poly = new Point3d[output.edges.length / 2];
		int i = output.edges[0];
		Point2d pt = output.points[i];
		poly[0] = new Point3d(pt.x, pt.y, z);
		for(int j = 0; j < poly.length-1; j++) {
			i = edges.get(i);
			pt = output.points[i];
			poly[j+1] = new Point3d(pt.x, pt.y, z);
		}
		return poly;
	}
	@Test
	public void testConvexHull() {
		// All six points are hull vertices, because the two points at x = ±1.225 stick out past
		// the rectangle. Only a non-null result is asserted.
		Point3d[] fp = new Point3d[] {
				new Point3d(-1.075,-0.5,0),
				new Point3d(+1.075,-0.5,0),
				new Point3d(+1.075, 0.5,0),
				new Point3d(-1.075, 0.5,0),
				new Point3d(-1.225, 0.0,0),
				new Point3d(+1.225, 0.0,0)
		};
		Assert.assertTrue(Inter2D.findConvexHull(fp) != null);
	}
	
	////////////////////////////
	// Angle
	////////////////////////////
	
	/** Returns the angle in the xy plane between the vectors origin --> toHit and origin --> A0Hit,
	 * mapped into the range [0, 2 PI) */
	public static double getAngle(Point3d origin, Point3d toHit,
			Point3d A0Hit) {
		Vector3d vec = new Vector3d(toHit.x - origin.x, toHit.y - origin.y,0);
		Vector3d vec2 = new Vector3d(A0Hit.x - origin.x, A0Hit.y - origin.y,0);
		double angle = Inter.angle(vec, vec2);
		// Negative angles are shifted up by 2 PI. For example, -PI/2 becomes 3 PI/2.
		return (angle >= 0) ? angle : angle+2 * Math.PI;
	}
	
}
