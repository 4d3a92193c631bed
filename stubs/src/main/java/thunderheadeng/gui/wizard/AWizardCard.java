// Stand-in for Thunderhead Engineering's thunderheadeng.gui.wizard library (not available): a page of a WizardDlg that edits part of a state object.
package thunderheadeng.gui.wizard;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * @param <T> the state that the cards of a wizard read and write
 */
public abstract class AWizardCard<T> extends JPanel {
	/** Action masks asked of {@link #isActionEnabled}. */
	public static final int CANCEL = 0, NEXT = 1, FINISH = 4;

	private final String d_title;

	protected AWizardCard(String title) {
		d_title = title;
	}

	public String getTitle() {
		return d_title;
	}

	/** Whether the action (CANCEL, NEXT or FINISH) may be taken in the card's current state. */
	public abstract boolean isActionEnabled(T state, int actionMask);

	/** The card shown after this one, or null if this is the last. */
	public abstract AWizardCard<?> getNext();

	/** Called when the wizard is cancelled on this card. */
	public abstract void cancel();

	/** Shows the values of the state. */
	public abstract void initFrom(T state);

	/** Writes the entered values into the state. */
	public abstract void saveTo(T state);

	/** The larger of each dimension of the two sizes. */
	protected static Dimension getMaxDimension(Dimension a, Dimension b) {
		return new Dimension(Math.max(a.width, b.width), Math.max(a.height, b.height));
	}
}
