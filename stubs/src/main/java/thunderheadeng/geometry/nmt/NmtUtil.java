// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): model helpers.
package thunderheadeng.geometry.nmt;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Helpers for models. */
public final class NmtUtil {
	private NmtUtil() {
	}

	/** Accepts points inside a face or on its boundary. */
	public static Predicate<Model.FaceClassify> acceptPointsOnFace() {
		return c -> c == Model.FaceClassify.INSIDE || c == Model.FaceClassify.ON_EDGE;
	}

	/** True if the two group sets hold the same ids. */
	public static boolean equal(int[] a, int[] b) {
		return Groups.sameSet(a, b);
	}

	/**
	 * True if the face lies inside the solid: the points just off both of its sides, at a point inside the
	 * face, are inside the solid.
	 *
	 * @param solid the solid
	 * @param faceModel the model the face's interior point is looked for in
	 * @param face the face
	 */
	public static boolean faceInSolid(Model solid, Model faceModel, Face face) {
		Point3d p = faceModel.findPointInFace(face);
		if (p == null) return false;
		Vector3d n = face.plane.getNormal();
		n.scale(1e-4);
		Point3d a = new Point3d(p), b = new Point3d(p);
		a.add(n);
		b.sub(n);
		return solid.contains(a) && solid.contains(b);
	}
}
