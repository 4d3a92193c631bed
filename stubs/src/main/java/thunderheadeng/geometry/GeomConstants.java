// Stand-in for Thunderhead Engineering's thunderheadeng.geometry library (not available): shared constants.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Common points and directions. Callers must not modify them. */
public final class GeomConstants {
	public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);

	private GeomConstants() {
	}
}
