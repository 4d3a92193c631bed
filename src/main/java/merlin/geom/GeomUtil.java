package merlin.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.transform.Xform;

/**
 * Conversions between the geometry primitives and the face/edge models
 * ({@link Model}) that rooms are made of.
 */
public class GeomUtil {
	/** number of segments a curved edge is drawn or projected with */
	private static final int CURVE_STEPS = 16;

	/**
	 * Adds a face to the model, bounded by the given segments.
	 *
	 * @param group the group of the face and of its edges
	 */
	public static void addFaceToModel(Model model, int group, Plane3d plane, Collection<LineSeg3D> segs) {
		List<int[]> edgeGroups = new ArrayList<>(segs.size());
		for (int i = 0; i < segs.size(); i++)
			edgeGroups.add(new int[] { group });
		model.addFace(plane, new ArrayList<>(segs), new int[] { group }, edgeGroups);
	}

	/**
	 * Adds a face primitive to the model as one face bounded by its outline
	 * (outer edges and holes).
	 *
	 * @param group the group of the face and of its edges
	 * @param tol the tolerance the face is triangulated with to find its outline
	 * @param mergeTol points of the triangulation closer than this are the same point
	 */
	public static void addFaceToModel(IFace face, Model model, int group, double tol, double mergeTol) {
		Mesh mesh = face.triangulate(tol);
		Point3d[] verts = mesh.vertices;
		int[] idx = mesh.indices;

		// the same point for vertices within mergeTol
		int[] id = new int[verts.length];
		for (int i = 0; i < verts.length; i++) {
			id[i] = i;
			for (int j = 0; j < i; j++) {
				if (id[j] == j && verts[i].distance(verts[j]) <= mergeTol) {
					id[i] = j;
					break;
				}
			}
		}

		// the outline: triangle edges used once, in the winding of their triangle
		Map<Long, int[]> edges = new LinkedHashMap<>();
		Vector3d normal = null;
		for (int t = 0; t + 2 < idx.length; t += 3) {
			int[] tri = { id[idx[t]], id[idx[t + 1]], id[idx[t + 2]] };
			if (normal == null) {
				Vector3d n = Util3D.cross(Util3D.vector(verts[tri[0]], verts[tri[1]]),
						Util3D.vector(verts[tri[0]], verts[tri[2]]));
				if (n.lengthSquared() > 0) {
					n.normalize();
					normal = n;
				}
			}
			for (int k = 0; k < 3; k++) {
				int a = tri[k], b = tri[(k + 1) % 3];
				if (a == b)
					continue;
				long key = Math.min(a, b) * (long) verts.length + Math.max(a, b);
				if (edges.remove(key) == null)
					edges.put(key, new int[] { a, b });
			}
		}
		if (normal == null || edges.isEmpty())
			return;

		List<LineSeg3D> segs = new ArrayList<>(edges.size());
		for (int[] e : edges.values())
			segs.add(new LineSeg3D(verts[e[0]], verts[e[1]]));
		addFaceToModel(model, group, new Plane3d(normal, verts[edges.values().iterator().next()[0]]), segs);
	}

	/**
	 * Adds a curve to the model as edges of the given group.
	 *
	 * @param tol the tolerance curved parts are split into segments with
	 */
	public static void addCurveToModel(ICurve curve, Model model, int group, double tol) {
		Mesh mesh = curve.getSegments(tol);
		List<IParametric3D> segs = new ArrayList<>(mesh.indices.length / 2);
		for (int i = 0; i + 1 < mesh.indices.length; i += 2)
			segs.add(new LineSeg3D(mesh.vertices[mesh.indices[i]], mesh.vertices[mesh.indices[i + 1]]));
		model.addEdges(group, segs);
	}

	/** @return the face as a face primitive, or null if it has no boundary */
	public static IFace toGeomFace(Face face) {
		if (face.edgeLoops.isEmpty())
			return null;
		return face.toGeomFace();
	}

