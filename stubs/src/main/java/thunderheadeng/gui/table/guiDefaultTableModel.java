// Stand-in for Thunderhead Engineering's thunderheadeng.gui.table library (not available): a table model with typed columns that can grow when a value is set past its end.
package thunderheadeng.gui.table;

import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

public class guiDefaultTableModel extends DefaultTableModel {
	private final boolean d_growRows, d_growCols;
	private final int d_maxRows, d_maxCols;
	private Class<?>[] d_classes = new Class<?>[0];
	private Class<?> d_defaultClass = Object.class;

	/**
	 * @param growRows whether setting a value below the last row adds rows (up to maxRows, if positive)
	 * @param growCols whether setting a value right of the last column adds columns (up to maxCols, if positive)
	 */
	public guiDefaultTableModel(int rows, int cols, boolean growRows, int maxRows, boolean growCols, int maxCols) {
		super(rows, cols);
		d_growRows = growRows;
		d_maxRows = maxRows;
		d_growCols = growCols;
		d_maxCols = maxCols;
	}

	/** Gives every column the class. */
	public void setColumnClass(Class<?> cls) {
		d_defaultClass = cls;
		d_classes = new Class<?>[0];
		fireTableStructureChanged();
	}

	/** Gives the columns their classes (in order). */
	public void setColumnClasses(Class<?>[] classes) {
		d_classes = Arrays.copyOf(classes, classes.length);
		fireTableStructureChanged();
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return col < d_classes.length && d_classes[col] != null ? d_classes[col] : d_defaultClass;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (row >= getRowCount() && d_growRows && (d_maxRows <= 0 || row < d_maxRows))
			setRowCount(row + 1);
		if (col >= getColumnCount() && d_growCols && (d_maxCols <= 0 || col < d_maxCols))
			setColumnCount(col + 1);
		super.setValueAt(value, row, col);
	}
}
