// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a text field that edits an integer within a valid range.
package thunderheadeng.gui;

import thunderheadeng.util.IntVR;

public class guiIntField extends guiValueField<Integer> {
	public guiIntField() {
		this(0, null);
	}

	public guiIntField(IntVR range) {
		this(0, range);
	}

	public guiIntField(int value, IntVR range) {
		super(value, range);
	}

	/** Accepts any number (its int value) or null. */
	@Override
	protected Integer toValue(Object value) {
		return value == null ? null : ((Number) value).intValue();
	}

	@Override
	protected Integer parse(String text) {
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("\"" + text + "\" is not a whole number.");
		}
	}

	@Override
	protected String format(Integer value) {
		return value.toString();
	}
}
