// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a text field that edits a value through a Format, accepted by a filter.
package thunderheadeng.gui;

import java.text.Format;
import java.text.ParseException;
import java.util.function.Predicate;

import javax.swing.JTextField;

public class guiFormattedFld<T> extends JTextField {
	private final Format d_format;
	private final Predicate<T> d_filter;

	/** @param filter the values accepted, or null for all */
	public guiFormattedFld(Format format, Predicate<T> filter) {
		super(8);
		d_format = format;
		d_filter = filter;
	}

	public Format getFormat() {
		return d_format;
	}

	public Predicate<T> getFilter() {
		return d_filter;
	}

	/** The entered value, or null if the text is empty or cannot be read. */
	@SuppressWarnings("unchecked")
	public T getValue() {
		String text = getText().trim();
		if (text.isEmpty())
			return null;
		try {
			return (T) d_format.parseObject(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public void setValue(T value) {
		setText(value == null ? "" : d_format.format(value));
	}
}
