// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): the renderer's copies of images, one per image.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Map;
import java.util.WeakHashMap;

import thunderheadeng.image.IImage;

public final class NativeImageMgr
{
	private static final Map<IImage, NativeImage> s_images = new WeakHashMap<>();

	private NativeImageMgr()
	{
	}

	/** An image as the renderer holds it. */
	public static class NativeImage
	{
		private final IImage d_base;

		NativeImage(IImage base)
		{
			d_base = base;
		}

		public IImage getBaseImage()
		{
			return d_base;
		}
	}

	/** The renderer's image for this image (the same one while the image is in use). */
	public static synchronized NativeImage getImage(IImage img)
	{
		return s_images.computeIfAbsent(img, NativeImage::new);
	}
}
