// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): Swing helpers: icons and cursors from resources, button groups, error messages, listener stripping, material swatches.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RGBImageFilter;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;

public class guiUtil {
	/** The filter that greys out disabled images. */
	public static final RGBImageFilter DISABLED_FILTER = new GrayFilter(true, 50);

	/** Loads an icon of this library (thunderheadeng/gui/graphics/name). */
	public static ImageIcon loadTeciIcon(String name) {
		return loadIcon("thunderheadeng/gui/graphics/" + name, -1);
	}

	/**
	 * Loads an icon from a class path resource; a missing resource gives a blank 16x16 icon. An icon
	 * smaller than minIconSize (if positive) is centred in a square of that size.
	 */
	public static ImageIcon loadIcon(String path, int minIconSize) {
		URL url = guiUtil.class.getClassLoader().getResource(path);
		ImageIcon icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		int w = icon.getIconWidth(), h = icon.getIconHeight();
		if (minIconSize > 0 && (w < minIconSize || h < minIconSize)) {
			int s = Math.max(minIconSize, Math.max(w, h));
			BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
			Graphics g = img.getGraphics();
			icon.paintIcon(null, g, (s - w) / 2, (s - h) / 2);
			g.dispose();
			icon = new ImageIcon(img);
		}
		return icon;
	}

	/** Makes a cursor from an image resource; a missing resource gives the crosshair cursor. */
	public static Cursor createCursor(String name, String path, int hotspotX, int hotspotY) {
		URL url = guiUtil.class.getClassLoader().getResource(path);
		if (url == null)
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image img = new ImageIcon(url).getImage();
		return tk.createCustomCursor(img, new Point(hotspotX, hotspotY), name);
	}

	/** Puts the buttons in a new group. */
	public static ButtonGroup group(AbstractButton... buttons) {
		return new guiButtonGroup(buttons);
	}

	/** Shows an error message with the details of the exception over the active frame. */
	public static void showError(Application app, String title, String msg, Throwable t) {
		showError(app == null ? null : app.getActiveFrame(), title, msg, t);
	}

	/** Shows an error message with the details of the exception. */
	public static void showError(Component parent, String title, String msg, Throwable t) {
		t.printStackTrace();
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		JTextArea details = new JTextArea(sw.toString(), 10, 60);
		details.setEditable(false);
		Object[] content = { msg + "\n" + t.getLocalizedMessage(), new JScrollPane(details) };
		Runnable show = () -> JOptionPane.showMessageDialog(parent, content, title, JOptionPane.ERROR_MESSAGE);
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}

	/** Escapes the characters that HTML gives a meaning (&amp;, &lt;, &gt;, quotes). */
	public static String escapeHTML(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Takes the "value" listeners off the component until restore() is called. */
	public static IListenerStripper stripListeners(Component comp) {
		PropertyChangeListener[] ls = comp.getPropertyChangeListeners("value");
		for (PropertyChangeListener l : ls)
			comp.removePropertyChangeListener("value", l);
		return () -> {
			for (PropertyChangeListener l : ls)
				comp.addPropertyChangeListener("value", l);
		};
	}

	/** Shows the material on the button as a swatch of the given size. */
	public static void initButton(AbstractButton button, IMaterial mat, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		paintComponent(button, g, mat, new Rectangle(0, 0, width, height));
		g.dispose();
		button.setIcon(new ImageIcon(img));
	}

	/** Paints the material's colour over the clip area of the component's graphics. */
	public static void paintComponent(Component comp, Graphics g, IMaterial mat) {
		Rectangle r = g.getClipBounds();
		if (r == null) {
			Dimension d = comp.getSize();
			r = new Rectangle(0, 0, d.width, d.height);
		}
		paintComponent(comp, g, mat, r);
	}

	private static void paintComponent(Component comp, Graphics g, IMaterial mat, Rectangle r) {
		if (mat == null)
			return;
		Color c = mat instanceof IMatAttrs ? ((IMatAttrs) mat).getColor() : Color.LIGHT_GRAY;
		g.setColor(c);
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}
}
