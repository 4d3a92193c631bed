// Stand-in for Thunderhead Engineering's thunderheadeng.image library (not available): reads image files, keeping each read image while it is in use.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ImageManager
{
	private static final Map<String, SoftReference<Image>> s_cache = new HashMap<>();

	private ImageManager()
	{
	}

	/**
	 * The image of the file (read once while it stays in use), or null if the file holds no image that can be read.
	 *
	 * @throws IOException if the file cannot be read
	 */
	public static synchronized IImage getImage(String path) throws IOException
	{
		String key = new File(path).getAbsolutePath();
		SoftReference<Image> ref = s_cache.get(key);
		Image img = ref != null ? ref.get() : null;
		if (img == null) {
			BufferedImage bi = ImageIO.read(new File(key));
			if (bi == null)
				return null;
			img = new Image(key, bi);
			s_cache.put(key, new SoftReference<>(img));
		}
		return img;
	}
}
