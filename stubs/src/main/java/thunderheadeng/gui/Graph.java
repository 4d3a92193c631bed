// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a 2D line plot with axes, titles, a legend and point annotations.
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntToDoubleFunction;

import javax.swing.JPanel;

import thunderheadeng.util.Global;

/**
 * Draws its series as lines in a plot area with labelled axes. The ranges are fixed by setRangeX/Y
 * or, with auto range on, taken from the bounds of the series.
 */
public class Graph extends JPanel {
	/** A text shown at a point of the plot. */
	public static class Annotation {
		public final String text;
		public final Point2D point;
		public final Color color;

		public Annotation(String text, Point2D point, Color color) {
			this.text = text;
			this.point = point;
			this.color = color;
		}
	}

	/** The result of {@link Graph#pickPoint}: the series and the index of the picked point. */
	public static class PickPointVal {
		public ISeries series;
		public int i;
	}

	private static final int MARKER_LIMIT = 60;

	private final List<ISeries> d_series = new CopyOnWriteArrayList<>();
	private final List<Annotation> d_annotations = new CopyOnWriteArrayList<>();
	private String d_title = "", d_xTitle = "", d_yTitle = "";
	private boolean d_legend, d_autoX = true, d_autoY = true;
	private double d_xMin = 0, d_xMax = 1, d_yMin = 0, d_yMax = 1;
	private Rectangle d_plot = new Rectangle();
	private double[] d_rx = { 0, 1 }, d_ry = { 0, 1 };

	public Graph() {
		setBackground(Color.WHITE);
		setOpaque(true);
		setPreferredSize(new java.awt.Dimension(500, 350));
	}

	public void addSeries(ISeries series) {
		if (!d_series.contains(series))
			d_series.add(series);
		repaint();
	}

	public void removeSeries(ISeries series) {
		d_series.remove(series);
		repaint();
	}

	/** Removes all series and annotations. */
	public void reset() {
		d_series.clear();
		d_annotations.clear();
		repaint();
	}

	public void setTitle(String title) {
		d_title = title == null ? "" : title;
		repaint();
	}

	public void setXTitle(String title) {
		d_xTitle = title == null ? "" : title;
		repaint();
	}

	public void setYTitle(String title) {
		d_yTitle = title == null ? "" : title;
		repaint();
	}

	public void setLegendVisible(boolean visible) {
		d_legend = visible;
		repaint();
	}

	public void setAutoRangeX(boolean auto) {
		d_autoX = auto;
		repaint();
	}

	public void setAutoRangeY(boolean auto) {
		d_autoY = auto;
		repaint();
	}

	public void setRangeX(double min, double max) {
		d_xMin = min;
		d_xMax = max;
		repaint();
	}

	public void setRangeY(double min, double max) {
		d_yMin = min;
		d_yMax = max;
		repaint();
	}

	/** @return true if it was added */
	public boolean addAnnotation(Annotation a) {
		return d_annotations.add(a);
	}

	/** @return true if it was shown */
	public boolean removeAnnotation(Annotation a) {
		return d_annotations.remove(a);
	}

	/**
	 * Finds the point of a series nearest to the screen position, within maxDist pixels.
	 *
	 * @return true if one was found (then written to result)
	 */
	public boolean pickPoint(int sx, int sy, int maxDist, PickPointVal result) {
		double best = (double) maxDist * maxDist;
		boolean found = false;
		for (ISeries s : d_series) {
			IntToDoubleFunction fx = s.getX(), fy = s.getY();
			for (int i : s.getIndexes()) {
				double x = fx.applyAsDouble(i), y = fy.applyAsDouble(i);
				if (!Double.isFinite(x) || !Double.isFinite(y))
					continue;
				double dx = toScreenX(x) - sx, dy = toScreenY(y) - sy;
				double d = dx * dx + dy * dy;
				if (d <= best && d_plot.contains(toScreenX(x), toScreenY(y))) {
					best = d;
					result.series = s;
					result.i = i;
					found = true;
				}
			}
		}
		return found;
	}

