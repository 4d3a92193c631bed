// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a check box that can also show a mixed (indeterminate) state.
package thunderheadeng.gui;

import java.awt.Graphics;

public class guiMultiStateCheckBox extends guiCheckBox {
	private boolean d_indeterminate;

	public guiMultiStateCheckBox(String text, boolean selected) {
		super(text, selected);
		addItemListener(e -> d_indeterminate = false);
	}

	/** Shows the box as neither checked nor unchecked (several objects with differing values). */
	public void setIndeterminate(boolean indeterminate) {
		d_indeterminate = indeterminate;
		repaint();
	}

	public boolean isIndeterminate() {
		return d_indeterminate;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (d_indeterminate && !isSelected()) {
			int h = getHeight(), x = getInsets().left + 4;
			g.setColor(getForeground());
			g.fillRect(x, h / 2 - 1, 6, 2);
		}
	}
}
