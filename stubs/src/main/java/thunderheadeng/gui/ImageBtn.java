// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a button that shows an image (e.g. a texture) as a thumbnail.
package thunderheadeng.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import thunderheadeng.image.IImage;

public class ImageBtn extends AModifiableBtn {
	private static final int THUMB = 48;
	private IImage d_image;

	public ImageBtn(IImage image) {
		setImage(image);
	}

	public IImage getImage() {
		return d_image;
	}

	public void setImage(IImage image) {
		d_image = image;
		BufferedImage img = image == null ? null : image.getBufferedImage();
		if (img == null) {
			setIcon(null);
			setText("...");
		} else {
			int w = Math.max(1, img.getWidth() * THUMB / Math.max(1, img.getHeight()));
			setIcon(new ImageIcon(img.getScaledInstance(Math.min(w, 4 * THUMB), THUMB, Image.SCALE_SMOOTH)));
			setText(null);
			setToolTipText(image.getFilename());
		}
	}
}