	private double toScreenX(double x) {
		return d_plot.x + (x - d_rx[0]) / (d_rx[1] - d_rx[0]) * d_plot.width;
	}

	private double toScreenY(double y) {
		return d_plot.y + d_plot.height - (y - d_ry[0]) / (d_ry[1] - d_ry[0]) * d_plot.height;
	}

	private double[] range(boolean auto, double min, double max, boolean xAxis) {
		if (auto && !d_series.isEmpty()) {
			min = Double.POSITIVE_INFINITY;
			max = Double.NEGATIVE_INFINITY;
			for (ISeries s : d_series) {
				min = Math.min(min, xAxis ? s.getMinX() : s.getMinY());
				max = Math.max(max, xAxis ? s.getMaxX() : s.getMaxY());
			}
			if (!xAxis && max > min) {
				double pad = (max - min) * 0.05;
				min -= min == 0 ? 0 : pad;
				max += pad;
			}
		}
		if (!(max > min)) {
			double c = Double.isFinite(min) ? min : 0;
			min = c - 0.5;
			max = c + 0.5;
		}
		return new double[] { min, max };
	}

	/** A "nice" tick step giving about n ticks over the span. */
	private static double tickStep(double span, int n) {
		double raw = span / Math.max(1, n);
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / mag;
		return (f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10) * mag;
	}

	@Override
	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Font font = getFont();
		FontMetrics fm = g.getFontMetrics(font);
		int lh = fm.getHeight();
		d_rx = range(d_autoX, d_xMin, d_xMax, true);
		d_ry = range(d_autoY, d_yMin, d_yMax, false);
		double yStep = tickStep(d_ry[1] - d_ry[0], 6), xStep = tickStep(d_rx[1] - d_rx[0], 8);
		int yLabelW = 0;
		for (double v = Math.ceil(d_ry[0] / yStep) * yStep; v <= d_ry[1] + yStep * 1e-9; v += yStep)
			yLabelW = Math.max(yLabelW, fm.stringWidth(Global.format(clean(v, yStep))));
		int left = 10 + (d_yTitle.isEmpty() ? 0 : lh) + yLabelW + 6;
		int top = 10 + (d_title.isEmpty() ? 0 : lh + 4);
		int bottom = 10 + lh + 4 + (d_xTitle.isEmpty() ? 0 : lh);
		d_plot = new Rectangle(left, top, Math.max(10, getWidth() - left - 15), Math.max(10, getHeight() - top - bottom));

		// titles
		g.setColor(getForeground());
		if (!d_title.isEmpty()) {
			g.setFont(font.deriveFont(Font.BOLD));
			g.drawString(d_title, (getWidth() - g.getFontMetrics().stringWidth(d_title)) / 2, 10 + fm.getAscent());
			g.setFont(font);
		}
		if (!d_xTitle.isEmpty())
			g.drawString(d_xTitle, d_plot.x + (d_plot.width - fm.stringWidth(d_xTitle)) / 2, getHeight() - 10 - fm.getDescent());
		if (!d_yTitle.isEmpty()) {
			AffineTransform t = g.getTransform();
			g.rotate(-Math.PI / 2);
			g.drawString(d_yTitle, -(d_plot.y + (d_plot.height + fm.stringWidth(d_yTitle)) / 2), 10 + fm.getAscent());
			g.setTransform(t);
		}

