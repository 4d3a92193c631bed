// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): adds a component to a GridBagLayout container with all its constraints.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

public class GridBagUtil {
	public static void add(Container cont, Component comp, int x, int y, int width, int height, int top, int left, int bottom,
			int right, int fill, double weightx, double weighty) {
		add(cont, comp, x, y, width, height, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.CENTER);
	}

	public static void add(Container cont, Component comp, int x, int y, int width, int height, int top, int left, int bottom,
			int right, int fill, double weightx, double weighty, int anchor) {
		cont.add(comp, new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill, new Insets(top, left, bottom,
				right), 0, 0));
	}

	/** Adds glue below and right of everything in the container, so that it takes the spare space. */
	public static void addGlue(Container cont) {
		int maxX = 0, maxY = 0;
		if (cont.getLayout() instanceof GridBagLayout) {
			GridBagLayout layout = (GridBagLayout) cont.getLayout();
			for (Component c : cont.getComponents()) {
				GridBagConstraints g = layout.getConstraints(c);
				maxX = Math.max(maxX, g.gridx + Math.max(1, g.gridwidth));
				maxY = Math.max(maxY, g.gridy + Math.max(1, g.gridheight));
			}
		}
		add(cont, Box.createGlue(), maxX, maxY, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
	}
}
