// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a "none" icon: a circle crossed by a slash.
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class NoIcon implements Icon {
	private final Color d_color;
	private final int d_width, d_height;

	public NoIcon(Color color, int width, int height) {
		d_color = color;
		d_width = width;
		d_height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int d = Math.min(d_width, d_height) - 4;
		int cx = x + (d_width - d) / 2, cy = y + (d_height - d) / 2;
		g2.setColor(d_color);
		g2.setStroke(new BasicStroke(Math.max(2f, d / 10f)));
		g2.drawOval(cx, cy, d, d);
		double off = d * (1 - Math.sqrt(0.5)) / 2;
		g2.drawLine((int) (cx + off), (int) (cy + off), (int) (cx + d - off), (int) (cy + d - off));
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return d_width;
	}

	@Override
	public int getIconHeight() {
		return d_height;
	}
}