		// grid, ticks and labels
		for (double v = Math.ceil(d_ry[0] / yStep) * yStep; v <= d_ry[1] + yStep * 1e-9; v += yStep) {
			int y = (int) Math.round(toScreenY(v));
			g.setColor(new Color(225, 225, 225));
			g.drawLine(d_plot.x, y, d_plot.x + d_plot.width, y);
			g.setColor(getForeground());
			String s = Global.format(clean(v, yStep));
			g.drawString(s, d_plot.x - 6 - fm.stringWidth(s), y + fm.getAscent() / 2 - 1);
		}
		for (double v = Math.ceil(d_rx[0] / xStep) * xStep; v <= d_rx[1] + xStep * 1e-9; v += xStep) {
			int x = (int) Math.round(toScreenX(v));
			g.setColor(new Color(225, 225, 225));
			g.drawLine(x, d_plot.y, x, d_plot.y + d_plot.height);
			g.setColor(getForeground());
			String s = Global.format(clean(v, xStep));
			g.drawString(s, x - fm.stringWidth(s) / 2, d_plot.y + d_plot.height + 4 + fm.getAscent());
		}
		g.setColor(getForeground());
		g.draw(d_plot);

		// series
		Shape clip = g.getClip();
		g.clip(d_plot);
		for (ISeries s : d_series) {
			IntToDoubleFunction fx = s.getX(), fy = s.getY();
			int[] idx = s.getIndexes();
			Path2D.Double path = new Path2D.Double();
			boolean pen = false;
			for (int i : idx) {
				double x = fx.applyAsDouble(i), y = fy.applyAsDouble(i);
				if (!Double.isFinite(x) || !Double.isFinite(y)) {
					pen = false;
					continue;
				}
				if (pen)
					path.lineTo(toScreenX(x), toScreenY(y));
				else
					path.moveTo(toScreenX(x), toScreenY(y));
				pen = true;
			}
			g.setColor(s.getColor());
			g.setStroke(s.getStroke());
			g.draw(path);
			int m = s.getMarkerSize() / 2;
			if (m > 0 && idx.length <= MARKER_LIMIT) {
				for (int i : idx) {
					double x = fx.applyAsDouble(i), y = fy.applyAsDouble(i);
					if (Double.isFinite(x) && Double.isFinite(y))
						g.fillOval((int) toScreenX(x) - m / 2, (int) toScreenY(y) - m / 2, m, m);
				}
			}
		}
		g.setStroke(new BasicStroke(1));

		// annotations
		for (Annotation a : d_annotations) {
			int x = (int) toScreenX(a.point.getX()), y = (int) toScreenY(a.point.getY());
			g.setColor(a.color);
			g.fillOval(x - 3, y - 3, 7, 7);
			int w = fm.stringWidth(a.text);
			int tx = Math.min(x + 6, d_plot.x + d_plot.width - w - 2), ty = Math.max(y - 6, d_plot.y + lh);
			g.setColor(new Color(255, 255, 255, 220));
			g.fillRect(tx - 2, ty - fm.getAscent(), w + 4, lh);
			g.setColor(a.color);
			g.drawString(a.text, tx, ty);
		}
		g.setClip(clip);

		// legend
		if (d_legend && !d_series.isEmpty()) {
			int w = 0;
			for (ISeries s : d_series)
				w = Math.max(w, fm.stringWidth(String.valueOf(s.getName())));
			int bw = w + 40, bh = lh * d_series.size() + 8;
			int bx = d_plot.x + d_plot.width - bw - 8, by = d_plot.y + 8;
			g.setColor(new Color(255, 255, 255, 230));
			g.fillRect(bx, by, bw, bh);
			g.setColor(Color.GRAY);
			g.drawRect(bx, by, bw, bh);
			int y = by + 4;
			for (ISeries s : d_series) {
				g.setColor(s.getColor());
				g.setStroke(s.getStroke());
				g.drawLine(bx + 6, y + lh / 2, bx + 28, y + lh / 2);
				g.setStroke(new BasicStroke(1));
				g.setColor(getForeground());
				g.drawString(String.valueOf(s.getName()), bx + 34, y + fm.getAscent());
				y += lh;
			}
		}
		g.dispose();
	}

	/** Rounds away the float noise of a tick value. */
	private static double clean(double v, double step) {
		return Math.abs(v) < step * 1e-6 ? 0 : Math.round(v / step * 1e6) / 1e6 * step;
	}
}
