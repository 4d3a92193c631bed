// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): set-up of the renderer's native types.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.io.nativexfer.Native;

public final class nb3dUtil
{
	private static boolean s_registered;

	private nb3dUtil()
	{
	}

	/** Makes the renderer's types known to the native manager (once). */
	public static synchronized void registerTypes()
	{
		if (s_registered)
			return;
		s_registered = true;
		Native.manager.registerTypes(Object3D.class, Camera.class, PerspectiveCamera.class, GeomDisplay.class, GenericActor.class, RasterObj.class);
	}
}
