// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a button whose text is HTML, wrapped to its preferred width.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JButton;

public class HTMLBtn extends JButton {
	private String d_body = "";
	private boolean d_wrap = true;
	private int d_prefWidth = -1;

	public HTMLBtn(String text) {
		setText(text);
	}

	@Override
	public void setText(String text) {
		String body = text == null ? "" : text.trim();
		if (body.regionMatches(true, 0, "<html>", 0, 6))
			body = body.substring(6);
		if (body.regionMatches(true, Math.max(0, body.length() - 7), "</html>", 0, 7))
			body = body.substring(0, body.length() - 7);
		d_body = body;
		update();
	}

	private void update() {
		String html;
		if (!d_wrap)
			html = "<html><nobr>" + d_body + "</nobr></html>";
		else if (d_prefWidth > 0)
			html = "<html><div style=\"width:" + Math.max(10, d_prefWidth - 30) + "px\">" + d_body + "</div></html>";
		else
			html = "<html>" + d_body + "</html>";
		super.setText(html);
	}

	/** Whether long text is broken into several lines. */
	public void setWrapEnabled(boolean wrap) {
		d_wrap = wrap;
		update();
	}

	/** Fixes the preferred width; the text is wrapped to it. */
	public void setPreferredWidth(int width) {
		d_prefWidth = width;
		update();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d_prefWidth > 0)
			d.width = d_prefWidth;
		return d;
	}
}
