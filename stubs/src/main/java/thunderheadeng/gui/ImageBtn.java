// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a button that shows an image (e.g. a texture) as a thumbnail.
package thunderheadeng.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import thunderheadeng.image.IImage;

public class ImageBtn extends JButton implements Modifiable {
	private static final int THUMB = 48;
	private IImage d_image;
	private boolean d_modified;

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

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified)
			guiPanel.fireModified(this);
	}
}
