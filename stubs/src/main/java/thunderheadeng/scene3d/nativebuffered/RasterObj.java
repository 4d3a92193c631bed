// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): an image placed in a scene.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/** The transform maps image pixels (x right, y down, origin at the top left corner) to world coordinates; the colour's alpha is the opacity. */
public class RasterObj extends Object3D
{
	private NativeImageMgr.NativeImage d_image;
	private Color d_color = Color.WHITE;

	public RasterObj()
	{
		nativeConstructed(RasterObj.class);
	}

	public void setImage(NativeImageMgr.NativeImage image)
	{
		d_image = image;
		changed();
	}

	public NativeImageMgr.NativeImage getImage()
	{
		return d_image;
	}

	public void setColor(Color c)
	{
		d_color = c != null ? c : Color.WHITE;
		changed();
	}

	@Override
	public AABox getBounds()
	{
		if (d_image == null)
			return null;
		Matrix4d m = getTransform();
		int w = d_image.getBaseImage().getWidth(), h = d_image.getBaseImage().getHeight();
		AABox box = new AABox();
		for (int i = 0; i < 4; i++) {
			Point3d p = new Point3d(i % 2 == 0 ? 0 : w, i < 2 ? 0 : h, 0);
			m.transform(p);
			box.add(p);
		}
		return box;
	}

	@Override
	protected void paintPlan(Graphics2D g, SceneView view)
	{
		AABox b = getBounds();
		if (b == null || !GeomDisplay.inClip(view.getPaintClip(), b.getCenter()))
			return;
		BufferedImage bi = d_image.getBaseImage().getBufferedImage();
		Matrix4d m = getTransform();
		Point2D o = view.project(m.m03, m.m13, m.m23);
		Point2D ex = view.project(m.m03 + m.m00, m.m13 + m.m10, m.m23 + m.m20);
		Point2D ey = view.project(m.m03 + m.m01, m.m13 + m.m11, m.m23 + m.m21);
		AffineTransform at = new AffineTransform(ex.getX() - o.getX(), ex.getY() - o.getY(), ey.getX() - o.getX(), ey.getY() - o.getY(), o.getX(), o.getY());
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, d_color.getAlpha() / 255f));
			g2.drawImage(bi, at, null);
		}
		finally {
			g2.dispose();
		}
	}
}
