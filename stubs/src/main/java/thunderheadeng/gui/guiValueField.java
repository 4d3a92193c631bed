// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a text field that edits a typed value within a valid range.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

import thunderheadeng.util.AValueRange;

/**
 * Subclasses parse and format the text; a value must lie in the valid range (if any). The value
 * follows the text as it is typed; the typed value is committed, and the bound property "value"
 * fired, when the user presses Enter or the field loses the focus, and shown formatted. As with
 * Swing's input verification, an invalid entry is reported once, when the focus is to move to another
 * component of the window that verifies input, and the field keeps the focus (a button so clicked does
 * not act); elsewhere, or when the field is hidden or removed, it is kept without a message. Focus
 * given to a component that does not verify input (a Cancel button) does not commit. Aliases show a
 * text instead of a special value (and read that text back as the value).
 */
public abstract class guiValueField<T> extends JTextField implements ValueField<T> {
	private final Map<String, T> d_aliases = new LinkedHashMap<>();
	private AValueRange<T> d_range;
	private T d_value;
	private T d_committed;
	private boolean d_modified;
	private boolean d_setting;
	private boolean d_committing;
	private String d_reported;

	/** @param range the valid values (null: any value) */
	protected guiValueField(T value, AValueRange<T> range) {
		super(8);
		setHorizontalAlignment(RIGHT);
		d_range = range;
		d_value = value;
		setValue(value);
		Comm edits = new Comm();
		edits.addListener(e -> edited());
		getDocument().addDocumentListener(edits);
		setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				return validateData(false);
			}

			@Override
			public boolean shouldYieldFocus(JComponent source, JComponent target) {
				// a field being hidden (its tab switched away) or removed lets the focus go, as on a move to another window
				if (!source.isShowing()) {
					if (verify(source))
						commit();
					return true;
				}
				if (!verify(source) && target instanceof AbstractButton) {
					((AbstractButton) target).getModel().setArmed(false);
					((AbstractButton) target).getModel().setPressed(false);
				}
				return commit();
			}
		});
		// a move to another window, or to a component that the verifier is not asked about, keeps a valid entry quietly
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Component to = e.getOppositeComponent();
				if (!e.isTemporary() && !(to instanceof JComponent && !((JComponent) to).getVerifyInputWhenFocusTarget())
						&& validateData(false))
					commit();
			}
		});
		// Enter commits also where no action listener takes it (a valid entry then goes on to the default button)
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && !commit())
					e.consume();
			}
		});
	}

	/** Enter commits the typed value before the field's action listeners are told. */
	@Override
	protected void fireActionPerformed() {
		commit();
		super.fireActionPerformed();
	}

	/** Fires "value" for a typed value and shows it formatted; returns false for an invalid entry (reported). */
	boolean commit() {
		if (d_committing || !d_modified)
			return true;
		d_committing = true;
		try {
			if (!validateData(true))
				return false;
			T old = d_committed;
			setValue(d_value);
			if (!Objects.equals(old, d_value))
				firePropertyChange("value", old, d_value);
			return true;
		} finally {
			d_committing = false;
		}
	}

	/** Sets the valid range (null: any value). */
	public void setValueRange(AValueRange<T> range) {
		d_range = range;
	}

	/** Converts a value given to setValue to the field's type (by default a cast). */
	@SuppressWarnings("unchecked")
	protected T toValue(Object value) {
		return (T) value;
	}

	/** Reads a value from the (trimmed) text; throws IllegalArgumentException if it is not one. */
	protected abstract T parse(String text);

	protected abstract String format(T value);

	/** @return null if the value is in range, else a description of the valid range */
	private String check(T value) {
		if (value == null || d_range == null || d_range.checkValue(value))
			return null;
		return d_range.describeRange();
	}

	private T read() {
		String text = getText().trim();
		if (d_aliases.containsKey(text))
			return d_aliases.get(text);
		return parse(text);
	}

	private void edited() {
		if (d_setting)
			return;
		d_modified = true;
		d_reported = null;
		// an invalid entry leaves the value that was last committed
		d_value = d_committed;
		try {
			T v = read();
			if (check(v) == null)
				d_value = v;
		} catch (IllegalArgumentException e) {
			// not a value
		}
		guiPanel.fireModified(this);
	}

	@Override
	public T getValue() {
		return d_value;
	}

	/** Shows the value (for subclasses, anything {@link #toValue(Object)} accepts). */
	@Override
	public void setValue(Object newValue) {
		T value = toValue(newValue);
		d_setting = true;
		try {
			String text = null;
			for (Map.Entry<String, T> e : d_aliases.entrySet())
				if (Objects.equals(e.getValue(), value))
					text = e.getKey();
			setText(text != null ? text : value == null ? "" : format(value));
			d_value = value;
			d_committed = value;
		} finally {
			d_setting = false;
		}
	}

	/** Shows the text instead of the value (and reads the text as the value). */
	public void aliasValue(T value, String text, String description) {
		d_aliases.put(text, value);
		if (description != null && !description.isEmpty())
			setToolTipText(description);
		if (Objects.equals(value, d_value))
			setValue(value);
	}

	/** Lets the text be read as the value (until removed). */
	public void addSpecialValue(String text, T value) {
		d_aliases.put(text, value);
	}

	public void removeSpecialValue(String text) {
		d_aliases.remove(text);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}

	/** Checks the entry; if it is invalid and showMsg is set, tells the user why (once for each entry) and takes the focus. */
	public boolean validateData(boolean showMsg) {
		String msg;
		try {
			T v = read();
			msg = check(v);
			if (msg == null) {
				d_value = v;
				return true;
			}
		} catch (IllegalArgumentException e) {
			msg = e.getMessage();
		}
		if (showMsg && getText().equals(d_reported)) {
			UIManager.getLookAndFeel().provideErrorFeedback(this);
			requestFocusInWindow();
		} else if (showMsg) {
			d_reported = getText();
			guiDialog.showInvalidEntryMessage(this, msg);
		}
		return false;
	}

	/** Parses a number, with an error message naming the text. */
	protected static double parseNumber(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("\"" + text + "\" is not a number.");
		}
	}
}
