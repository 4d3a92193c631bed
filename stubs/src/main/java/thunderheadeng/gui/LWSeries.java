// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a light-weight series whose points are read from suppliers only while it is open.
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * The point indexes and the x and y functions come from suppliers. {@link #open()} reads them and
 * keeps them until {@link #close()}; the bounds are computed (also for a closed series) by
 * {@link #makeBoundsValid()}.
 */
public class LWSeries implements ISeries {
	private static final float[][] DASHES = { null, { 8, 4 }, { 2, 3 }, { 8, 3, 2, 3 }, { 14, 6 } };

	private Supplier<IntStream> d_indexesSrc;
	private Supplier<IntToDoubleFunction> d_xSrc, d_ySrc;
	private String d_name;
	private final Color d_color;
	private final int d_markerSize;
	private final Stroke d_stroke;

	private int[] d_indexes;
	private IntToDoubleFunction d_x, d_y;
	private boolean d_boundsValid;
	private double d_minX, d_maxX, d_minY, d_maxY;

	/**
	 * @param markerSize size of the point markers, drawn when a series has few points
	 * @param lineStyle 0 solid, 1 dashed, 2 dotted, 3 dash-dot, 4 long dashes
	 * @param lineWidth in pixels
	 */
	public LWSeries(Supplier<IntStream> indexes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y, String name,
			Color color, int markerSize, int lineStyle, int lineWidth) {
		d_indexesSrc = indexes;
		d_xSrc = x;
		d_ySrc = y;
		d_name = name;
		d_color = color;
		d_markerSize = markerSize;
		float[] dash = DASHES[Math.floorMod(lineStyle, DASHES.length)];
		if (dash != null)
			dash = scaled(dash, Math.max(1, lineWidth));
		d_stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
	}

	private static float[] scaled(float[] dash, int width) {
		float[] r = new float[dash.length];
		for (int i = 0; i < dash.length; i++)
			r[i] = dash[i] * (width + 1) / 2f;
		return r;
	}

	/** Reads the points from the suppliers. */
	public synchronized void open() {
		d_indexes = d_indexesSrc.get().toArray();
		d_x = d_xSrc.get();
		d_y = d_ySrc.get();
		d_boundsValid = false;
	}

	/** Lets go of the points. */
	public synchronized void close() {
		d_indexes = null;
		d_x = null;
		d_y = null;
	}

	public synchronized boolean isOpen() {
		return d_indexes != null;
	}

	/** Replaces the suppliers (an open series reads them at once). */
	public synchronized void setData(Supplier<IntStream> indexes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y) {
		d_indexesSrc = indexes;
		d_xSrc = x;
		d_ySrc = y;
		d_boundsValid = false;
		if (isOpen())
			open();
	}

	public Supplier<IntStream> getIndexesSrc() {
		return d_indexesSrc;
	}

	public Supplier<IntToDoubleFunction> getXSrc() {
		return d_xSrc;
	}

	public Supplier<IntToDoubleFunction> getYSrc() {
		return d_ySrc;
	}

	/** Computes the bounds of the points (reading them if the series is closed). */
	public synchronized void makeBoundsValid() {
		if (d_boundsValid)
			return;
		int[] idx = d_indexes != null ? d_indexes : d_indexesSrc.get().toArray();
		IntToDoubleFunction x = d_x != null ? d_x : d_xSrc.get();
		IntToDoubleFunction y = d_y != null ? d_y : d_ySrc.get();
		d_minX = d_minY = Double.POSITIVE_INFINITY;
		d_maxX = d_maxY = Double.NEGATIVE_INFINITY;
		for (int i : idx) {
			double vx = x.applyAsDouble(i), vy = y.applyAsDouble(i);
			if (Double.isFinite(vx)) {
				d_minX = Math.min(d_minX, vx);
				d_maxX = Math.max(d_maxX, vx);
			}
			if (Double.isFinite(vy)) {
				d_minY = Math.min(d_minY, vy);
				d_maxY = Math.max(d_maxY, vy);
			}
		}
		if (d_minX > d_maxX)
			d_minX = d_maxX = 0;
		if (d_minY > d_maxY)
			d_minY = d_maxY = 0;
		d_boundsValid = true;
	}

	@Override
	public String getName() {
		return d_name;
	}

	public void setName(String name) {
		d_name = name;
	}

	@Override
	public Color getColor() {
		return d_color;
	}

	@Override
	public Stroke getStroke() {
		return d_stroke;
	}

	@Override
	public int getMarkerSize() {
		return d_markerSize;
	}

	@Override
	public synchronized int[] getIndexes() {
		return d_indexes != null ? d_indexes : d_indexesSrc.get().toArray();
	}

	@Override
	public synchronized IntToDoubleFunction getX() {
		return d_x != null ? d_x : d_xSrc.get();
	}

	@Override
	public synchronized IntToDoubleFunction getY() {
		return d_y != null ? d_y : d_ySrc.get();
	}

	@Override
	public double getMinX() {
		makeBoundsValid();
		return d_minX;
	}

	@Override
	public double getMaxX() {
		makeBoundsValid();
		return d_maxX;
	}

	@Override
	public double getMinY() {
		makeBoundsValid();
		return d_minY;
	}

	@Override
	public double getMaxY() {
		makeBoundsValid();
		return d_maxY;
	}
}