	/** @return the edge curve as a line segment, or as a polyline for a curved edge */
	public static ICurve toGeomCurve(IParametric3D curve) {
		if (curve.isLinear())
			return new LineSeg(curve.get(0.0), curve.get(1.0));
		Point3d[] pts = new Point3d[CURVE_STEPS + 1];
		for (int i = 0; i <= CURVE_STEPS; i++)
			pts[i] = curve.get((double) i / CURVE_STEPS);
		return new PolyLine(pts);
	}

	/** @return the face as an area in the frame of its own plane */
	public static Area toArea(Face face) {
		return toArea(face, face.plane);
	}

	/**
	 * @return the face projected onto the plane, as an area in the frame of
	 *         that plane; null if the projection has no area
	 */
	public static Area toArea(Face face, Plane3d plane) {
		Matrix4d wtl = Util.getWorldToLocalXform(plane);
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (FaceLoop loop : face.edgeLoops) {
			boolean first = true;
			for (EdgeUse use : loop.edges) {
				IParametric3D c = use.curve();
				int steps = c.isLinear() ? 1 : CURVE_STEPS;
				for (int i = first ? 0 : 1; i <= steps; i++) {
					Point3d p = Util3D.xform(wtl, c.get((double) i / steps));
					if (first)
						path.moveTo(p.x, p.y);
					else
						path.lineTo(p.x, p.y);
					first = false;
				}
			}
			if (!first)
				path.closePath();
		}
		Area area = new Area(path);
		return area.isEmpty() ? null : area;
	}

	/** @return the x and y of the vector, normalized if asked */
	public static Vector2d to2d(Vector3d v, boolean normalize) {
		Vector2d ret = new Vector2d(v.x, v.y);
		if (normalize && ret.lengthSquared() > 0)
			ret.normalize();
		return ret;
	}

	/** @return the vector in the z=0 plane, normalized if asked */
	public static Vector3d to3d(Vector2d v, boolean normalize) {
		Vector3d ret = new Vector3d(v.x, v.y, 0);
		if (normalize && ret.lengthSquared() > 0)
			ret.normalize();
		return ret;
	}

	/**
	 * @param xform the transform
	 * @param m the matrix of the transform
	 * @return a copy of the model with every vertex transformed; the faces and
	 *         edges keep their groups
	 */
	public static Model transform(Model model, Xform xform, Matrix4d m) {
		Model ret = new Model();
		Matrix4d normalXform = new Matrix4d(m);
		normalXform.invert();
		normalXform.transpose();
		for (Face face : model.getFaces()) {
			if (face.edgeLoops.isEmpty() || face.edgeLoops.get(0).edges.isEmpty())
				continue;
			List<LineSeg3D> segs = new ArrayList<>();
			List<int[]> groups = new ArrayList<>();
			for (FaceLoop loop : face.edgeLoops) {
				for (EdgeUse use : loop.edges) {
					IParametric3D c = use.curve();
					int steps = c.isLinear() ? 1 : CURVE_STEPS;
					for (int i = 0; i < steps; i++) {
						segs.add(new LineSeg3D(Util3D.xform(m, c.get((double) i / steps)),
								Util3D.xform(m, c.get((double) (i + 1) / steps))));
						groups.add(use.edge.groups);
					}
				}
			}
			Vector3d n = face.plane.getNormal();
			normalXform.transform(n);
			n.normalize();
			Point3d p = Util3D.xform(m, face.edgeLoops.get(0).edges.get(0).curve().get(0.0));
			ret.addFace(new Plane3d(n, p), segs, face.groups, groups);
		}
		for (Edge e : model.getEdges()) {
			if (!e.faces.isEmpty())
				continue;
			List<IParametric3D> segs = new ArrayList<>();
			segs.add(new LineSeg3D(Util3D.xform(m, e.v1.loc), Util3D.xform(m, e.v2.loc)));
			for (int g : e.groups)
				ret.addEdges(g, segs);
		}
		return ret;
	}
}
