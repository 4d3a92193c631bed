// Stand-in for Thunderhead Engineering's thunderheadeng.gui.wizard library (not available): a dialog that steps through wizard cards with Back, Next, Finish and Cancel.
package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Timer;

import thunderheadeng.gui.guiDialog;

/**
 * {@link #init(Object)} gives the state that the cards read (initFrom) when shown and write (saveTo)
 * when left forwards or finished. {@link #doModal()} returns 1 if the wizard was finished. The
 * buttons follow the current card's isActionEnabled.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class WizardDlg extends guiDialog {
	private final JLabel d_heading = new JLabel();
	private final JLabel d_cardTitle = new JLabel();
	private final JPanel d_cardHolder = new JPanel(new BorderLayout());
	private final JButton d_back = new JButton("< Back"), d_next = new JButton("Next >"), d_finish = new JButton("Finish"),
			d_cancel = new JButton("Cancel");
	private final Deque<AWizardCard> d_history = new ArrayDeque<>();
	private final Timer d_refresh = new Timer(250, e -> updateButtons());
	private AWizardCard d_card;
	private Object d_state;

	public WizardDlg(Window owner, String title, String heading, AWizardCard<?> first) {
		super(owner, title, 0);
		d_card = first;
		d_heading.setText(heading);
		d_heading.setFont(d_heading.getFont().deriveFont(Font.BOLD, d_heading.getFont().getSize2D() + 2f));
		JPanel head = new JPanel(new BorderLayout(0, 4));
		head.add(d_heading, BorderLayout.NORTH);
		head.add(d_cardTitle, BorderLayout.CENTER);
		head.add(new JSeparator(), BorderLayout.SOUTH);
		d_cardHolder.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		setDialogComponent(d_cardHolder);
		getDialogPane().add(head, BorderLayout.NORTH);
		getButtonPanel().add(d_back);
		getButtonPanel().add(d_next);
		getButtonPanel().add(d_finish);
		getButtonPanel().add(d_cancel);
		d_back.addActionListener(e -> back());
		d_next.addActionListener(e -> next());
		d_finish.addActionListener(e -> finish());
		d_cancel.addActionListener(e -> onCancel());
		setResizable(true);
	}

	/** Sets the state and shows the first card with it. */
	public void init(Object state) {
		d_state = state;
		showCard(d_card);
	}

	private void showCard(AWizardCard card) {
		d_card = card;
		d_cardHolder.removeAll();
		d_cardHolder.add(card, BorderLayout.CENTER);
		d_cardTitle.setText(card.getTitle());
		if (d_state != null)
			card.initFrom(d_state);
		updateButtons();
		d_cardHolder.revalidate();
		d_cardHolder.repaint();
		if (isVisible())
			pack();
	}

	private boolean enabled(int action) {
		return d_state != null && d_card.isActionEnabled(d_state, action);
	}

	private void updateButtons() {
		d_back.setEnabled(!d_history.isEmpty());
		d_next.setEnabled(d_card.getNext() != null && enabled(AWizardCard.NEXT));
		d_finish.setEnabled(enabled(AWizardCard.FINISH));
		d_cancel.setEnabled(enabled(AWizardCard.CANCEL));
		getRootPane().setDefaultButton(d_next.isEnabled() ? d_next : d_finish);
	}

	private void back() {
		if (!d_history.isEmpty())
			showCard(d_history.pop());
	}

	private void next() {
		AWizardCard next = d_card.getNext();
		if (next == null || !enabled(AWizardCard.NEXT))
			return;
		d_card.saveTo(d_state);
		d_history.push(d_card);
		showCard(next);
	}

	private void finish() {
		if (!enabled(AWizardCard.FINISH))
			return;
		d_card.saveTo(d_state);
		onOk();
	}

	@Override
	protected void onCancel() {
		d_card.cancel();
		super.onCancel();
	}

	@Override
	public int doModal() {
		d_refresh.start();
		try {
			return super.doModal();
		} finally {
			d_refresh.stop();
		}
	}
}
