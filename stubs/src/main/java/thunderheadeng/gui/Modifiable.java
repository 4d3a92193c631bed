// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a widget that tells whether the user has edited its value.
package thunderheadeng.gui;

import java.awt.Component;

public interface Modifiable {
	boolean isModified();

	void setModified(boolean modified);

	/** Marks the widget (a Modifiable) as edited by the user and tells the panels around it. */
	static void edited(Component widget) {
		((Modifiable) widget).setModified(true);
		guiPanel.fireModified(widget);
	}
}
