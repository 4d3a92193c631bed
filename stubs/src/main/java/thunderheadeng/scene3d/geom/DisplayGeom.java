// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): geometry with the
// display properties of its primitives, and its triangles, lines and points for drawing.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The primitives of the node are numbered depth-first in explode order; primitive i is drawn with props.get(i). */
public class DisplayGeom implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.newNode(EmptyGeom.INSTANCE), IDisplayableGeomSrc.DEF_PROPS);

	public final IGeomNode node;
	public final IPropsSrc props;

	public DisplayGeom(IGeomNode node, IPropsSrc props)
	{
		this.node = node;
		this.props = props;
	}

	public DisplayGeom(IGeomNode node, IPrimProps props)
	{
		this(node, new UniformProps(props));
	}

	public DisplayGeom(IGeomNode node, PropsBuilder props)
	{
		this(node, props.finalizeProps());
	}

	/** The geometry transformed, with the same properties. */
	public DisplayGeom transform(TransformInfo xform)
	{
		return xform.isIdentity() ? this : new DisplayGeom(node.transform(xform), props);
	}

	/** Adds the bounds of the geometry to dst and returns dst. */
	public AABox getBoundingBox(AABox dst)
	{
		return node.getBoundingBox(dst);
	}

	/** Receives what is drawn, in world coordinates. */
	public interface IPrimVisitor
	{
		/** A triangle of a face. */
		void triangle(Point3d a, Point3d b, Point3d c, IPrimProps props);

		/** An outline edge of a face (edges between coplanar faces of the geometry are left out). */
		void faceEdge(Point3d a, Point3d b, IPrimProps props);

		void line(Point3d a, Point3d b, IPrimProps props);

		void point(Point3d p, IPrimProps props);
	}

	/** Hands every primitive to the visitor: faces as triangles (within faceError) and outline edges, curves as lines (within curveError). */
	public void visit(double curveError, double faceError, IPrimVisitor v)
	{
		Map<List<Point3d>, Object[]> edges = new LinkedHashMap<>();
		walk(node.flatten().getLocalGeom(), 0, curveError, faceError, v, edges);
		for (Map.Entry<List<Point3d>, Object[]> e : edges.entrySet()) {
			if (e.getValue()[2] == null)
				v.faceEdge(e.getKey().get(0), e.getKey().get(1), (IPrimProps) e.getValue()[0]);
		}
	}

	private int walk(IGeom g, int idx, double curveError, double faceError, IPrimVisitor v, Map<List<Point3d>, Object[]> edges)
	{
		if (g instanceof Mesh) {
			Mesh m = (Mesh) g;
			int n = m.getNumElements(), s = m.getStride();
			for (int i = 0; i < n; i++) {
				IPrimProps p = props.get(idx + i);
				Point3d a = m.vertices[m.indices[i * s]];
				if (m.type == Mesh.TRIANGLES) {
					Point3d b = m.vertices[m.indices[i * s + 1]], c = m.vertices[m.indices[i * s + 2]];
					v.triangle(a, b, c, p);
					Vector3d nrm = normal(a, b, c);
					addEdge(edges, a, b, p, nrm);
					addEdge(edges, b, c, p, nrm);
					addEdge(edges, c, a, p, nrm);
				}
				else if (m.type == Mesh.LINES)
					v.line(a, m.vertices[m.indices[i * s + 1]], p);
				else
					v.point(a, p);
			}
			return idx + n;
		}
		if (g instanceof IFace) {
			IPrimProps p = props.get(idx);
			Mesh m = ((IFace) g).triangulate(faceError);
			Vector3d nrm = null;
			Map<List<Point3d>, Integer> own = new LinkedHashMap<>();
			for (int i = 0; i + 2 < m.indices.length; i += 3) {
				Point3d a = m.vertices[m.indices[i]], b = m.vertices[m.indices[i + 1]], c = m.vertices[m.indices[i + 2]];
				v.triangle(a, b, c, p);
				if (nrm == null || nrm.lengthSquared() == 0)
					nrm = normal(a, b, c);
				own.merge(key(a, b), 1, Integer::sum);
				own.merge(key(b, c), 1, Integer::sum);
				own.merge(key(c, a), 1, Integer::sum);
			}
			if (g instanceof IPolygon) {
				IPolygon poly = (IPolygon) g;
				for (int l = 0; l < poly.getNumLoops(); l++) {
					Point3d[] loop = poly.getLoop(l);
					for (int i = 0; i < loop.length; i++)
						addEdge(edges, loop[i], loop[(i + 1) % loop.length], p, nrm);
				}
			}
			else {
				for (Map.Entry<List<Point3d>, Integer> e : own.entrySet()) {
					if (e.getValue() == 1)
						addEdge(edges, e.getKey().get(0), e.getKey().get(1), p, nrm);
				}
			}
			return idx + 1;
		}
		if (g instanceof ICurve) {
			IPrimProps p = props.get(idx);
			Mesh m = ((ICurve) g).getSegments(curveError);
			for (int i = 0; i + 1 < m.indices.length; i += 2)
				v.line(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], p);
			return idx + 1;
		}
		if (g instanceof Point) {
			v.point(((Point) g).loc, props.get(idx));
			return idx + 1;
		}
		if (g.canExplode()) {
			for (IGeom child : g.explode(new ArrayList<>())) {
				if (child != g)
					idx = walk(child, idx, curveError, faceError, v, edges);
			}
			return idx;
		}
		return idx + g.getNumPrims(IGeom.FACES | IGeom.CURVES | IGeom.POINTS);
	}

	private static Vector3d normal(Point3d a, Point3d b, Point3d c)
	{
		Vector3d u = new Vector3d(), w = new Vector3d(), n = new Vector3d();
		u.sub(b, a);
		w.sub(c, a);
		n.cross(u, w);
		if (n.lengthSquared() > 0)
			n.normalize();
		return n;
	}

	/** The edge with its ends in a fixed order. */
	private static List<Point3d> key(Point3d a, Point3d b)
	{
		boolean swap = a.x > b.x || (a.x == b.x && (a.y > b.y || (a.y == b.y && a.z > b.z)));
		List<Point3d> k = new ArrayList<>(2);
		k.add(swap ? b : a);
		k.add(swap ? a : b);
		return k;
	}

	/** Records a face edge: {props, normal, interior mark}; an edge met again on a coplanar face is interior. */
	private static void addEdge(Map<List<Point3d>, Object[]> edges, Point3d a, Point3d b, IPrimProps p, Vector3d n)
	{
		if (a.equals(b))
			return;
		List<Point3d> k = key(a, b);
		Object[] e = edges.get(k);
		if (e == null)
			edges.put(k, new Object[] {p, n, null});
		else if (n != null && e[1] != null && Math.abs(((Vector3d) e[1]).dot(n)) > 1 - 1e-6)
			e[2] = Boolean.TRUE;
	}
}
