// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): non-manifold model of planar faces.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Classification;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.Xform;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Pair;

/**
 * A non-manifold model of planar faces (with holes) bounded by straight edges, with free edges. Faces
 * and edges carry groups (int ids). Vertices closer than {@link #TOL} are one vertex.
 * <p>
 * Adding edges or faces keeps the model an arrangement: edges are split where they cross or touch,
 * coincident edges become one edge (with the union of the groups), edges lying inside a face split it
 * or stay in it as internal edges (used twice by its loops), and coplanar faces that overlap are
 * replaced by the pieces of their overlay, each carrying the union of the groups of the faces covering
 * it. Faces in different planes that cross are cut along their crossing. Added edges are imprinted
 * lazily, when the model is next read.
 */
public class Model implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Distance below which points are the same. */
	public static final double TOL = 1e-6;
	/** Distance from a plane below which a point lies in it. */
	private static final double PLANE_TOL = 1e-5;
	/** Distance from a plane below which a point is on a face for searches. */
	private static final double FIND_TOL = 1e-4;

	/** Where a point lies relative to a face. */
	public enum FaceClassify {
		INSIDE, ON_EDGE, OUTSIDE;
	}

	/** The faces, edges and vertices of one group. */
	public static class Group {
		public final List<Face> faces = new ArrayList<>();
		public final List<Edge> edges = new ArrayList<>();
		public final List<Vertex> verts = new ArrayList<>();
	}

	private LinkedHashSet<Vertex> d_verts = new LinkedHashSet<>();
	private LinkedHashSet<Edge> d_edges = new LinkedHashSet<>();
	private LinkedHashSet<Face> d_faces = new LinkedHashSet<>();
	/** Segments added but not imprinted yet, with their groups. */
	private List<Pair<LineSeg3D, Integer>> d_pending = new ArrayList<>();

	public Model() {
	}

	//////////// reading

	public Collection<Face> getFaces() {
		update();
		return Collections.unmodifiableCollection(d_faces);
	}

	/** The faces of the group. */
	public List<Face> getFaces(int group) {
		return getGroup(group, true, false, false).faces;
	}

	public Collection<Edge> getEdges() {
		update();
		return Collections.unmodifiableCollection(d_edges);
	}

	public Collection<Vertex> getVerts() {
		update();
		return Collections.unmodifiableCollection(d_verts);
	}

	/** The faces, edges and vertices (as asked) that are part of the group. */
	public Group getGroup(int group, boolean faces, boolean edges, boolean verts) {
		update();
		Group g = new Group();
		if (faces) for (Face f : d_faces) if (f.partOfGroup(group)) g.faces.add(f);
		if (edges) for (Edge e : d_edges) if (e.partOfGroup(group)) g.edges.add(e);
		if (verts) for (Vertex v : d_verts) if (Groups.add(v.groups, group) == v.groups) g.verts.add(v);
		return g;
	}

	public AABox getBoundingBox() {
		update();
		AABox b = new AABox();
		for (Vertex v : d_verts) b.add(v.loc);
		return b;
	}

	private static AABox bounds(Edge e) {
		return new AABox(e.v1.loc, e.v2.loc);
	}

	public List<Face> findFaces(ITest<AABox> test) {
		update();
		List<Face> r = new ArrayList<>();
		for (Face f : d_faces) if (test.test(f.getBounds()) != Containment.OUTSIDE) r.add(f);
		return r;
	}

	public List<Edge> findEdge(ITest<AABox> test) {
		update();
		List<Edge> r = new ArrayList<>();
		for (Edge e : d_edges) if (test.test(bounds(e)) != Containment.OUTSIDE) r.add(e);
		return r;
	}

	public List<Vertex> findVerts(ITest<AABox> test) {
		update();
		List<Vertex> r = new ArrayList<>();
		for (Vertex v : d_verts) if (test.test(new AABox(v.loc, v.loc)) != Containment.OUTSIDE) r.add(v);
		return r;
	}

	/** The face the point lies on (inside or on its boundary), or null. */
	public Face findFace(Point3d p) {
		Pair<Face, FaceClassify> r = findFace(p, NmtUtil.acceptPointsOnFace());
		return r == null ? null : r.v1;
	}

	/** The face the point lies on, with how it lies, for the classifications the filter accepts; inside wins. */
	public Pair<Face, FaceClassify> findFace(Point3d p, Predicate<FaceClassify> accept) {
		update();
		Pair<Face, FaceClassify> best = null;
		for (Face f : d_faces) {
			if (Math.abs(f.plane.distance(p)) > FIND_TOL || !f.getBounds().contains(p, FIND_TOL)) continue;
			FaceClassify c = f.classify(p, TOL);
			if (!accept.test(c)) continue;
			if (c == FaceClassify.INSIDE) return new Pair<>(f, c);
			if (best == null) best = new Pair<>(f, c);
		}
		return best;
	}

	/** Where the point (taken in the face's plane) lies relative to the face. */
	public Classification testPointOnFace(Face f, Point3d p) {
		FaceClassify c = f.classify(p, TOL);
		return c == FaceClassify.INSIDE ? Classification.INSIDE : c == FaceClassify.ON_EDGE ? Classification.ON_BOUNDARY : Classification.OUTSIDE;
	}

	/** A point strictly inside the face (away from its edges), or null if it has no area. */
	public Point3d findPointInFace(Face f) {
		Planar pl = new Planar(f.plane);
		double[] q = Planar.interiorPoint(f.loops2d(pl));
		return q == null ? null : pl.world(q[0], q[1]);
	}

	/**
	 * Where the segment crosses the face: {parameter on the segment, point} for a crossing whose
	 * classification the filter accepts (none if the segment lies in the face's plane).
	 */
	@SuppressWarnings("unchecked")
	public Pair<Double, Point3d>[] isect(LineSeg3D seg, Face f, Predicate<FaceClassify> accept, double tol) {
		double d1 = f.plane.distance(seg.p1), d2 = f.plane.distance(seg.p2);
		if (d1 == d2 || d1 > tol && d2 > tol || d1 < -tol && d2 < -tol) return new Pair[0];
		double t = Math.max(0, Math.min(1, d1 / (d1 - d2)));
		Point3d p = seg.get(t);
		if (!accept.test(f.classify(p, tol))) return new Pair[0];
		return new Pair[] { new Pair<>(t, p) };
	}

	/**
	 * True if the point lies inside the solid bounded by the faces: by the parity of the faces crossed by
	 * rays from it when every edge has two faces, otherwise when a ray meets the back of a face first.
	 */
	public boolean contains(Point3d p) {
		update();
		boolean closed = !d_edges.isEmpty();
		for (Edge e : d_edges) closed &= e.faces.size() == 2;
		Vector3d[] dirs = { new Vector3d(0.5371, 0.2719, 0.7986), new Vector3d(-0.3123, 0.8614, -0.4005),
				new Vector3d(0.1171, -0.4597, -0.8803) };
		int votes = 0;
		AABox box = getBoundingBox();
		double reach = 2 * (box.isValid() ? box.getMin().distance(box.getMax()) + box.getMin().distance(p) : 0) + 1;
		for (Vector3d d : dirs) {
			Point3d far = Util3D.linePoint(p, d, reach);
			LineSeg3D ray = new LineSeg3D(p, far);
			int crossings = 0;
			double nearest = Double.POSITIVE_INFINITY;
			boolean back = false;
			for (Face f : d_faces) {
				Pair<Double, Point3d>[] hit = isect(ray, f, NmtUtil.acceptPointsOnFace(), TOL);
				if (hit.length == 0 || hit[0].v1 * ray.length() <= TOL) continue;
				crossings++;
				if (hit[0].v1 < nearest) {
					nearest = hit[0].v1;
					back = f.plane.getNormal().dot(d) > 0;
				}
			}
			boolean in = closed ? crossings % 2 == 1 : back;
			if (!closed && in) return true;
			if (in) votes++;
		}
		return closed && votes >= 2;
	}

	//////////// adding

	/** Adds a segment as an edge of the group. */
	public void addEdge(int group, LineSeg3D seg) {
		d_pending.add(new Pair<>(new LineSeg3D(seg.p1, seg.p2), group));
	}

	/** Adds the curves (straight, from t = 0 to t = 1) as edges of the group. */
	public void addEdges(int group, Collection<? extends IParametric3D> curves) {
		for (IParametric3D c : curves) d_pending.add(new Pair<>(new LineSeg3D(c.get(0.0), c.get(1.0)), group));
	}

	/** Adds a face (of the group, as are its edges) bounded by the segments; false if they bound nothing. */
	public boolean addFace(int group, Plane3d plane, List<LineSeg3D> segs) {
		List<int[]> edgeGroups = new ArrayList<>();
		for (int i = 0; i < segs.size(); i++) edgeGroups.add(new int[] { group });
		return addFace(plane, segs, new int[] { group }, edgeGroups);
	}

	/**
	 * Adds the faces of the plane bounded by the segments (the regions inside an odd number of their loops),
	 * with the given face groups and per-segment edge groups; false if they bound nothing.
	 */
	public boolean addFace(Plane3d plane, List<LineSeg3D> segs, int[] faceGroups, List<int[]> edgeGroups) {
		Model tmp = new Model();
		VIndex idx = tmp.new VIndex();
		Set<Edge> fresh = new LinkedHashSet<>();
		Planar pl = new Planar(plane);
		List<List<double[]>> segs2d = new ArrayList<>();
		for (int i = 0; i < segs.size(); i++) {
			LineSeg3D s = segs.get(i);
			Edge e = tmp.newEdge(idx.get(s.p1), idx.get(s.p2), edgeGroups.get(i));
			if (e != null) fresh.add(e);
			List<double[]> two = new ArrayList<>();
			two.add(pl.xy(s.p1));
			two.add(pl.xy(s.p2));
			segs2d.add(two);
		}
		tmp.dedupe(fresh);
		tmp.node(fresh, idx);
		tmp.dedupe(fresh);
		boolean any = false;
		for (Region r : tmp.regions(tmp.d_edges, pl)) {
			if (r.inside == null || !oddCrossings(r.inside, segs2d)) continue;
			tmp.d_faces.add(tmp.makeFace(r, new Plane3d(plane), faceGroups, false));
			any = true;
		}
		if (!any) return false;
		for (Edge e : new ArrayList<>(tmp.d_edges)) if (e.faces.isEmpty()) tmp.removeEdge(e);
		merge(tmp);
		return true;
	}

	/** Even-odd crossing count of a rightward ray from the point over the (open) 2D segments. */
	private static boolean oddCrossings(double[] p, List<List<double[]>> segs) {
		boolean in = false;
		for (List<double[]> s : segs) {
			double[] a = s.get(0), b = s.get(1);
			if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < a[0] + (p[1] - a[1]) / (b[1] - a[1]) * (b[0] - a[0])) in = !in;
		}
		return in;
	}

	/** Adds a copy of the face (of another model), its groups joined with the given ones. */
	public void addFace(Face face, int[] addGroups) {
		Model tmp = new Model();
		Map<Object, Object> map = new IdentityHashMap<>();
		Face copy = tmp.copyFace(face, map);
		copy.groups = Groups.union(copy.groups, addGroups);
		merge(tmp);
	}

	/** Joins the other model into this one (the other is not changed). */
	public void merge(Model other) {
		update();
		Model o = (Model) other.clone();
		o.update();
		VIndex idx = new VIndex();
		Map<Vertex, Vertex> same = new IdentityHashMap<>();
		for (Vertex v : o.d_verts) {
			Vertex found = idx.find(v.loc);
			if (found != null) same.put(v, found);
		}
		for (Vertex v : o.d_verts) {
			if (same.containsKey(v)) continue;
			d_verts.add(v);
			idx.add(v);
		}
		for (Edge e : o.d_edges) {
			if (same.containsKey(e.v1)) e.v1 = same.get(e.v1);
			if (same.containsKey(e.v2)) e.v2 = same.get(e.v2);
		}
		for (Map.Entry<Vertex, Vertex> m : same.entrySet()) {
			for (Edge e : m.getKey().edges) m.getValue().edges.add(e);
		}
		d_edges.addAll(o.d_edges);
		d_faces.addAll(o.d_faces);
		integrate(new LinkedHashSet<>(o.d_edges), new LinkedHashSet<>(o.d_faces), idx);
	}

	//////////// removing

	/** Removes the face; its edges left without faces (and then their lone vertices) go too if asked. */
	public void deleteFace(Face face, boolean deleteEdges, boolean deleteVerts) {
		update();
		if (!d_faces.remove(face)) return;
		Set<Edge> used = new LinkedHashSet<>();
		for (FaceLoop loop : face.edgeLoops) for (EdgeUse u : loop.edges) used.add(u.edge);
		for (Edge e : used) {
			e.faces.remove(face);
			if (deleteEdges && e.faces.isEmpty()) {
				removeEdge(e);
				if (deleteVerts) {
					removeIfLone(e.v1);
					removeIfLone(e.v2);
				}
			}
		}
	}

	private void removeIfLone(Vertex v) {
		if (v.edges.isEmpty() && v.face == null) d_verts.remove(v);
	}

	/** Removes the edge; faces that used it are rebuilt from their other edges. */
	public void deleteEdge(Edge edge, boolean deleteVerts) {
		update();
		List<Face> faces = new ArrayList<>(edge.faces);
		Map<Face, List<Point3d[]>> snap = snapshot(faces);
		removeEdge(edge);
		if (!faces.isEmpty()) rebuild(faces, snap);
		if (deleteVerts) {
			removeIfLone(edge.v1);
			removeIfLone(edge.v2);
		}
	}

	/** Removes the edge between faces, joining them into one face. */
	public void removeEdgeFromFaces(Edge edge) {
		deleteEdge(edge, true);
	}

	/** Removes an edge lying inside its face. */
	public void removeEdgeFromFace(Edge edge) {
		update();
		for (Face f : edge.faces) {
			if (!f.isInternalEdge(edge)) return;
		}
		deleteEdge(edge, true);
	}

	/** Removes a vertex between two edges, joining them into one edge. */
	public void removeVertexFromEdges(Vertex v) {
		update();
		if (v.edges.size() != 2) return;
		Edge e1 = v.edges.get(0), e2 = v.edges.get(1);
		Vertex a = e1.other(v), b = e2.other(v);
		if (a == b) return;
		Set<Face> faces = new LinkedHashSet<>(e1.faces);
		faces.addAll(e2.faces);
		Map<FaceLoop, List<Vertex>> seqs = new IdentityHashMap<>();
		for (Face f : faces) {
			for (FaceLoop loop : f.edgeLoops) {
				List<Vertex> seq = new ArrayList<>();
				for (Vertex x : loop.verts()) if (x != v) seq.add(x);
				seqs.put(loop, seq);
			}
		}
		Edge joined = new Edge(a, b, Groups.union(e1.groups, e2.groups));
		removeEdge(e1);
		removeEdge(e2);
		d_verts.remove(v);
		Edge existing = a.edgeTo(b);
		if (existing != null) {
			existing.groups = Groups.union(existing.groups, joined.groups);
			joined = existing;
		} else {
			d_edges.add(joined);
			a.edges.add(joined);
			b.edges.add(joined);
		}
		for (Face f : faces) {
			for (FaceLoop loop : f.edgeLoops) relink(loop, seqs.get(loop));
			if (!joined.faces.contains(f)) joined.faces.add(f);
		}
		dedupe(new LinkedHashSet<Edge>());
	}

	/** Removes a vertex without edges from the face it lies in. */
	public void removeVertexFromFace(Vertex v) {
		update();
		v.face = null;
		if (v.edges.isEmpty()) d_verts.remove(v);
	}

	/** Removes the vertex and its edges. */
	public void deleteVertex(Vertex v) {
		update();
		for (Edge e : new ArrayList<>(v.edges)) deleteEdge(e, false);
		d_verts.remove(v);
	}

	//////////// whole-model operations

	/** Joins vertices closer than TOL and the edges they make coincide. */
	public void optimize() {
		update();
		VIndex idx = new VIndex(true);
		for (Vertex v : new ArrayList<>(d_verts)) {
			Vertex into = idx.find(v.loc);
			if (into == null) idx.add(v);
			else joinVertex(v, into);
		}
		dedupe(new LinkedHashSet<Edge>());
	}

	/** Transforms the model in place by the matrix of the transform. */
	public void transform(Xform xform, Matrix4d m) {
		update();
		Matrix4d nm = new Matrix4d(m);
		boolean invertible = Math.abs(m.determinant()) > 1e-300;
		if (invertible) {
			nm.invert();
			nm.transpose();
		}
		for (Vertex v : d_verts) v.loc = Util3D.xform(m, v.loc);
		for (Face f : d_faces) {
			List<Point3d[]> loops = f.getLoopPoints();
			Vector3d n = loops.isEmpty() ? new Vector3d() : Util3D.newell(loops.get(0));
			Point3d p = loops.isEmpty() || loops.get(0).length == 0 ? Util3D.xform(m, f.plane.getPoint()) : loops.get(0)[0];
			if (n.lengthSquared() < 1e-24) {
				n = f.plane.getNormal();
				if (invertible) nm.transform(n);
			}
			if (n.lengthSquared() > 0) f.plane = new Plane3d(n, p);
		}
	}

	@Override
	public Object clone() {
		update();
		return clone(v -> true, e -> true, f -> true);
	}

	/** A copy holding the accepted faces (with their edges), edges and vertices. */
	public Model clone(Predicate<? super Vertex> vertFilter, Predicate<? super Edge> edgeFilter,
			Predicate<? super Face> faceFilter) {
		update();
		Model r = new Model();
		Map<Object, Object> map = new IdentityHashMap<>();
		for (Vertex v : d_verts) if (vertFilter.test(v)) r.copyVertex(v, map);
		for (Edge e : d_edges) if (edgeFilter.test(e)) r.copyEdge(e, map);
		for (Face f : d_faces) if (faceFilter.test(f)) r.copyFace(f, map);
		return r;
	}

	private Vertex copyVertex(Vertex v, Map<Object, Object> map) {
		Vertex c = (Vertex) map.get(v);
		if (c == null) {
			c = new Vertex(v.loc);
			c.groups = v.groups.clone();
			map.put(v, c);
			d_verts.add(c);
		}
		return c;
	}

	private Edge copyEdge(Edge e, Map<Object, Object> map) {
		Edge c = (Edge) map.get(e);
		if (c == null) {
			Vertex a = copyVertex(e.v1, map), b = copyVertex(e.v2, map);
			c = new Edge(a, b, e.groups);
			a.edges.add(c);
			b.edges.add(c);
			map.put(e, c);
			d_edges.add(c);
		}
		return c;
	}

	private Face copyFace(Face f, Map<Object, Object> map) {
		Face c = new Face(new Plane3d(f.plane), f.groups);
		for (FaceLoop loop : f.edgeLoops) {
			FaceLoop cl = new FaceLoop();
			for (EdgeUse u : loop.edges) {
				Edge ce = copyEdge(u.edge, map);
				cl.edges.add(new EdgeUse(ce, u.orient));
				if (!ce.faces.contains(c)) ce.faces.add(c);
			}
			c.edgeLoops.add(cl);
		}
		for (Vertex v : d_verts) if (v.face == f) v.face = c;
		map.put(f, c);
		d_faces.add(c);
		return c;
	}

	//////////// arrangement

	/** Spatial hash of the vertices, for finding the vertex at a point. */
	private final class VIndex {
		private static final double CELL = 1e-3;
		private final Map<Long, List<Vertex>> d_cells = new HashMap<>();

		VIndex() {
			this(false);
		}

		VIndex(boolean empty) {
			if (!empty) for (Vertex v : d_verts) add(v);
		}

		private long key(long x, long y, long z) {
			return (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L);
		}

		void add(Vertex v) {
			d_cells.computeIfAbsent(key((long) Math.floor(v.loc.x / CELL), (long) Math.floor(v.loc.y / CELL),
					(long) Math.floor(v.loc.z / CELL)), k -> new ArrayList<>()).add(v);
		}

		Vertex find(Point3d p) {
			long x = (long) Math.floor(p.x / CELL), y = (long) Math.floor(p.y / CELL), z = (long) Math.floor(p.z / CELL);
			Vertex best = null;
			double bd = TOL;
			for (long i = x - 1; i <= x + 1; i++) {
				for (long j = y - 1; j <= y + 1; j++) {
					for (long k = z - 1; k <= z + 1; k++) {
						List<Vertex> l = d_cells.get(key(i, j, k));
						if (l == null) continue;
						for (Vertex v : l) {
							double d = v.loc.distance(p);
							if (d <= bd) {
								bd = d;
								best = v;
							}
						}
					}
				}
			}
			return best;
		}

		/** The vertex at the point, made (and added to the model) if there is none. */
		Vertex get(Point3d p) {
			Vertex v = find(p);
			if (v == null) {
				v = new Vertex(p);
				d_verts.add(v);
				add(v);
			}
			return v;
		}
	}

	/** A new edge from a to b (or the existing one, given the groups too); null if a is b. */
	private Edge newEdge(Vertex a, Vertex b, int[] groups) {
		if (a == b) return null;
		Edge e = a.edgeTo(b);
		if (e != null) {
			e.groups = Groups.union(e.groups, groups);
			return e;
		}
		e = new Edge(a, b, groups);
		a.edges.add(e);
		b.edges.add(e);
		d_edges.add(e);
		return e;
	}

	/** Takes the edge out of the model, its vertices and the loops of its faces. */
	private void removeEdge(Edge e) {
		d_edges.remove(e);
		e.v1.edges.remove(e);
		e.v2.edges.remove(e);
		for (Face f : e.faces) {
			for (FaceLoop loop : f.edgeLoops) loop.edges.removeIf(u -> u.edge == e);
		}
	}

	/** Rebuilds the uses of the loop from its vertex sequence. */
	private static void relink(FaceLoop loop, List<Vertex> seq) {
		loop.edges.clear();
		for (int i = 0; i < seq.size(); i++) {
			Vertex a = seq.get(i), b = seq.get((i + 1) % seq.size());
			Edge e = a == b ? null : a.edgeTo(b);
			if (e != null) loop.edges.add(new EdgeUse(e, e.v1 == a));
		}
	}

	/** Moves the edges of vertex v to vertex into and drops v. */
	private void joinVertex(Vertex v, Vertex into) {
		for (Edge e : v.edges) {
			if (e.v1 == v) e.v1 = into;
			if (e.v2 == v) e.v2 = into;
			into.edges.add(e);
		}
		v.edges.clear();
		d_verts.remove(v);
	}

	/** Drops edges without length and joins edges between the same vertices (fresh edges stay fresh). */
	private void dedupe(Set<Edge> fresh) {
		Map<Vertex, Integer> ids = new IdentityHashMap<>();
		for (Vertex v : d_verts) ids.put(v, ids.size());
		Map<Long, Edge> byEnds = new HashMap<>();
		for (Edge e : new ArrayList<>(d_edges)) {
			if (e.v1 == e.v2) {
				removeEdge(e);
				fresh.remove(e);
				continue;
			}
			long a = ids.get(e.v1), b = ids.get(e.v2);
			long key = Math.min(a, b) * (1L << 31) + Math.max(a, b);
			Edge keep = byEnds.get(key);
			if (keep == null) {
				byEnds.put(key, e);
				continue;
			}
			keep.groups = Groups.union(keep.groups, e.groups);
			for (Face f : e.faces) {
				for (FaceLoop loop : f.edgeLoops) {
					for (int i = 0; i < loop.edges.size(); i++) {
						EdgeUse u = loop.edges.get(i);
						if (u.edge == e) loop.edges.set(i, new EdgeUse(keep, u.v1() == keep.v1));
					}
				}
				if (!keep.faces.contains(f)) keep.faces.add(f);
			}
			e.faces.clear();
			removeEdge(e);
			if (fresh.remove(e)) fresh.add(keep);
		}
	}

	/** Splits the edges where the fresh edges cross or touch any edge (pieces of fresh edges stay fresh). */
	private void node(Set<Edge> fresh, VIndex idx) {
		List<Edge> all = new ArrayList<>(d_edges);
		all.sort(Comparator.comparingDouble(e -> Math.min(e.v1.loc.x, e.v2.loc.x)));
		Map<Edge, List<Vertex>> splits = new IdentityHashMap<>();
		for (int i = 0; i < all.size(); i++) {
			Edge a = all.get(i);
			AABox ba = bounds(a);
			for (int j = i + 1; j < all.size(); j++) {
				Edge b = all.get(j);
				if (Math.min(b.v1.loc.x, b.v2.loc.x) > ba.getMaxX() + TOL) break;
				if (!fresh.contains(a) && !fresh.contains(b)) continue;
				if (!ba.intersects(bounds(b), TOL)) continue;
				intersect(a, b, splits, idx);
			}
		}
		for (Map.Entry<Edge, List<Vertex>> s : splits.entrySet()) split(s.getKey(), s.getValue(), fresh);
	}

	private static boolean insideSeg(Point3d q, Edge e) {
		if (q.distance(e.v1.loc) <= TOL || q.distance(e.v2.loc) <= TOL) return false;
		double t = Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, q);
		return t > 0 && t < 1 && Util3D.linesegPoint(e.v1.loc, e.v2.loc, t).distance(q) <= TOL;
	}

	private void intersect(Edge a, Edge b, Map<Edge, List<Vertex>> splits, VIndex idx) {
		for (Vertex q : new Vertex[] { b.v1, b.v2 }) {
			if (q != a.v1 && q != a.v2 && insideSeg(q.loc, a)) splits.computeIfAbsent(a, k -> new ArrayList<>()).add(q);
		}
		for (Vertex q : new Vertex[] { a.v1, a.v2 }) {
			if (q != b.v1 && q != b.v2 && insideSeg(q.loc, b)) splits.computeIfAbsent(b, k -> new ArrayList<>()).add(q);
		}
		Vector3d da = Util3D.vector(a.v1.loc, a.v2.loc), db = Util3D.vector(b.v1.loc, b.v2.loc);
		if (Util3D.testParallel(da, db, 1e-9)) return;
		double[] st = thunderheadeng.geometry.Inter3D.lineLineParams(a.v1.loc, da, b.v1.loc, db);
		if (st == null) return;
		Point3d pa = Util3D.linePoint(a.v1.loc, da, st[0]), pb = Util3D.linePoint(b.v1.loc, db, st[1]);
		if (pa.distance(pb) > TOL) return;
		Point3d x = Util3D.getMidPoint(pa, pb);
		if (!insideSeg(x, a) || !insideSeg(x, b)) return;
		Vertex v = idx.get(x);
		if (v != a.v1 && v != a.v2) splits.computeIfAbsent(a, k -> new ArrayList<>()).add(v);
		if (v != b.v1 && v != b.v2) splits.computeIfAbsent(b, k -> new ArrayList<>()).add(v);
	}

	/** Replaces the edge by the chain of pieces through the vertices, in the loops of its faces too. */
	private void split(Edge e, List<Vertex> at, Set<Edge> fresh) {
		List<Vertex> pts = new ArrayList<>(new LinkedHashSet<>(at));
		pts.sort(Comparator.comparingDouble(v -> Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, v.loc)));
		pts.add(0, e.v1);
		pts.add(e.v2);
		List<Edge> pieces = new ArrayList<>();
		for (int i = 0; i + 1 < pts.size(); i++) {
			Vertex a = pts.get(i), b = pts.get(i + 1);
			if (a == b) continue;
			Edge p = new Edge(a, b, e.groups);
			p.faces.addAll(e.faces);
			a.edges.add(p);
			b.edges.add(p);
			d_edges.add(p);
			pieces.add(p);
			if (fresh.contains(e)) fresh.add(p);
		}
		for (Face f : e.faces) {
			for (FaceLoop loop : f.edgeLoops) {
				for (int i = 0; i < loop.edges.size(); i++) {
					EdgeUse u = loop.edges.get(i);
					if (u.edge != e) continue;
					List<EdgeUse> chain = new ArrayList<>();
					for (Edge p : pieces) chain.add(new EdgeUse(p, u.orient));
					if (!u.orient) Collections.reverse(chain);
					loop.edges.remove(i);
					loop.edges.addAll(i, chain);
					i += chain.size() - 1;
				}
			}
		}
		e.faces.clear();
		removeEdge(e);
		fresh.remove(e);
	}

	private static boolean coplanar(Plane3d a, Plane3d b) {
		return a.epsilonEquals(b, 1e-6) || a.epsilonEquals(b.negate(), 1e-6);
	}

	private static boolean inPlane(Edge e, Plane3d p) {
		return Math.abs(p.distance(e.v1.loc)) <= PLANE_TOL && Math.abs(p.distance(e.v2.loc)) <= PLANE_TOL;
	}

	/**
	 * Makes the fresh edges and faces part of the arrangement: splits and joins edges, then rebuilds the
	 * faces that fresh edges lie in and the coplanar faces that overlap fresh ones.
	 */
	private void integrate(Set<Edge> freshEdges, Set<Face> freshFaces, VIndex idx) {
		for (Face fn : freshFaces) {
			for (Face f : new ArrayList<>(d_faces)) {
				if (f == fn || coplanar(f.plane, fn.plane) || !fn.getBounds().intersects(f.getBounds(), TOL)) continue;
				for (Pair<Point3d[], int[]> c : crossing(f, fn)) {
					Edge e = newEdge(idx.get(c.v1[0]), idx.get(c.v1[1]), c.v2);
					if (e != null) freshEdges.add(e);
				}
			}
		}
		dedupe(freshEdges);
		node(freshEdges, idx);
		dedupe(freshEdges);
		Set<Face> dirty = new LinkedHashSet<>();
		Set<Face> dirtyFresh = new LinkedHashSet<>();
		for (Face fn : freshFaces) {
			AABox bn = fn.getBounds();
			for (Face f : d_faces) {
				if (f == fn || !coplanar(f.plane, fn.plane) || !bn.intersects(f.getBounds(), TOL)) continue;
				(freshFaces.contains(f) ? dirtyFresh : dirty).add(f);
				dirtyFresh.add(fn);
			}
		}
		Set<Edge> freshFaceEdges = new LinkedHashSet<>();
		for (Face fn : freshFaces) for (FaceLoop l : fn.edgeLoops) for (EdgeUse u : l.edges) freshFaceEdges.add(u.edge);
		for (Face f : d_faces) {
			boolean freshFace = freshFaces.contains(f);
			Collection<Edge> cands = freshFace ? d_edges : union(freshEdges, freshFaceEdges);
			AABox bf = f.getBounds();
			for (Edge e : cands) {
				if (e.faces.contains(f) || !bf.intersects(bounds(e), TOL) || !inPlane(e, f.plane)) continue;
				Point3d mid = Util3D.getMidPoint(e.v1.loc, e.v2.loc);
				if (f.classify(mid, TOL) == FaceClassify.INSIDE) {
					(freshFace ? dirtyFresh : dirty).add(f);
					break;
				}
			}
		}
		dirty.addAll(dirtyFresh);
		if (!dirty.isEmpty()) rebuild(dirty, snapshot(dirty));
	}

	/**
	 * The pieces of the line where the planes of the faces meet that lie on both faces and inside at least
	 * one of them, with the groups of the faces they lie inside.
	 */
	private static List<Pair<Point3d[], int[]>> crossing(Face a, Face b) {
		List<Pair<Point3d[], int[]>> out = new ArrayList<>();
		Vector3d dir = new Vector3d();
		dir.cross(a.plane.getNormal(), b.plane.getNormal());
		if (dir.length() < 1e-9) return out;
		dir.normalize();
		java.util.TreeMap<Double, Point3d> at = new java.util.TreeMap<>();
		for (Face[] fg : new Face[][] { { a, b }, { b, a } }) {
			for (FaceLoop l : fg[0].edgeLoops) {
				for (EdgeUse u : l.edges) {
					Point3d p = u.edge.v1.loc, q = u.edge.v2.loc;
					double dp = fg[1].plane.distance(p), dq = fg[1].plane.distance(q);
					for (Point3d x : new Point3d[] { Math.abs(dp) <= PLANE_TOL ? p : null, Math.abs(dq) <= PLANE_TOL ? q : null,
							dp * dq < 0 && Math.abs(dp) > PLANE_TOL && Math.abs(dq) > PLANE_TOL ? Util3D.linesegPoint(p, q, dp / (dp - dq)) : null })
						if (x != null) at.put(dir.dot(new Vector3d(x)), x);
				}
			}
		}
		Point3d start = null, prev = null, end = null;
		int[] groups = null;
		for (Point3d x : at.values()) {
			if (prev != null && prev.distance(x) > TOL) {
				Point3d mid = Util3D.getMidPoint(prev, x);
				FaceClassify ca = a.classify(mid, TOL), cb = b.classify(mid, TOL);
				boolean on = ca != FaceClassify.OUTSIDE && cb != FaceClassify.OUTSIDE
						&& (ca == FaceClassify.INSIDE || cb == FaceClassify.INSIDE);
				if (on) {
					int[] g = Groups.union(ca == FaceClassify.INSIDE ? a.groups : new int[0], cb == FaceClassify.INSIDE ? b.groups : new int[0]);
					if (start != null && !java.util.Arrays.equals(g, groups)) out.add(new Pair<>(new Point3d[] { start, end }, groups));
					if (start == null || !java.util.Arrays.equals(g, groups)) start = prev;
					groups = g;
					end = x;
				} else if (start != null) {
					out.add(new Pair<>(new Point3d[] { start, end }, groups));
					start = null;
				}
			}
			if (prev == null || prev.distance(x) > TOL) prev = x;
		}
		if (start != null) out.add(new Pair<>(new Point3d[] { start, end }, groups));
		return out;
	}

	private static Set<Edge> union(Set<Edge> a, Set<Edge> b) {
		Set<Edge> r = new LinkedHashSet<>(a);
		r.addAll(b);
		return r;
	}

	/** Imprints the pending segments. */
	private void update() {
		if (d_pending == null) d_pending = new ArrayList<>();
		if (d_pending.isEmpty()) return;
		List<Pair<LineSeg3D, Integer>> pending = d_pending;
		d_pending = new ArrayList<>();
		VIndex idx = new VIndex();
		Set<Edge> fresh = new LinkedHashSet<>();
		for (Pair<LineSeg3D, Integer> p : pending) {
			Edge e = newEdge(idx.get(p.v1.p1), idx.get(p.v1.p2), new int[] { p.v2 });
			if (e != null) fresh.add(e);
		}
		integrate(fresh, Collections.<Face>emptySet(), idx);
	}

	/** One half of an edge, running from one vertex to the other, with its face on its left. */
	private static final class Half {
		final Edge edge;
		final Vertex from, to;
		final double[] a, b;
		Half twin, next;
		boolean traced;

		Half(Edge edge, Vertex from, Vertex to, double[] a, double[] b) {
			this.edge = edge;
			this.from = from;
			this.to = to;
			this.a = a;
			this.b = b;
		}

		double angle() {
			return Math.atan2(b[1] - a[1], b[0] - a[0]);
		}
	}

	/** A bounded region of an arrangement: its outer cycle, its hole cycles and a point inside it. */
	private static final class Region {
		final List<Half> outer;
		final List<List<Half>> holes = new ArrayList<>();
		final double area2;
		double[] inside;

		Region(List<Half> outer, double area2) {
			this.outer = outer;
			this.area2 = area2;
		}

		List<List<double[]>> loops2d() {
			List<List<double[]>> r = new ArrayList<>();
			r.add(points(outer));
			for (List<Half> h : holes) r.add(points(h));
			return r;
		}
	}

	private static List<double[]> points(List<Half> cycle) {
		List<double[]> r = new ArrayList<>(cycle.size());
		for (Half h : cycle) r.add(h.a);
		return r;
	}

	/** The bounded regions of the arrangement of the edges in the plane's frame. */
	private List<Region> regions(Collection<Edge> edges, Planar pl) {
		Map<Vertex, double[]> xy = new IdentityHashMap<>();
		Map<Vertex, List<Half>> out = new IdentityHashMap<>();
		List<Half> halves = new ArrayList<>();
		for (Edge e : edges) {
			double[] a = xy.computeIfAbsent(e.v1, v -> pl.xy(v.loc)), b = xy.computeIfAbsent(e.v2, v -> pl.xy(v.loc));
			if (Math.hypot(a[0] - b[0], a[1] - b[1]) <= TOL * 1e-3) continue;
			Half h1 = new Half(e, e.v1, e.v2, a, b), h2 = new Half(e, e.v2, e.v1, b, a);
			h1.twin = h2;
			h2.twin = h1;
			halves.add(h1);
			halves.add(h2);
			out.computeIfAbsent(e.v1, v -> new ArrayList<>()).add(h1);
			out.computeIfAbsent(e.v2, v -> new ArrayList<>()).add(h2);
		}
		for (List<Half> l : out.values()) l.sort(Comparator.comparingDouble(Half::angle));
		for (Half h : halves) {
			List<Half> l = out.get(h.to);
			int i = l.indexOf(h.twin);
			h.next = l.get((i - 1 + l.size()) % l.size());
		}
		List<Region> outers = new ArrayList<>();
		List<List<Half>> holes = new ArrayList<>();
		for (Half h : halves) {
			if (h.traced) continue;
			List<Half> cycle = new ArrayList<>();
			for (Half c = h; !c.traced; c = c.next) {
				c.traced = true;
				cycle.add(c);
			}
			double a2 = Planar.area2(points(cycle));
			if (a2 > 1e-12) outers.add(new Region(cycle, a2));
			else holes.add(cycle);
		}
		for (List<Half> hole : holes) {
			Half longest = hole.get(0);
			for (Half h : hole) if (len(h) > len(longest)) longest = h;
			double l = len(longest), off = Math.min(1e-7, l * 1e-3);
			double x = (longest.a[0] + longest.b[0]) / 2 - (longest.b[1] - longest.a[1]) / l * off;
			double y = (longest.a[1] + longest.b[1]) / 2 + (longest.b[0] - longest.a[0]) / l * off;
			Region in = null;
			for (Region r : outers) {
				if ((in == null || r.area2 < in.area2) && Planar.inLoops(x, y, Collections.singletonList(points(r.outer)))) in = r;
			}
			if (in != null) in.holes.add(hole);
		}
		for (Region r : outers) r.inside = Planar.interiorPoint(r.loops2d());
		return outers;
	}

	private static double len(Half h) {
		return Math.hypot(h.b[0] - h.a[0], h.b[1] - h.a[1]);
	}

	/** A face of the region (with its edges' face lists updated); reversed if flip is asked. */
	private Face makeFace(Region r, Plane3d plane, int[] groups, boolean flip) {
		Face f = new Face(plane, groups);
		fill(f, r, flip);
		return f;
	}

	/** Sets the loops of the face from the region, the outer loop starting at its lowest-leftmost vertex. */
	private static void fill(Face f, Region r, boolean flip) {
		f.edgeLoops.clear();
		List<List<Half>> cycles = new ArrayList<>();
		cycles.add(r.outer);
		cycles.addAll(r.holes);
		for (int c = 0; c < cycles.size(); c++) {
			List<Half> cycle = cycles.get(c);
			List<EdgeUse> uses = new ArrayList<>();
			for (Half h : cycle) uses.add(new EdgeUse(h.edge, h.from == h.edge.v1) );
			if (flip) {
				Collections.reverse(uses);
				for (int i = 0; i < uses.size(); i++) uses.set(i, new EdgeUse(uses.get(i).edge, !uses.get(i).orient));
			}
			if (c == 0) {
				int start = 0;
				for (int i = 1; i < cycle.size(); i++) {
					double[] p = cycle.get(i).a, q = cycle.get(start).a;
					if (p[0] < q[0] - TOL || Math.abs(p[0] - q[0]) <= TOL && p[1] < q[1]) start = i;
				}
				if (flip) start = (cycle.size() - start) % cycle.size();
				Collections.rotate(uses, -start);
			}
			FaceLoop loop = new FaceLoop();
			loop.edges.addAll(uses);
			f.edgeLoops.add(loop);
		}
		for (FaceLoop loop : f.edgeLoops) {
			for (EdgeUse u : loop.edges) if (!u.edge.faces.contains(f)) u.edge.faces.add(f);
		}
	}

	/**
	 * Rebuilds the faces from the arrangement of their edges and the edges lying among them in their
	 * planes: each bounded region covered by some of the faces becomes a face with the union of their
	 * groups and the plane of the first of them.
	 */
	private void rebuild(Collection<Face> faces, Map<Face, List<Point3d[]>> snap) {
		List<List<Face>> groups = new ArrayList<>();
		for (Face f : faces) {
			if (!d_faces.contains(f)) continue;
			List<Face> g = null;
			for (List<Face> c : groups) if (coplanar(c.get(0).plane, f.plane)) g = c;
			if (g == null) groups.add(g = new ArrayList<>());
			g.add(f);
		}
		for (List<Face> g : groups) rebuildGroup(g, snap);
	}

	/** The loop points of the faces, taken before their edges change. */
	private static Map<Face, List<Point3d[]>> snapshot(Collection<Face> faces) {
		Map<Face, List<Point3d[]>> r = new IdentityHashMap<>();
		for (Face f : faces) {
			List<Point3d[]> loops = new ArrayList<>();
			for (Point3d[] l : f.getLoopPoints()) {
				Point3d[] c = new Point3d[l.length];
				for (int i = 0; i < c.length; i++) c[i] = new Point3d(l[i]);
				loops.add(c);
			}
			r.put(f, loops);
		}
		return r;
	}

	private void rebuildGroup(List<Face> group, Map<Face, List<Point3d[]>> snap) {
		Plane3d ref = group.get(0).plane;
		Planar pl = new Planar(ref);
		AABox box = new AABox();
		Set<Edge> edges = new LinkedHashSet<>();
		List<List<List<double[]>>> orig = new ArrayList<>();
		for (Face f : group) {
			box.add(f.getBounds());
			for (FaceLoop l : f.edgeLoops) for (EdgeUse u : l.edges) edges.add(u.edge);
			List<List<double[]>> loops = new ArrayList<>();
			for (Point3d[] l : snap.get(f)) {
				List<double[]> pts = new ArrayList<>();
				for (Point3d p : l) pts.add(pl.xy(p));
				loops.add(pts);
			}
			orig.add(loops);
		}
		for (Edge e : d_edges) {
			if (!edges.contains(e) && box.intersects(bounds(e), TOL) && inPlane(e, ref)) edges.add(e);
		}
		for (Edge e : edges) e.faces.removeAll(group);
		Set<Face> reused = Collections.newSetFromMap(new IdentityHashMap<>());
		List<Face> made = new ArrayList<>();
		List<int[]> origGroups = new ArrayList<>();
		for (Face f : group) origGroups.add(f.groups);
		for (Region r : regions(edges, pl)) {
			if (r.inside == null) continue;
			List<Face> cover = new ArrayList<>();
			int[] groups = new int[0];
			for (int i = 0; i < group.size(); i++) {
				if (Planar.inLoops(r.inside[0], r.inside[1], orig.get(i))) {
					cover.add(group.get(i));
					groups = Groups.union(groups, origGroups.get(i));
				}
			}
			if (cover.isEmpty()) continue;
			Face first = cover.get(0);
			boolean flip = first.plane.getNormal().dot(ref.getNormal()) < 0;
			Face f;
			if (reused.add(first)) {
				f = first;
				f.groups = cover.size() > 1 ? groups : f.groups;
				fill(f, r, flip);
			} else {
				f = new Face(new Plane3d(first.plane), groups);
				fill(f, r, flip);
			}
			made.add(f);
		}
		for (Face f : group) if (!reused.contains(f)) {
			d_faces.remove(f);
			for (Vertex v : d_verts) if (v.face == f) v.face = null;
		}
		d_faces.addAll(made);
	}
}
