// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): the state of a camera.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CameraRecord
{
	public final Point3d eye;
	public final Point3d center;
	public final Vector3d up;
	/** Zoom factor. */
	public final double zoom;
	/** Offset of the view centre on the screen, in normalised units. */
	public final Point2d offset;
	public final double near;
	public final double far;
	/** Perspective frustum, or null for an orthographic camera. */
	public final PerspectiveCamera.FrustumRecord frustum;

	public CameraRecord(Point3d eye, Point3d center, Vector3d up, double zoom, Point2d offset, double near, double far, PerspectiveCamera.FrustumRecord frustum)
	{
		this.eye = new Point3d(eye);
		this.center = new Point3d(center);
		this.up = new Vector3d(up);
		this.zoom = zoom;
		this.offset = new Point2d(offset);
		this.near = near;
		this.far = far;
		this.frustum = frustum;
	}
}
