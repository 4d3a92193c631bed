// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a scrolling list of check boxes that tells observers when one is checked or unchecked.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Observers (java.util.Observer, called with a null Observable) get an {@link EvtMessage} per change. */
public class CkBoxListPanel extends JPanel {
	/** A change of one check box: type 0 checked, 1 unchecked. */
	public static class EvtMessage {
		public final int type;
		public final int row;

		public EvtMessage(int type, int row) {
			this.type = type;
			this.row = row;
		}
	}

	private final JPanel d_boxes = new JPanel();
	private final List<JCheckBox> d_items = new ArrayList<>();
	private final List<Observer> d_observers = new CopyOnWriteArrayList<>();

	public CkBoxListPanel() {
		super(new BorderLayout());
		d_boxes.setLayout(new BoxLayout(d_boxes, BoxLayout.Y_AXIS));
		d_boxes.setBackground(Color.WHITE);
		JPanel holder = new JPanel(new BorderLayout());
		holder.setBackground(Color.WHITE);
		holder.add(d_boxes, BorderLayout.NORTH);
		add(new JScrollPane(holder), BorderLayout.CENTER);
	}

	public void addObserver(Observer o) {
		d_observers.add(o);
	}

	/** Replaces the items (all unchecked) by check boxes labelled with the items' text. */
	public void setItems(Object[] items) {
		d_boxes.removeAll();
		d_items.clear();
		for (Object item : items) {
			JCheckBox cb = new JCheckBox(String.valueOf(item));
			cb.setOpaque(false);
			final int row = d_items.size();
			cb.addItemListener(e -> notifyObservers(new EvtMessage(cb.isSelected() ? 0 : 1, row)));
			d_items.add(cb);
			d_boxes.add(cb);
		}
		d_boxes.add(Box.createVerticalGlue());
		revalidate();
		repaint();
	}

	public boolean isSelected(int row) {
		return row >= 0 && row < d_items.size() && d_items.get(row).isSelected();
	}

	/** Checks or unchecks an item; a change is reported to the observers. */
	public void setSelected(int row, boolean selected) {
		if (row >= 0 && row < d_items.size())
			d_items.get(row).setSelected(selected);
	}

	public void setSelectedAll(boolean selected) {
		for (int i = 0; i < d_items.size(); i++)
			setSelected(i, selected);
	}

	private void notifyObservers(EvtMessage msg) {
		for (Observer o : d_observers)
			o.update(null, msg);
	}
}
