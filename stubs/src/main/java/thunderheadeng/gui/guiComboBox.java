// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a combo box that remembers whether its selection was changed.
package thunderheadeng.gui;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class guiComboBox<T> extends JComboBox<T> implements Modifiable {
	private boolean d_modified;

	public guiComboBox() {
		init();
	}

	public guiComboBox(T[] items) {
		super(items);
		init();
	}

	public guiComboBox(Collection<? extends T> items) {
		super(new Vector<T>(items));
		init();
	}

	@SuppressWarnings("unchecked")
	public guiComboBox(ComboBoxModel<?> model) {
		super((ComboBoxModel<T>) model);
		init();
	}

	private void init() {
		// only a choice made with the mouse or keyboard counts as an edit (not a refill of the items)
		addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && EventQueue.getCurrentEvent() instanceof InputEvent)
				Modifiable.edited(this);
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T) super.getSelectedItem();
	}

	/** Replaces the items of the list. */
	public void setItems(Collection<? extends T> items) {
		removeAllItems();
		for (T item : items) {
			addItem(item);
		}
	}

	/** Adds an item to the list. */
	public void add(T item) {
		addItem(item);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
