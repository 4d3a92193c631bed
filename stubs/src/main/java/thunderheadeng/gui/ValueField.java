// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a widget that edits a typed value (see guiValueField).
package thunderheadeng.gui;

public interface ValueField<T> extends Modifiable {
	/** The entered value, or the last valid one while the entry is invalid. */
	T getValue();

	void setValue(T value);

	/** Sets the width of the field in characters. */
	void setColumns(int columns);
}
