// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): hands edits of widgets (document, action, item, change events) on to its listeners.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Comm implements DocumentListener, ActionListener, ItemListener, ChangeListener {
	private final List<Consumer<Object>> d_listeners = new CopyOnWriteArrayList<>();

	/** Adds a listener that is told the source of every edit. */
	public void addListener(Consumer<Object> listener) {
		d_listeners.add(listener);
	}

	/** Reports an edit made in the given source (an event or a widget). */
	public void touch(Object source) {
		for (Consumer<Object> l : d_listeners)
			l.accept(source);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		touch(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		touch(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		touch(e);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		touch(e);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		touch(e);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		touch(e);
	}
}
