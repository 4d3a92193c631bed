// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): draws text labels in a scene.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.vecmath.Point3d;

/** Label settings, and the drawing of a label at a world point. */
public class TextRenderer
{
	private int d_fontSize = 12;
	private Color d_fontColor = Color.WHITE;
	private boolean d_leader;
	private int d_mode;
	private int d_renderType;
	private int[] d_padding = {0, 0, 0, 0};

	public void setFontSize(int size)
	{
		d_fontSize = size;
	}

	public void setFontColor(Color c)
	{
		d_fontColor = c;
	}

	/** Whether a line leads from the labelled point to the label. */
	public void setLeaderEnabled(boolean enabled)
	{
		d_leader = enabled;
	}

	public void setMode(int mode)
	{
		d_mode = mode;
	}

	public void setRenderType(int type)
	{
		d_renderType = type;
	}

	/** Space around the text: top, right, bottom, left, in pixels. */
	public void setPadding(int[] padding)
	{
		d_padding = padding.clone();
	}

	/** Draws the text beside the world point (above and to the right of it when a leader is drawn). */
	public void drawLabel(Graphics2D g, SceneView view, Point3d at, String text)
	{
		Point2D p = view.project(at.x, at.y, at.z);
		g.setFont(g.getFont().deriveFont(Font.PLAIN, (float) d_fontSize));
		FontMetrics fm = g.getFontMetrics();
		double x = p.getX() + d_padding[3];
		double y = p.getY() - d_padding[2];
		if (d_leader) {
			x += d_fontSize;
			y -= d_fontSize;
			g.setColor(d_fontColor);
			g.draw(new Line2D.Double(p.getX(), p.getY(), x - d_padding[3], y + d_padding[2]));
		}
		g.setColor(d_fontColor);
		g.drawString(text, (float) x, (float) (y - fm.getDescent()));
	}
}
