// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a text field that edits a number within a valid range.
package thunderheadeng.gui;

import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;

public class guiDoubleField extends guiValueField<Double> {
	public guiDoubleField(double value) {
		this(value, null);
	}

	public guiDoubleField(double value, DoubleVR range) {
		super(value, range);
	}

	/** Accepts any number (its double value) or null. */
	@Override
	protected Double toValue(Object value) {
		return value == null ? null : ((Number) value).doubleValue();
	}

	@Override
	protected Double parse(String text) {
		return parseNumber(text);
	}

	@Override
	protected String format(Double value) {
		return Global.format(value);
	}
}
