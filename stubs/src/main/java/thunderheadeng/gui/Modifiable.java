// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a widget that tells whether the user has edited its value.
package thunderheadeng.gui;

public interface Modifiable {
	boolean isModified();

	void setModified(boolean modified);
}
