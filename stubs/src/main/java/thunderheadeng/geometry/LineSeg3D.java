// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): 3D line segment.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Segment from p1 (t = 0) to p2 (t = 1). Equal when both end points are equal. */
public class LineSeg3D implements IParametric3D, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	public Point3d get(double t) {
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public Vector3d getTangent(double t) {
		return Util3D.vector(p1, p2);
	}

	@Override
	public boolean isLinear() {
		return true;
	}

	@Override
	public double length() {
		return p1.distance(p2);
	}

	public double lengthSq() {
		return p1.distanceSquared(p2);
	}

	@Override
	public LineSeg3D reverse() {
		return new LineSeg3D(p2, p1);
	}

	/** The segment transformed by the matrix. */
	public LineSeg3D transform(Matrix4d m) {
		return new LineSeg3D(Util3D.xform(m, p1), Util3D.xform(m, p2));
	}

	@Override
	public Object clone() {
		return new LineSeg3D(p1, p2);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LineSeg3D && ((LineSeg3D) o).p1.equals(p1) && ((LineSeg3D) o).p2.equals(p2);
	}

	@Override
	public int hashCode() {
		return p1.hashCode() * 31 + p2.hashCode();
	}

	@Override
	public String toString() {
		return "LineSeg3D[" + p1 + " - " + p2 + "]";
	}
}
