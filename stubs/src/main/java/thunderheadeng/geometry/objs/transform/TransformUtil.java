// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.transform library (not available): transform helpers.
package thunderheadeng.geometry.objs.transform;

import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Makes and inspects transforms. */
public final class TransformUtil {
	/** The identity. */
	public static final TransformInfo IDENTITY_INFO = translate(0, 0, 0).getInfo();

	/** Accepts the parts that scale. */
	public static final Predicate<Xform> SCALING_FILTER = Xform::isScaling;

	private TransformUtil() {
	}

	public static Xform translate(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return new Xform(m);
	}

	public static Xform scale(double sx, double sy, double sz) {
		return new ScaleXform(sx, sy, sz);
	}

	/** Rotation of the angle (radians) about the axis through the given center. */
	public static Xform rotate(double cx, double cy, double cz, Vector3d axis, double angle) {
		Matrix4d r = new Matrix4d();
		r.set(new AxisAngle4d(axis, angle));
		return translate(cx, cy, cz).concatenate(new Xform(r)).concatenate(translate(-cx, -cy, -cz));
	}

	/** The last part of the transform (searching back to the first) that the filter accepts, or null. */
	public static Xform findTransformLastToFirst(Xform xform, Predicate<? super Xform> filter) {
		List<Xform> parts = xform.getParts();
		for (int i = parts.size() - 1; i >= 0; i--) {
			if (filter.test(parts.get(i))) return parts.get(i);
		}
		return null;
	}
}
