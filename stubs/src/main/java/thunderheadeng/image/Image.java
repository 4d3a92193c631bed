// Stand-in for Thunderhead Engineering's thunderheadeng.image library (not available): an image read from a file.
package thunderheadeng.image;

import java.awt.image.BufferedImage;

public class Image implements IImage
{
	private final String d_filename;
	private final BufferedImage d_image;

	public Image(String filename, BufferedImage image)
	{
		d_filename = filename;
		d_image = image;
	}

	@Override
	public String getFilename()
	{
		return d_filename;
	}

	@Override
	public int getWidth()
	{
		return d_image.getWidth();
	}

	@Override
	public int getHeight()
	{
		return d_image.getHeight();
	}

	@Override
	public BufferedImage getBufferedImage()
	{
		return d_image;
	}

	@Override
	public String toString()
	{
		return d_filename;
	}
}
