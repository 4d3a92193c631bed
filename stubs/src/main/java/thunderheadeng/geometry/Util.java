// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): general geometry helpers.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Parameter clamping, unit conversions and the matrices of planes, translations and rotations. */
public final class Util {
	private Util() {
	}

	public static double clampT(double t, double min, double max) {
		return t < min ? min : t > max ? max : t;
	}

	/** The parameter clamped to [min, max] if it lies within tol of that range, otherwise NaN. */
	public static double clampTIfValid(double t, double min, double max, double tol) {
		if (Double.isNaN(t) || t < min - tol || t > max + tol) return Double.NaN;
		return clampT(t, min, max);
	}

	/** Clamps all parameters in place if every one lies within tol of [min, max]; returns false otherwise. */
	public static boolean clampTIfValid(double[] ts, double min, double max, double tol) {
		for (double t : ts) {
			if (Double.isNaN(clampTIfValid(t, min, max, tol))) return false;
		}
		for (int i = 0; i < ts.length; i++) ts[i] = clampT(ts[i], min, max);
		return true;
	}

	/** True if min - tol <= v <= max + tol. */
	public static boolean checkRange(double min, double max, double v, double tol) {
		return v >= min - tol && v <= max + tol;
	}

	/** The values sorted in increasing order (in place). */
	public static double[] rectify(double[] v) {
		java.util.Arrays.sort(v);
		return v;
	}

	public static double feetToMeters(double feet) {
		return feet * 0.3048;
	}

	public static double inchesToMeters(double inches) {
		return inches * 0.0254;
	}

	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	/** Rotation of the angle (radians, right-hand rule) about the axis (x, y, z) through the origin. */
	public static Matrix4d rotMat(double x, double y, double z, double angle) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		if (x != 0 || y != 0 || z != 0) m.set(new AxisAngle4d(x, y, z, angle));
		return m;
	}

	/**
	 * Transform from the world into the frame of the plane: local x and y lie in the plane and local z
	 * along its normal; the local origin is the point of the plane nearest the world origin. For a plane
	 * facing +z the local x and y are the world x and y.
	 */
	public static Matrix4d getWorldToLocalXform(Plane3d plane) {
		Vector3d n = plane.getNormal();
		Vector3d u = Util3D.cross(new Vector3d(0, 1, 0), n);
		if (u.lengthSquared() < 1e-12) u = Util3D.cross(n, new Vector3d(1, 0, 0));
		u.normalize();
		Vector3d v = Util3D.cross(n, u);
		Point3d o = plane.getPoint();
		return new Matrix4d(u.x, u.y, u.z, -u.dot(new Vector3d(o)), v.x, v.y, v.z, -v.dot(new Vector3d(o)), n.x, n.y,
				n.z, -n.dot(new Vector3d(o)), 0, 0, 0, 1);
	}

	/** Inverse of {@link #getWorldToLocalXform(Plane3d)}. */
	public static Matrix4d getLocalToWorldXform(Plane3d plane) {
		Matrix4d m = getWorldToLocalXform(plane);
		m.invert();
		return m;
	}
}
