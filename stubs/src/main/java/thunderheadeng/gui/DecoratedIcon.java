// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): an icon with a small decoration icon drawn over one corner.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class DecoratedIcon implements Icon {
	private final Icon d_base, d_decoration;
	private final int d_corner;

	/** @param corner 0 top left, 1 top right, 2 bottom left, 3 bottom right */
	public DecoratedIcon(Icon base, Icon decoration, int corner) {
		d_base = base;
		d_decoration = decoration;
		d_corner = corner;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		d_base.paintIcon(c, g, x, y);
		int dx = (d_corner & 1) != 0 ? getIconWidth() - d_decoration.getIconWidth() : 0;
		int dy = (d_corner & 2) != 0 ? getIconHeight() - d_decoration.getIconHeight() : 0;
		d_decoration.paintIcon(c, g, x + dx, y + dy);
	}

	@Override
	public int getIconWidth() {
		return Math.max(d_base.getIconWidth(), d_decoration.getIconWidth());
	}

	@Override
	public int getIconHeight() {
		return Math.max(d_base.getIconHeight(), d_decoration.getIconHeight());
	}
}
