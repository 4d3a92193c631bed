// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a panel that tracks edits of the widgets it holds and validates them.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import thunderheadeng.gui.table.guiTable;

/**
 * A panel is modified when it was marked so, or when a {@link Modifiable} widget inside it was
 * edited. Observers (java.util.Observer, called with a null Observable and this panel) are told of
 * every edit. {@link #validateData(boolean, boolean)} checks the value fields, tables and nested
 * panels it holds.
 */
public class guiPanel extends JPanel implements Modifiable {
	/** Hand on edits to this: it marks the panel modified. */
	protected final Comm d_comm = new Comm();
	private boolean d_modified;
	private final List<Observer> d_observers = new CopyOnWriteArrayList<>();

	/** A panel with a BorderLayout. */
	public guiPanel() {
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
		d_comm.addListener(src -> setModified(true));
	}

	public Comm getComm() {
		return d_comm;
	}

	@Override
	public boolean isModified() {
		return d_modified || anyModified(this);
	}

	private static boolean anyModified(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof Modifiable) {
				if (((Modifiable) child).isModified())
					return true;
			} else if (child instanceof Container && anyModified((Container) child)) {
				return true;
			}
		}
		return false;
	}

	/** Marks the panel (un)modified; unmarking also unmarks every widget inside it. */
	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		if (!modified)
			clearModified(this);
		notifyObservers();
		if (modified)
			fireModified(getParent());
	}

	private static void clearModified(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof Modifiable)
				((Modifiable) child).setModified(false);
			else if (child instanceof Container)
				clearModified((Container) child);
		}
	}

	public void addObserver(Observer o) {
		d_observers.add(o);
	}

	public void removeObserver(Observer o) {
		d_observers.remove(o);
	}

	protected void notifyObservers() {
		for (Observer o : d_observers)
			o.update(null, this);
	}

	/** Tells the panels that hold the given component that something in them was edited. */
	public static void fireModified(Component c) {
		for (; c != null; c = c.getParent())
			if (c instanceof guiPanel)
				((guiPanel) c).notifyObservers();
	}

	/**
	 * Checks the enabled value fields, tables and nested panels inside this panel.
	 *
	 * @param showMsg show a message about the first invalid entry
	 * @param fix let the checked widgets correct what they can (tables drop empty rows)
	 */
	public boolean validateData(boolean showMsg, boolean fix) {
		return validate(this, showMsg, fix);
	}

	private static boolean validate(Container c, boolean showMsg, boolean fix) {
		for (Component child : c.getComponents()) {
			boolean ok = true;
			if (child instanceof guiPanel)
				ok = ((guiPanel) child).validateData(showMsg, fix);
			else if (child instanceof guiValueField)
				ok = !child.isEnabled() || ((guiValueField<?>) child).validateData(showMsg);
			else if (child instanceof guiTable)
				ok = !child.isEnabled() || ((guiTable) child).validateData(showMsg, fix);
			else if (child instanceof Container)
				ok = validate((Container) child, showMsg, fix);
			if (!ok)
				return false;
		}
		return true;
	}
}
