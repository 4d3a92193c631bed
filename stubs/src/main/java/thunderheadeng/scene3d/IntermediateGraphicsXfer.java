// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d library (not available): keeps the images made for
// display while a dialog is open (e.g. scaled previews), by key, until released.
package thunderheadeng.scene3d;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class IntermediateGraphicsXfer<K>
{
	private final Map<K, BufferedImage> d_images = new HashMap<>();

	/** The image scaled to fit in maxW x maxH, made once per key until released. */
	public synchronized BufferedImage getScaled(K key, BufferedImage src, int maxW, int maxH)
	{
		BufferedImage img = d_images.get(key);
		if (img == null) {
			double s = Math.min(maxW / (double) src.getWidth(), maxH / (double) src.getHeight());
			int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
			img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			d_images.put(key, img);
		}
		return img;
	}

	/** Frees every image kept. */
	public synchronized void release()
	{
		for (BufferedImage img : d_images.values())
			img.flush();
		d_images.clear();
	}
}
