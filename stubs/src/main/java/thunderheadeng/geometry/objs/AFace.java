// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): base of faces.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

/** Base of the faces: picking works on the face's triangles, and on the edges and corners of a planar face. */
public abstract class AFace extends APrimitive implements IFace {
	private static final long serialVersionUID = 1L;

	@Override
	protected int primKind() {
		return FACES;
	}

	@Override
	public void pickPoints(IIsectCollector dst, IIsectFilter filter, Object srcObj, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> test) {
		Picks.pickFace(this, 0, dst, filter, srcObj, start, end);
		if (this instanceof IPlanarFace) {
			java.util.List<LineSeg> edges = new java.util.ArrayList<>();
			((IPlanarFace) this).getBoundary(edges);
			for (LineSeg s : edges)
				Picks.pickSegments(new Point3d[] { s.p1, s.p2 }, new int[] { 0, 1 }, dst, filter, srcObj, start, dir, test,
						GeomType.FACE_EDGE, GeomType.FACE_VERTEX);
		}
	}

	@Override
	public void pickBox(Object srcObj, IIsectFilter filter, ConvexHull hull, IBoxCollector dst) throws CancelledException {
		if (!filter.acceptGeomType(srcObj, GeomType.FACE) || !Picks.faceInHull(this, hull)) return;
		dst.addFace(srcObj, 0, () -> {
			Mesh m = triangulate(0.0);
			if (m.indices.length < 3) return null;
			Point3d a = m.vertices[m.indices[0]], b = m.vertices[m.indices[1]], c = m.vertices[m.indices[2]];
			Point3d p = new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
			return new Pair<>(p, Util3D.normalize(Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c))));
		});
	}
}
