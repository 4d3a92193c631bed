// Stand-in for Thunderhead Engineering's thunderheadeng.gui.dialogs library (not available): a modeless dialog that finds objects of a domain by a query text and selects them.
package thunderheadeng.gui.dialogs;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * "Find Next" and "Select All" call {@link #perform} with the query field; the subclass runs
 * {@link #run} (e.g. on a worker thread), which finds the objects when the query text changed and
 * then selects the next one or all of them.
 *
 * @param <E> the objects found
 * @param <D> the domain searched
 */
public abstract class AFindDlg<E, D> extends guiDialog {
	/** What to do with the found objects. */
	public enum ActionAfterQuery {
		SELECT_NEXT, SELECT_ALL
	}

	private final D d_domain;
	private String d_query;
	private List<E> d_found = new ArrayList<>();
	private int d_next;

	protected AFindDlg(Window owner, D domain) {
		super(owner, "Find", 16);
		d_domain = domain;
		guiComboBox<String> findFld = new guiComboBox<>();
		findFld.setEditable(true);
		guiLabel message = new guiLabel(" ");
		JButton next = new JButton("Find Next");
		JButton all = new JButton("Select All");
		next.addActionListener(e -> query(findFld, message, ActionAfterQuery.SELECT_NEXT));
		all.addActionListener(e -> query(findFld, message, ActionAfterQuery.SELECT_ALL));
		getDialogPane().setLayout(new GridBagLayout());
		GridBagHelper h = new GridBagHelper(getDialogPane(), false);
		h.addRow("Find:", findFld, 1.0);
		h.addRow(message);
		h.addRow(next, all, GridBagHelper.Anchor.RIGHT);
		h.finalizeRows();
		getRootPane().setDefaultButton(next);
	}

	private void query(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action) {
		Object text = findFld.getEditor().getItem();
		if (text != null && !text.toString().isEmpty()) {
			findFld.removeItem(text.toString());
			findFld.insertItemAt(text.toString(), 0);
			findFld.setSelectedIndex(0);
		}
		perform(findFld, message, action);
	}

	/** Runs the query of the field (for example through the application's worker), by calling {@link #run}. */
	public abstract void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action);

	/** The objects matching the query text. */
	protected abstract Collection<E> find(String query);

	/** Selects the next found object (see {@link #getIterator()}). */
	protected abstract void selectNext();

	/** Selects all found objects (see {@link #getSelection()}). */
	protected abstract void selectAll();

	/** Finds the objects if the query text changed, reports their number and does the action. */
	protected void run(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action) {
		Object item = findFld.getSelectedItem();
		String query = item == null ? "" : item.toString();
		if (!query.equals(d_query)) {
			d_query = query;
			d_found = new ArrayList<>(find(query));
			d_next = 0;
		}
		int n = d_found.size();
		SwingUtilities.invokeLater(() -> message.setText(n == 0 ? "No objects found." : n == 1 ? "1 object found." : n + " objects found."));
		if (action == ActionAfterQuery.SELECT_ALL)
			selectAll();
		else
			selectNext();
	}

	public D getDomain() {
		return d_domain;
	}

	/** Goes round the found objects, starting again after the last. */
	protected Iterator<E> getIterator() {
		return new Iterator<E>() {
			@Override
			public boolean hasNext() {
				return !d_found.isEmpty();
			}

			@Override
			public E next() {
				if (d_found.isEmpty())
					throw new NoSuchElementException();
				E e = d_found.get(d_next % d_found.size());
				d_next = (d_next + 1) % d_found.size();
				return e;
			}
		};
	}

	/** All found objects. */
	protected Collection<E> getSelection() {
		return new ArrayList<>(d_found);
	}
}
