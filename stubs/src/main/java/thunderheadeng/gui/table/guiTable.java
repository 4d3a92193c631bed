// Stand-in for Thunderhead Engineering's thunderheadeng.gui.table library (not available): a table with per-column editability and option lists, unit-value cells, and validation of missing values.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class guiTable extends JTable {
	/** Edits a UnitDouble cell as a number in the given unit (the unit's symbol may follow the number). */
	public static class UnitDoubleEditor extends DefaultCellEditor {
		private final Unit<?> d_unit;

		public UnitDoubleEditor(Unit<?> unit) {
			super(new JTextField());
			d_unit = unit;
			((JTextField) getComponent()).setHorizontalAlignment(JTextField.RIGHT);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			String text = "";
			if (value instanceof UnitDouble) {
				UnitDouble v = (UnitDouble) value;
				text = Global.format(v.getUnit().isCompatible(d_unit) ? v.getValue(d_unit) : v.getRawValue());
			}
			return super.getTableCellEditorComponent(table, text, isSelected, row, column);
		}

		@Override
		public Object getCellEditorValue() {
			String text = ((JTextField) getComponent()).getText().trim();
			String sym = d_unit.toString();
			if (!sym.isEmpty() && text.endsWith(sym))
				text = text.substring(0, text.length() - sym.length()).trim();
			if (text.isEmpty())
				return null;
			return new UnitDouble(Double.parseDouble(text), d_unit);
		}

		@Override
		public boolean stopCellEditing() {
			try {
				getCellEditorValue();
			} catch (NumberFormatException e) {
				getComponent().requestFocusInWindow();
				return false;
			}
			return super.stopCellEditing();
		}
	}

	private final Set<Integer> d_readOnlyCols = new HashSet<>();
	private boolean d_nullsAllowed = true;

	/** @param visibleRows the number of rows the scroll pane shows (0: the default) */
	public guiTable(TableModel model, int visibleRows) {
		super(model);
		setDefaultRenderer(UnitDouble.class, new DefaultTableCellRenderer() {
			@Override
			protected void setValue(Object value) {
				setHorizontalAlignment(RIGHT);
				setText(value == null ? "" : Global.format((UnitDouble) value));
			}
		});
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		setSurrendersFocusOnKeystroke(true);
		if (visibleRows > 0)
			setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize().width, visibleRows * getRowHeight()));
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return !d_readOnlyCols.contains(convertColumnIndexToModel(col)) && super.isCellEditable(row, col);
	}

	public void setColumnEditable(int col, boolean editable) {
		if (editable)
			d_readOnlyCols.remove(col);
		else
			d_readOnlyCols.add(col);
	}

	/** Lets the cells of the column be chosen from the options only. */
	public void setColumnOptions(int col, List<?> options) {
		getColumnModel().getColumn(convertColumnIndexToView(col)).setCellEditor(new DefaultCellEditor(new JComboBox<Object>(new Vector<Object>(options))));
	}

	/** Whether validateData accepts empty cells in rows that are not wholly empty. */
	public void setNullValuesAllowed(boolean allowed) {
		d_nullsAllowed = allowed;
	}

	/** Fires the bound property of the given name whenever the data of the table change. */
	public void addValueChangedListener(String property) {
		getModel().addTableModelListener(e -> firePropertyChange(property, null, e));
	}

	public void autoSizeColumns() {
		autoSizeColumns(Integer.MAX_VALUE);
	}

	/** Sets each column's preferred width to fit its header and cells, at most maxWidth. */
	public void autoSizeColumns(int maxWidth) {
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn col = getColumnModel().getColumn(c);
			TableCellRenderer hr = col.getHeaderRenderer() != null ? col.getHeaderRenderer() : getTableHeader().getDefaultRenderer();
			int w = hr.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
			for (int r = 0; r < getRowCount(); r++)
				w = Math.max(w, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			col.setPreferredWidth(Math.min(maxWidth, w + 2 * getIntercellSpacing().width + 8));
		}
	}

	/** Marks a cell as invalid: selects it (setCurrent) and tells the user why (showMsg). */
	public void flagInvalidCell(int row, int col, boolean showMsg, boolean setCurrent, String msg) {
		int vr = convertRowIndexToView(row), vc = convertColumnIndexToView(col);
		if (setCurrent && vr >= 0 && vc >= 0) {
			changeSelection(vr, vc, false, false);
			requestFocusInWindow();
		}
		if (showMsg)
			JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
					String.format("Row %d, column %d: %s", row + 1, col + 1, msg), "Invalid Entry", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Ends an edit in progress and checks the cells.
	 *
	 * @param fix remove the rows that are wholly empty, and select the invalid cell
	 */
	public boolean validateData(boolean showMsg, boolean fix) {
		if (getCellEditor() != null && !getCellEditor().stopCellEditing())
			return false;
		TableModel m = getModel();
		for (int r = m.getRowCount() - 1; r >= 0; r--) {
			int nulls = 0;
			for (int c = 0; c < m.getColumnCount(); c++)
				if (m.getValueAt(r, c) == null)
					nulls++;
			if (nulls == m.getColumnCount() && fix && m instanceof guiDefaultTableModel) {
				((guiDefaultTableModel) m).removeRow(r);
				continue;
			}
			if (nulls > 0 && !d_nullsAllowed) {
				for (int c = 0; c < m.getColumnCount(); c++)
					if (m.getValueAt(r, c) == null) {
						flagInvalidCell(r, c, showMsg, fix, "A value is required.");
						return false;
					}
			}
		}
		return true;
	}
}
