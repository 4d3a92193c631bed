// Stand-in for Thunderhead Engineering's thunderheadeng.gui.colorscheme library (not available): a button that shows a colour swatch and lets the user pick a colour.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JColorChooser;

import thunderheadeng.gui.AModifiableBtn;

/**
 * Without a colour (null, e.g. several objects with different colours) it shows its text instead of
 * the swatch. Observers (java.util.Observer, called with a null Observable and this button) are told
 * when the user picks a colour.
 */
public class ColorButton extends AModifiableBtn {
	private final int d_size;
	private final List<Observer> d_observers = new CopyOnWriteArrayList<>();
	private Color d_color;
	private String d_text = "";

	/** @param scale the swatch is scale times 16 by 12 pixels */
	public ColorButton(int scale) {
		d_size = Math.max(1, scale);
		setIcon(new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				if (d_color == null)
					return;
				g.setColor(d_color);
				g.fillRect(x, y, getIconWidth(), getIconHeight());
				g.setColor(Color.DARK_GRAY);
				g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
			}

			@Override
			public int getIconWidth() {
				return d_color == null ? 0 : 16 * d_size;
			}

			@Override
			public int getIconHeight() {
				return 12 * d_size;
			}
		});
		addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, getToolTipText(), d_color == null ? Color.WHITE : d_color);
			if (c != null && !c.equals(d_color)) {
				setColor(c);
				setModified(true);
				for (Observer o : d_observers)
					o.update(null, this);
			}
		});
	}

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		d_color = color;
		super.setText(color == null ? d_text : "");
		repaint();
	}

	/** The text shown while there is no colour. */
	@Override
	public void setText(String text) {
		d_text = text == null ? "" : text;
		if (d_color == null)
			super.setText(d_text);
	}

	public void addObserver(Observer o) {
		d_observers.add(o);
	}
}
