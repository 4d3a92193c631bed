// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.node library (not available): geometry node helpers.
package thunderheadeng.geometry.objs.node;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** Makes geometry nodes. */
public final class GeomNodeUtil {
	private GeomNodeUtil() {
	}

	/** The geometry as a node (a node is returned as it is). */
	public static IGeomNode newNode(IGeom geom) {
		return geom instanceof IGeomNode ? (IGeomNode) geom : new Node(geom, new LinkedHashMap<>());
	}

	/** The geometry (a node's local geometry) as a new node; nothing reads per-primitive elements back, so they are not kept. */
	public static IGeomNode newNode(IGeom geom, IElemSource elements) {
		if (geom instanceof IGeomNode) geom = ((IGeomNode) geom).getLocalGeom();
		return new Node(geom, new LinkedHashMap<>());
	}

	/** A node: a geometry (in world coordinates) with its named element sets. */
	private static final class Node implements IGeomNode {
		private static final long serialVersionUID = 1L;

		private final IGeom d_geom;
		private final Map<String, IElemSource> d_sets;

		Node(IGeom geom, Map<String, IElemSource> sets) {
			d_geom = geom;
			d_sets = sets;
		}

		private Node with(IGeom geom) {
			return geom == d_geom ? this : new Node(geom, d_sets);
		}

		public IGeomNode flatten() { return this; }
		public IGeom getLocalGeom() { return d_geom; }

		public IGeomNode applyUVElements(String name, BiFunction<Integer, Object, Object> fn) {
			IElemSource old = d_sets.get(name);
			int n = d_geom.getNumPrims(FACES | CURVES | POINTS);
			Object[] elems = new Object[n];
			for (int i = 0; i < n; i++) elems[i] = fn.apply(i, old == null ? null : old.getPrimSource(i));
			Map<String, IElemSource> sets = new LinkedHashMap<>(d_sets);
			sets.put(name, i -> i >= 0 && i < elems.length ? elems[i] : null);
			return new Node(d_geom, sets);
		}

		public IGeomNode prune() {
			Map<String, IElemSource> sets = new LinkedHashMap<>();
			int n = d_geom.getNumPrims(FACES | CURVES | POINTS);
			for (Map.Entry<String, IElemSource> e : d_sets.entrySet()) {
				for (int i = 0; i < n; i++) {
					if (e.getValue().getPrimSource(i) != null) {
						sets.put(e.getKey(), e.getValue());
						break;
					}
				}
			}
			return sets.size() == d_sets.size() ? this : new Node(d_geom, sets);
		}

		public IGeomNode transform(TransformInfo xform) { return with(d_geom.transform(xform, 0)); }
		public IGeomNode transform(TransformInfo xform, int options) { return with(d_geom.transform(xform, options)); }
		public IGeomNode optimize(IPointOptimizer opt) { return with(d_geom.optimize(opt)); }
		public AABox getBoundingBox(AABox dst) { return d_geom.getBoundingBox(dst); }
		public IDOF getDOF() { return d_geom.getDOF(); }
		public IDOF getRetainingDOF() { return d_geom.getRetainingDOF(); }
		public boolean isAxisAlignedBlock(TransformInfo xform) { return d_geom.isAxisAlignedBlock(xform); }
		public boolean isShell() { return d_geom.isShell(); }
		public int getNumPrims(int mask) { return d_geom.getNumPrims(mask); }
		public boolean canExplode() { return true; }

		public Collection<IGeom> explode(Collection<IGeom> dst) {
			dst.add(d_geom);
			return dst;
		}

		public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end,
				Vector3d dir, ITest<AABox> test) {
			d_geom.pickPoints(dst, filter, srcObj, start, end, dir, test);
		}

		public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
			d_geom.pickBox(srcObj, filter, hull, dst);
		}

		public void find(ITest<AABox> test, IResult<? super IPrimitive> result) { d_geom.find(test, result); }
		public void getAll(IResult<? super IPrimitive> result) { d_geom.getAll(result); }
	}
}
