// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): a camera. The plan view looks straight down on the camera's centre; the camera keeps the record it was last given, and the height of the view that it shows.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;

public class Camera extends ANativelyMirrored
{
	private CameraRecord d_record = new CameraRecord(new Point3d(0, 0, 100), new Point3d(), new Vector3d(0, 1, 0), 1.0, new Point2d(), 0.1, 10000.0, null);

	/** Height of the world region shown, in world units. */
	private double d_viewHeight = 50.0;

	/** A record with a frustum shows, at the distance of its centre, the height that its field of view spans. */
	public void apply(CameraRecord rec)
	{
		d_record = rec;
		if (rec.frustum != null)
			d_viewHeight = 2 * rec.eye.distance(rec.center) * Math.tan(Math.toRadians(rec.frustum.fovy) / 2);
		markNativeDirty();
		SceneView.repaintAll();
	}

	public CameraRecord getRecord()
	{
		return d_record;
	}

	public double getViewHeight()
	{
		return d_viewHeight;
	}

	/** Looks down on the given centre, showing the given world height. */
	public void setPlanView(double centerX, double centerY, double viewHeight)
	{
		CameraRecord r = d_record;
		Point3d c = new Point3d(centerX, centerY, r.center.z);
		Point3d eye = new Point3d(centerX, centerY, r.eye.z);
		d_viewHeight = viewHeight;
		apply(new CameraRecord(eye, c, new Vector3d(0, 1, 0), r.zoom, r.offset, r.near, r.far, null));
	}

	@Override
	public void writeNativeData(INativeStream out)
	{
		CameraRecord r = d_record;
		out.writeFloats(new float[] {(float) r.eye.x, (float) r.eye.y, (float) r.eye.z});
		out.writeFloats(new float[] {(float) r.center.x, (float) r.center.y, (float) r.center.z});
		out.writeFloats(new float[] {(float) r.up.x, (float) r.up.y, (float) r.up.z});
		out.writeFloat((float) d_viewHeight);
	}
}
