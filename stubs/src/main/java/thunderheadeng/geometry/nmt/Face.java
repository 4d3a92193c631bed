// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): planar face with loops.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Triangulator;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.NGon;

/**
 * A planar face of a model: its plane (normal by the right-hand rule about the outer loop), its loops
 * (the outer one first, counter-clockwise about the normal; holes clockwise) and its groups.
 */
public class Face extends AGrouped {
	private static final long serialVersionUID = 1L;

	public Plane3d plane;
	public final List<FaceLoop> edgeLoops = new ArrayList<>();

	public Face(Plane3d plane, int[] groups) {
		super(groups);
		this.plane = plane;
	}

	/** The outer loop, or null if the face has none. */
	public FaceLoop outerLoop() {
		return edgeLoops.isEmpty() ? null : edgeLoops.get(0);
	}

	/** Turns the face over: the plane is negated and every loop reversed. */
	public void flipOrient() {
		plane = plane.negate();
		for (FaceLoop loop : edgeLoops) {
			List<EdgeUse> rev = new ArrayList<>(loop.edges.size());
			for (EdgeUse u : loop.edges) rev.add(new EdgeUse(u.edge, !u.orient));
			Collections.reverse(rev);
			loop.edges.clear();
			loop.edges.addAll(rev);
		}
	}

	/** True if the edge lies inside the face (the face is on both of its sides). */
	public boolean isInternalEdge(Edge edge) {
		int n = 0;
		for (FaceLoop loop : edgeLoops) {
			for (EdgeUse u : loop.edges) {
				if (u.edge == edge && ++n > 1) return true;
			}
		}
		return false;
	}

	/** The points of the loops. */
	public List<Point3d[]> getLoopPoints() {
		List<Point3d[]> r = new ArrayList<>();
		for (FaceLoop loop : edgeLoops) {
			Point3d[] pts = new Point3d[loop.edges.size()];
			for (int i = 0; i < pts.length; i++) pts[i] = loop.edges.get(i).v1().loc;
			r.add(pts);
		}
		return r;
	}

	List<List<double[]>> loops2d(Planar pl) {
		List<List<double[]>> r = new ArrayList<>();
		for (FaceLoop loop : edgeLoops) r.add(pl.xy(loop.verts()));
		return r;
	}

	public AABox getBounds() {
		AABox b = new AABox();
		for (FaceLoop loop : edgeLoops) {
			for (EdgeUse u : loop.edges) b.add(u.v1().loc);
		}
		return b;
	}

	/** The area (holes subtracted). */
	public double getArea() {
		double a = 0;
		Vector3d n = plane.getNormal();
		for (Point3d[] loop : getLoopPoints()) a += Util3D.newell(loop).dot(n) / 2;
		return Math.abs(a);
	}

	/** Where the point (taken in the face's plane) lies relative to the face, within tol of the boundary. */
	public Model.FaceClassify classify(Point3d p, double tol) {
		Planar pl = new Planar(plane);
		double[] q = pl.xy(p);
		List<List<double[]>> loops = loops2d(pl);
		if (Planar.distToLoops(q[0], q[1], loops) <= tol) return Model.FaceClassify.ON_EDGE;
		return Planar.inLoops(q[0], q[1], loops) ? Model.FaceClassify.INSIDE : Model.FaceClassify.OUTSIDE;
	}

	private Triangulator triangulator() {
		return new Triangulator(getLoopPoints(), plane.getNormal());
	}

	/**
	 * Triangulates the face (constrained Delaunay, without added points; the minimum angle is not
	 * enforced).
	 */
	public Triangulation triangulate(double minAngle) {
		Triangulator t = triangulator();
		int[] tris = new int[t.triangles.size()];
		for (int i = 0; i < tris.length; i++) tris[i] = t.triangles.get(i);
		return new Triangulation(t.points.toArray(new Point3d[t.points.size()]), tris);
	}

	/** Adds the triangles of the face: new points get the next index in dst, indices get three per triangle. */
	public void triangulate(double tol, Map<Point3d, Integer> dst, List<Integer> indices) {
		Triangulator t = triangulator();
		for (int i : t.triangles) {
			Point3d p = t.points.get(i);
			Integer idx = dst.get(p);
			if (idx == null) {
				idx = dst.size();
				dst.put(p, idx);
			}
			indices.add(idx);
		}
	}

	/** The face as a polygon primitive. */
	public IFace toGeomFace() {
		List<Point3d[]> loops = getLoopPoints();
		return new NGon(loops.toArray(new Point3d[loops.size()][]));
	}
}
