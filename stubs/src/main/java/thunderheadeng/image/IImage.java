// Stand-in for Thunderhead Engineering's thunderheadeng.image library (not available): an image read from a file.
package thunderheadeng.image;

import java.awt.image.BufferedImage;

public interface IImage
{
	/** The file the image was read from. */
	String getFilename();

	int getWidth();

	int getHeight();

	BufferedImage getBufferedImage();
}
