// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.transform library (not available): scale transform.
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/** Scaling about the origin. */
public class ScaleXform extends Xform {
	private static final long serialVersionUID = 1L;

	public ScaleXform(double sx, double sy, double sz) {
		super(new Matrix4d(sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1));
	}
}
