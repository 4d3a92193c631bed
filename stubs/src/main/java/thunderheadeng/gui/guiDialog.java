// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a Swing dialog with a content panel and OK/Cancel/Close buttons.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The buttons are chosen by the bits of the constructor's last argument: 1 OK, 8 Cancel, 16 Close
 * (so 9 is OK/Cancel). {@link #doModal()} returns 1 when the dialog was closed with OK (after
 * {@link #validateData(boolean, boolean)} accepted the entries), otherwise 0.
 */
public class guiDialog extends JDialog {
	private static final int OK = 1, CANCEL = 8, CLOSE = 16;

	private final guiPanel d_pane = new guiPanel(new BorderLayout());
	private final JPanel d_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final List<AbstractDlgListener> d_listeners = new CopyOnWriteArrayList<>();
	private final int d_flags;
	private int d_result;
	private int d_waitCount;
	private final java.util.Map<Integer, JButton> d_buttonsByFlag = new java.util.HashMap<>();

	public guiDialog(Window owner, String title, int buttons) {
		super(owner, title);
		d_flags = buttons;
		d_pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(d_pane, BorderLayout.CENTER);
		getContentPane().add(d_buttons, BorderLayout.SOUTH);
		if ((buttons & OK) != 0) {
			JButton ok = addButton(OK, text("OptionPane.okButtonText", "OK"), this::onOk);
			getRootPane().setDefaultButton(ok);
		}
		// a click on Cancel or Close does not check the entry that it takes the focus from
		if ((buttons & CANCEL) != 0)
			addButton(CANCEL, text("OptionPane.cancelButtonText", "Cancel"), this::onCancel).setVerifyInputWhenFocusTarget(false);
		if ((buttons & CLOSE) != 0)
			addButton(CLOSE, text("InternalFrameTitlePane.closeButtonText", "Close"), this::onClose).setVerifyInputWhenFocusTarget(false);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if ((d_flags & CANCEL) == 0 && (d_flags & CLOSE) != 0)
					onClose();
				else
					onCancel();
			}
		});
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispatchEvent(new WindowEvent(guiDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	private static String text(String key, String def) {
		String s = javax.swing.UIManager.getString(key);
		return s == null ? def : s;
	}

	private JButton addButton(int flag, String text, Runnable action) {
		JButton b = new JButton(text);
		b.addActionListener(e -> action.run());
		d_buttons.add(b);
		d_buttonsByFlag.put(flag, b);
		return b;
	}

	/** The button of the given flag (OK, CANCEL or CLOSE), or null where the dialog has none. */
	public JButton getButton(int flag) {
		return d_buttonsByFlag.get(flag);
	}

	/** The panel that subclasses fill; it has a BorderLayout until they set another one. */
	public guiPanel getDialogPane() {
		return d_pane;
	}

	/** Makes the given component the whole content of the dialog pane. */
	public void setDialogComponent(Component comp) {
		d_pane.removeAll();
		d_pane.setLayout(new BorderLayout());
		d_pane.add(comp, BorderLayout.CENTER);
	}

	/** The row of buttons at the bottom of the content pane. */
	public JPanel getButtonPanel() {
		return d_buttons;
	}

	public void addDlgListener(AbstractDlgListener l) {
		d_listeners.add(l);
	}

	/** Shows the dialog and waits until it is closed; returns 1 if it was closed with OK, else 0. */
	public int doModal() {
		d_result = 0;
		setModalityType(ModalityType.APPLICATION_MODAL);
		display();
		return d_result;
	}

	/** Shows the dialog without blocking; the listeners hear how it was closed. */
	public void doModeless() {
		d_result = 0;
		setModalityType(ModalityType.MODELESS);
		display();
	}

	private void display() {
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/** Checks the entries of the dialog pane; subclasses add their own checks. */
	public boolean validateData(boolean showMsg, boolean fix) {
		return d_pane.validateData(showMsg, fix);
	}

	public boolean isModified() {
		return d_pane.isModified();
	}

	public void setModified(boolean modified) {
		d_pane.setModified(modified);
	}

	protected void onOk() {
		// OK pressed without taking the focus from the typed field (a mnemonic, a programmatic click) has not had its entry checked
		if (getFocusOwner() instanceof guiValueField && !((guiValueField<?>) getFocusOwner()).commit())
			return;
		if (!validateData(true, true))
			return;
		d_result = 1;
		for (AbstractDlgListener l : d_listeners)
			l.okPressed();
		dispose();
	}

	protected void onCancel() {
		d_result = 0;
		for (AbstractDlgListener l : d_listeners)
			l.cancelPressed();
		dispose();
	}

	protected void onClose() {
		// a dialog may ask first when it is hidden, and stay
		setVisible(false);
		if (isVisible())
			return;
		d_result = 0;
		for (AbstractDlgListener l : d_listeners)
			l.closePressed();
		dispose();
	}

	/** Shows the wait cursor over the dialog until the matching {@link #endWaitCursor()}. */
	public void beginWaitCursor() {
		if (d_waitCount++ == 0)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void endWaitCursor() {
		if (d_waitCount > 0 && --d_waitCount == 0)
			setCursor(Cursor.getDefaultCursor());
	}

	/** Shows an error message over this dialog. */
	public void showMessageBox(String msg) {
		JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/** Brings the dialog back to the front and gives it the keyboard focus (after a message box). */
	public void requestFocusHack() {
		SwingUtilities.invokeLater(() -> {
			toFront();
			requestFocus();
		});
	}

	/** Tells the user that the entry in the given component is invalid, and focuses it. */
	public static void showInvalidEntryMessage(Component comp, String msg) {
		Window w = comp instanceof Window ? (Window) comp : SwingUtilities.getWindowAncestor(comp);
		JOptionPane.showMessageDialog(w, msg, text("OptionPane.messageDialogTitle", "Invalid Entry"), JOptionPane.WARNING_MESSAGE);
		if (!(comp instanceof Window))
			comp.requestFocusInWindow();
	}
}
