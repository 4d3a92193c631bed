// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a data series that a Graph draws.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Stroke;
import java.util.function.IntToDoubleFunction;

public interface ISeries {
	String getName();

	Color getColor();

	Stroke getStroke();

	/** The indexes of the points, in drawing order. */
	int[] getIndexes();

	/** The x value of the point with the given index. */
	IntToDoubleFunction getX();

	/** The y value of the point with the given index. */
	IntToDoubleFunction getY();

	double getMinX();

	double getMaxX();

	double getMinY();

	double getMaxY();

	/** Size in pixels of the markers drawn at the points (0 for none). */
	int getMarkerSize();
}
