// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): a camera with a perspective frustum. The plan view does not draw in perspective; the camera keeps what it is given.
package thunderheadeng.scene3d.nativebuffered;

public class PerspectiveCamera extends Camera
{
	/** Vertical field of view, in degrees. */
	public static class FrustumRecord
	{
		public final double fovy;

		public FrustumRecord(double fovy)
		{
			this.fovy = fovy;
		}
	}
}
