// Stand-in for Thunderhead Engineering's thunderheadeng.gui.table library (not available): a table with buttons to add, insert and delete rows.
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class guiTableEditor extends JPanel {
	private final guiTable d_table;

	public guiTableEditor(guiDefaultTableModel model, int visibleRows) {
		super(new BorderLayout(6, 0));
		d_table = new guiTable(model, visibleRows);
		add(new JScrollPane(d_table), BorderLayout.CENTER);

		JButton add = new JButton("Add Row");
		add.addActionListener(e -> {
			stopEditing();
			model.addRow(new Object[model.getColumnCount()]);
			select(model.getRowCount() - 1);
		});
		JButton insert = new JButton("Insert Row");
		insert.addActionListener(e -> {
			stopEditing();
			int row = Math.max(0, d_table.getSelectedRow());
			model.insertRow(Math.min(row, model.getRowCount()), new Object[model.getColumnCount()]);
			select(row);
		});
		JButton delete = new JButton("Delete Rows");
		delete.addActionListener(e -> {
			stopEditing();
			int[] rows = d_table.getSelectedRows();
			for (int i = rows.length - 1; i >= 0; i--)
				model.removeRow(d_table.convertRowIndexToModel(rows[i]));
		});
		JPanel btns = new JPanel(new GridLayout(0, 1, 0, 4));
		btns.add(add);
		btns.add(insert);
		btns.add(delete);
		JPanel side = new JPanel(new BorderLayout());
		side.add(btns, BorderLayout.NORTH);
		add(side, BorderLayout.EAST);
	}

	private void stopEditing() {
		if (d_table.getCellEditor() != null)
			d_table.getCellEditor().stopCellEditing();
	}

	private void select(int row) {
		if (row >= 0 && row < d_table.getRowCount())
			d_table.setRowSelectionInterval(row, row);
	}

	public guiTable getTable() {
		return d_table;
	}
}
