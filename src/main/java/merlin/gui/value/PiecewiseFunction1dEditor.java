/*
 * Edits a one-dimensional function given as x/y pairs in a two-column table with unit-aware cell
 * editors. A graph sits beside the table, and one button per predefined function overwrites the
 * rows. Every table change that passes validation rebuilds the blue "New Values" series from
 * saveValue, and a second model listener pushes each change into the editor's value through
 * updateValue. loadValue refills the table and, for its first non-null value, adds a red "Previous
 * Values" series kept for comparison. One semaphore permit stops that refill from feeding back
 * into updateValue.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class PiecewiseFunction1dEditor extends AValEditor<PiecewiseFunction1d> {
	private final Function1dProp d_prop;
	private final guiTable d_table;
	private final Graph d_graph;
	private LWSeries d_loadedSeries;
	/**
	 * Single permit, taken with tryAcquire by loadValue and by the value listener, so rows written
	 * during a load do not trigger updateValue.
	 */
	private final java.util.concurrent.Semaphore d_valLock;
	
	public PiecewiseFunction1dEditor(Function1dProp prop) {
		super(PiecewiseFunction1d.class);
		
		d_prop = prop;
		d_valLock = new Semaphore(1);
		final String[] colNames = new String[] { prop.x.desc, prop.y.desc };
		final guiDefaultTableModel model = guiTableUtil.fixedColumnTable(
				colNames,
				new Class[] {UnitDouble.class, UnitDouble.class});
		
		final guiTableEditor editor = new guiTableEditor(model, 30);
		d_table = editor.getTable();
		d_table.setNullValuesAllowed(true);
		
		//initialize predefined functions
		final List<JButton> buttons = new ArrayList<>(prop.predef.length);
		for (Function1dProp.PredefFunction pf : prop.predef) {
			JButton b = new JButton(pf.longDesc);
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					if (JOptionPane.showConfirmDialog(PiecewiseFunction1dEditor.this,
							Intl.intl("The current values will be overwritten. Do you want to continue?"),
							Intl.intl("Reset Values?"),
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// Any open cell edit is cancelled first, so it cannot later commit over
						// the new rows.
						TableCellEditor c = d_table.getCellEditor();
						if (c != null) {
							c.cancelCellEditing();
						}
						// The predefined function gets the button as its parent, or the active
						// frame if the event source is not a component; a null result leaves the
						// table unchanged.
						Component parent = evt.getSource() instanceof Component? (Component) evt.getSource() : Application.getApp().getActiveFrame();
						IFunction1d nf = pf.func.apply(parent);
						if (nf != null) {
							// The function is turned into entries in the unit that the unit system
							// returns for the x unit type.
							setValue(nf.toPiecewise(UnitSystem.getType(prop.x.unitType,false).getUnit()));
						}
					}
				}
			});
			buttons.add(b);
		}
		final UnitSystem sys = MerlinApp.getApp().getUnitSystem();
		final org.jscience.physics.units.Unit<?> xUnit = sys.getUnit(prop.x.unitType);
		final org.jscience.physics.units.Unit<?> yUnit = sys.getUnit(prop.y.unitType);
		
		d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(xUnit));
		d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(yUnit));
		d_table.autoSizeColumns(700);
		
		
		// Set after autosizing, giving each column a preferred width of 100.
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		
		
		// Keeps the table's width but shows at least 300 pixels of height.
		d_table.setPreferredScrollableViewportSize(new Dimension(
				d_table.getPreferredSize().width,
				Math.max(300, d_table.getPreferredSize().height)));
		
		
		d_graph = new Graph();
		d_graph.setTitle(prop.desc);
		d_graph.setAutoRangeX(true);
		d_graph.setAutoRangeY(true);
		d_graph.setLegendVisible(true);
		
		// Example: description Time with unit s gives the title Time (s); an empty unit string
		// leaves just the description.
		d_graph.setXTitle(xUnit.toString().isEmpty() ? prop.x.desc : String.format("%s (%s)", prop.x.desc, xUnit.toString()));
		d_graph.setYTitle(yUnit.toString().isEmpty() ? prop.y.desc : String.format("%s (%s)", prop.y.desc, yUnit.toString()));
		
		final guiPanel p = new guiPanel();
		p.add(d_graph,BorderLayout.CENTER);
		p.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// Width is one and a half times the table editor's; the height of 1 leaves the height to
		// the grid row's weights.
		p.setPreferredSize(new Dimension(editor.getPreferredSize().width * 3 / 2, 1));
		
		//holder so the listener can replace the displayed series
		final LWSeries[] series = new LWSeries[] { null };
		
		d_table.getModel().addTableModelListener(e -> {
			// Validation also guarantees at least two distinct x values, which toSeries needs.
			if (!validateData(false, false)) {
				//don't display unvalidated data
				return;
			}
			final PiecewiseFunction1d f = saveValue();
			
			//remove and rebuild series
			removeSeries(series[0]);
			series[0] = toSeries(prop, f, Intl.intl("New Values"), Color.BLUE);
			addSeries(series[0]);
		});
		
		
		// Runs for every change, valid or not, but is skipped while loadValue holds the permit.
		d_table.getModel().addTableModelListener(e -> {
			if (d_valLock.tryAcquire()) {
				updateValue();		
				d_valLock.release();
			}
		});
		
		GridBagHelper h = new GridBagHelper(this);
		h.addRow(editor, new double[]{0,1}, new int[]{1,1},
				p, new double[]{1,1}, new int[]{1,1});
		
		
		guiPanel pButtons = new guiPanel();
		GridBagHelper hButtons = new GridBagHelper(pButtons);
		for (JButton b : buttons) {
			hButtons.addRow(b,1.0,0);
		}
		hButtons.finalizeRows();
		h.addRow(pButtons, 0);
	}
	
	
	@Override
	public void add(GridBagHelper helper) {
		helper.addRow(this, 1.0);
	}
	
	
	private void removeSeries(LWSeries series) {
		if (series == null) return;
		d_graph.removeSeries(series);
		// Closing and repainting are queued on the event queue after the series leaves the graph.
		EventQueue.invokeLater(() -> series.close());
		EventQueue.invokeLater(() -> d_graph.repaint());
	}
	
	private void addSeries(LWSeries series) {
		if (series == null) return;
		// The series is opened before the graph receives it.
		series.open();
		d_graph.addSeries(series);
		EventQueue.invokeLater(() -> d_graph.repaint());
	}
	
	/**
	 * Precondition: value has at least one entry; r below is the last x minus the first.
	 */
	private static LWSeries toSeries(Function1dProp prop, PiecewiseFunction1d value, String desc, Color color) {
		final UnitSystem sys = MerlinApp.getApp().getUnitSystem();
		
		final org.jscience.physics.units.Unit<?> xUnit = sys.getUnit(prop.x.unitType);
		final org.jscience.physics.units.Unit<?> yUnit = sys.getUnit(prop.y.unitType);
		final UnitDouble r = value.entries[value.entries.length - 1].x.sub(value.entries[0].x);
		// Points run from 0 to entries.length + 1: the inner indices map to the entries, and the
		// two outer ones are extra points far beyond each end.
		Supplier<IntStream> xSupplier = () -> IntStream.range(0, value.entries.length + 2);
		Supplier<IntToDoubleFunction> xValueSupplier = () -> {
			// Example: entries at x = 0 and 10 give r = 10 and step = 1e7, so the x values are
			// -1e7, 0, 10 and 1e7 + 10.
			final UnitDouble step = r.scale(1e6);
			
			return o -> {
				UnitDouble x;
				if (o == 0 || o == value.entries.length + 1) {
					x = o == 0 ? value.entries[0].x.sub(step) : value.entries[value.entries.length - 1].x.add(step);
				} else {
					x = value.entries[o - 1].x;
				}
				return x.get(xUnit);
			};
		};
		Supplier<IntToDoubleFunction> ySupplier = () -> o -> {
			//points outside the range repeat the end values
			if (o == 0) {
				o++;
			} else if (o == value.entries.length + 1) {
				o--;
			}
			// With entries (0,2) and (10,5), the y values are 2, 2, 5, 5, drawing flat lines past
			// both ends.
			return value.entries[o - 1].y.get(yUnit);
		};
		
		// The visible x range ends 10% of r past the last x (11 for entries from 0 to 10), and
		// both axes start at 0.
		final double margin = r.get(xUnit) * 0.1;
		final double maxx = value.entries[value.entries.length - 1].x.get(xUnit) + margin;
		
		return new LWSeries(xSupplier, xValueSupplier, ySupplier,
				desc, color, 14, 0, 1) {
			public double getMinX() {
				return 0;
			}
			
			@Override
			public double getMaxX() {
				return maxx;
			}
			
			public double getMinY() {
				return 0;
			}
		};
	}
	
	
	/**
	 * Reads the y column (index 1) of the given row; setValue below writes that same column.
	 */
	private UnitDouble getValue(int row) {
		return (UnitDouble) ((guiDefaultTableModel) d_table.getModel()).getValueAt(row, 1);
	}
	
	private void setValue(int row, UnitDouble var) {
		((guiDefaultTableModel) d_table.getModel()).setValueAt(var, row, 1);
	}
	
	
	@Override
	public boolean validateData(boolean showMessage, boolean setCurrent) {
		if (!super.validateData(showMessage, setCurrent)) return false;
		
		final guiDefaultTableModel m = (guiDefaultTableModel) d_table.getModel();
		final int end = m.getRowCount();
		
		// Compares by identity with the shared accept-all filters, skipping the per-cell loop when
		// neither column restricts values.
		if (d_prop.x.filter != Filters.acceptAll(UnitDouble.class) ||
				d_prop.y.filter != Filters.acceptAll(UnitDouble.class)) {
			for (int r = 0; r < end; ++r) {
				for (int c = 0; c < 2; ++c) {
					UnitDouble val = (UnitDouble) m.getValueAt(r, c);
					// Empty cells pass here; incomplete rows are ignored by the checks below and
					// by saveValue.
					if (val == null) continue;
					final Predicate filter =
							c == 0 ? d_prop.x.filter : d_prop.y.filter;
					// Stops at the first failing cell, selecting it if setCurrent is set and
					// flagging it with the filter's description if showMessage is set.
					if (!filter.test(val)) {
						if (setCurrent) {
							d_table.setRowSelectionInterval(r, r);
							d_table.setColumnSelectionInterval(c, c);
						}
						if (showMessage) {
							String msg = String.format(
									Intl.intl("Error in table at row %d, col %d:%n%s"),
									r + 1,
									c + 1,
									filter.toString());
							d_table.flagInvalidCell(r, c, showMessage, setCurrent, msg);
						}
						return false;
					}
				}
			}
		}
		
		// Maps x to y over complete rows to find conflicting duplicates.
		final Map<UnitDouble, UnitDouble> asMap = new HashMap<>();
		
		for (int r = 0; r < end; ++r) {
			final UnitDouble x = (UnitDouble) m.getValueAt(r, 0);
			final UnitDouble y = (UnitDouble) m.getValueAt(r, 1);
			if (x == null || y == null) continue;
			// A repeated x with the same y passes, since saveValue collapses it: rows
			// (1,5),(1,5),(2,6) are valid, while (1,5),(1,6) flag the second row.
			if (asMap.get(x) != null && !asMap.get(x).equals(y)) {
				final String msg = String.format(
						Intl.intl("Multiple values specified for %1$s=%2$s"),
						d_prop.x.desc,
						MerlinUtil.format(x, d_prop.x.unitType));
				d_table.flagInvalidCell(r, 0, showMessage, setCurrent, msg);
				return false;
			}
			asMap.put(x, y);
		}
		// Fewer than two distinct complete points do not make a valid function.
		if (asMap.size() < 2) {
			if (showMessage) {
				JOptionPane.showMessageDialog(
						this,
						Intl.intl("There must be at least two entries."),
						Intl.intl("Not Enough Entries"),
						JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		return true;
	}
	

	@Override
	protected void loadValue(PiecewiseFunction1d value) {
		// A load that arrives while the permit is held is dropped.
		if (!d_valLock.tryAcquire()) return;
		
		// Only the first non-null value loaded becomes the red reference series; later loads keep
		// it.
		if (d_loadedSeries == null && value != null) {
			d_loadedSeries = toSeries(d_prop, value, Intl.intl("Previous Values"), Color.RED);
			addSeries(d_loadedSeries);
		}
		
		final guiDefaultTableModel m = (guiDefaultTableModel) d_table.getModel();
		// Rows are removed from the end so the indices of the remaining rows do not shift.
		for (int i = m.getRowCount() - 1; i >= 0; --i) {
			m.removeRow(i);
		}
		if (value != null) {
			final PiecewiseFunction1d.Entry[] vals = value.entries;
			
			for (int i = 0; i < vals.length; ++i) {
				final PiecewiseFunction1d.Entry e = vals[i];
				m.setValueAt(e.x, i,  0);
				m.setValueAt(e.y, i, 1);
			}
		}
		// The refilled table matches the loaded value, so it is marked unmodified.
		setModified(false);
		d_valLock.release();
	}
	
	@Override
	protected PiecewiseFunction1d saveValue() {
		final guiDefaultTableModel m = (guiDefaultTableModel) d_table.getModel();
		final int end = m.getRowCount();
		
		//we are going to filter dups out anyway, so may as well do it right here
		final Map<UnitDouble,UnitDouble> asMap = new HashMap<>();
		for (int i = 0; i < end; ++i) {
			final UnitDouble x = (UnitDouble) m.getValueAt(i, 0);
			final UnitDouble y = (UnitDouble) m.getValueAt(i, 1);
			// Incomplete rows are skipped; for a repeated x, the later row's y wins.
			if (x == null || y == null) continue;
			asMap.put(x, y);
		}
		
		final List<PiecewiseFunction1d.Entry> es = new ArrayList<>(theUtil.map(asMap.entrySet(), e -> new PiecewiseFunction1d.Entry(e.getKey(),e.getValue())));
		// Entries are put in their natural order, since the map does not keep row order.
		Collections.sort(es);
		
		return new PiecewiseFunction1d(theUtil.toArray(es, PiecewiseFunction1d.Entry.class));
	}
	
}
