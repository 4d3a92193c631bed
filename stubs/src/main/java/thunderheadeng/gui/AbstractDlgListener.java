// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a listener of a guiDialog's OK, Cancel and Close buttons; override what is needed.
package thunderheadeng.gui;

public abstract class AbstractDlgListener {
	/** Called after OK was pressed and the entries were valid, before the dialog closes. */
	public void okPressed() {
	}

	/** Called when Cancel was pressed or the dialog was closed from its title bar. */
	public void cancelPressed() {
	}

	/** Called when Close was pressed. */
	public void closePressed() {
	}
}
