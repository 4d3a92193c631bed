/*
 * Builds a chooser for how occupants wait: a bit mask picks which of three editors to offer, and
 * each editor covers one kind of wait-until source. getEntries pairs each chosen editor with a
 * label, a help text, a non-null test, a constant-true supplier and a conversion method reference
 * from IWaitUntilSrc, and hands the list to MultiValEditor. Each nested editor follows the same
 * AValEditor cycle: loadValue copies a source's fields into its controls, saveValue builds a new
 * source from them, and validateData runs the base check before its own rules. Every time field is
 * bounded by the shared range from getTimeRange, which is above zero seconds.
 */
package merlin.mv.gui.behaviors;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.value.AValEditor;
import merlin.gui.value.MultiValEditor;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

public class WaitSrcEditorPnl extends MultiValEditor<IWaitUntilSrc> {
	
	/**
	 * Bit flags for getEntries; they may be OR-ed together. The bit values do not set the order of
	 * the offered entries, which is always single time, then list, then interval.
	 */
	public static final int OPT_SINGLE_TIME = 0x01;
	public static final int OPT_LIST = 0x04;
	public static final int OPT_INTERVAL = 0x02; 
	/**
	 * All three bits set, so the value is 0x07.
	 */
	public static final int OPT_ALL = OPT_SINGLE_TIME | OPT_LIST | OPT_INTERVAL;

	public static Collection<Entry<IWaitUntilSrc, ? extends IWaitUntilSrc>> getEntries(final int unit,
			final int opts) {
		List<Entry<IWaitUntilSrc, ? extends IWaitUntilSrc>> entries = new ArrayList<>();
		// True only when every bit of k is also set in opts. For example, opts = OPT_SINGLE_TIME |
		// OPT_INTERVAL = 0x03 passes 0x01 and 0x02 but fails OPT_LIST, since 0x04 & 0x03 is 0.
		// With opts of 0, no entry is added and the returned list is empty.
		IntPredicate en = k -> (k & opts) == k;
		if (en.test(OPT_SINGLE_TIME)) {
			final SimpleWaitSrcEditor waitSrcEditor = new SimpleWaitSrcEditor(unit);
			// Each entry passes a null check as its value test and a supplier that always returns
			// true, both as they stand. The last argument is the IWaitUntilSrc method reference
			// tied to this kind of source.
			entries.add(new Entry<>(Intl.intl("Wait until a specific time"), Intl.intl(
					"Enter a single time. Occupants will wait until this time."), waitSrcEditor, src -> src != null,
					() -> true, IWaitUntilSrc::convertToSimple));
		}
		if (en.test(OPT_LIST)) {
			final ListWaitSrcEditor listWaitSrcEditor = new ListWaitSrcEditor(unit);
			entries.add(new Entry<>(Intl.intl("Wait until next scheduled time"), Intl.intl(
					"Enter a list of times. Occupants will wait until the next time in the list."), listWaitSrcEditor,
					src -> src != null, () -> true, IWaitUntilSrc::convertToList));
		}
		if (en.test(OPT_INTERVAL)) {
			final IntervalWaitSrcEditor intervalWaitSrcEditor = new IntervalWaitSrcEditor(unit);
			entries.add(new Entry<>(Intl.intl("Wait until next periodic time"), Intl.intl(
					"Enter a periodic function. Occupants will wait until the next time in this function."),
					intervalWaitSrcEditor, src -> src != null, () -> true, IWaitUntilSrc::convertToIntervals));
		}
		return entries;
	}

	public WaitSrcEditorPnl(final int unit) {
		// Offers all three kinds of wait source.
		this(unit, OPT_ALL);
	}

	public WaitSrcEditorPnl(final int unit, final int opts) {
		super(IWaitUntilSrc.class, getEntries(unit, opts), true);
	}

	/**
	 * Builds a fresh range object on each call, so no editor shares or changes another's instance.
	 */
	private static UnitDoubleVR getTimeRange() {
		return UnitDoubleVR.above(0., SI.SECOND, true);
	}

	private static class SimpleWaitSrcEditor extends AValEditor<IWaitUntilSrc.SimpleWaitUntilSrc> {

		private VerboseCurveEditor d_editor;

		public SimpleWaitSrcEditor(final int unit) {
			super(IWaitUntilSrc.SimpleWaitUntilSrc.class);
			// The curve editor takes the caller's unit and the positive time range, and is
			// registered with the base editor through registerEd.
			d_editor = registerEd(new VerboseCurveEditor(unit, false, getTimeRange()));
			final GridBagHelper gbl = new GridBagHelper(this, false);
			gbl.addRow(Intl.intl("Time:"), d_editor, 1.0, 0);
			gbl.finalizeRows();
		}

		@Override
		public void add(final GridBagHelper gbl) {
			gbl.add(this, 1.0);
		}

		@Override
		protected void loadValue(IWaitUntilSrc.SimpleWaitUntilSrc value) {
			d_editor.setValue(value.d_waitTime);
		}

		@Override
		protected IWaitUntilSrc.SimpleWaitUntilSrc saveValue() {
			return new IWaitUntilSrc.SimpleWaitUntilSrc(d_editor.getValue());
		}

		/**
		 * Adds no rule beyond the base validation of the registered curve editor.
		 */
		@Override
		public boolean validateData(final boolean showMsg, final boolean highlightCtrls) {
			if (!super.validateData(showMsg, highlightCtrls)) return false;
			return true;
		}
	}

	private static class ListWaitSrcEditor extends AValEditor<IWaitUntilSrc.ListedWaitUntilSrc> {

		private final guiTable d_table;

		public ListWaitSrcEditor(final int unit) {
			super(IWaitUntilSrc.ListedWaitUntilSrc.class);
			final String[] cols = new String[] { Intl.intl("Time") };
			final Class<?>[] colTypes = new Class<?>[] { UnitDouble.class };
			// A table with one fixed column of UnitDouble values, one per scheduled time.
			final guiTableEditor tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(cols, colTypes), 30);
			d_table = registerEd(tableEditor.getTable());
			d_table.addValueChangedListener("value");
			// Cells are edited and shown in the application's unit system unit for the given unit
			// code.
			d_table.getColumnModel().getColumn(0)
					.setCellEditor(new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getUnit(unit)));
			// Null cells are disallowed in the table. saveValue and validateData still skip null
			// cells.
			d_table.setNullValuesAllowed(false);
			d_table.autoSizeColumns(500);
			d_table.getColumnModel().getColumn(0).setPreferredWidth(200);
			// Caps the visible height at 500 pixels. A table with a preferred height of 800 gets a
			// 500-pixel viewport that scrolls, while one of 300 keeps 300.
			d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width, Math.min(500,
					d_table.getPreferredSize().height)));
			final GridBagHelper gbl = new GridBagHelper(this);
			gbl.addRow(tableEditor);
			gbl.finalizeRows();
		}

		@Override
		public void add(final GridBagHelper gbl) {
			gbl.addRow(this, 1.0);
		}

		@Override
		protected void loadValue(IWaitUntilSrc.ListedWaitUntilSrc value) {
			// Listeners are stripped so that clearing and refilling the rows does not fire
			// value-change events. They are restored at the end of the method.
			final IListenerStripper listenerStripper = guiUtil.stripListeners(d_table);
			final guiDefaultTableModel table = (guiDefaultTableModel) d_table.getModel();
			// Rows are removed from last to first so that the remaining indices stay valid while
			// deleting.
			for (int i = table.getRowCount() - 1; i >= 0; --i) {
				table.removeRow(i);
			}
			if (value != null) {
				final List<ICurve> times = value.d_goTimes;
				for (int i = 0; i < times.size(); ++i) {
					// Only each curve's average is shown, so a varying curve is flattened here.
					// saveValue then writes it back as a ConstantCurve.
					table.setValueAt(times.get(i).getAvg(), i, 0);
				}
			}
			listenerStripper.restore();
		}

		@Override
		protected IWaitUntilSrc.ListedWaitUntilSrc saveValue() {
			final guiDefaultTableModel table = (guiDefaultTableModel) d_table.getModel();
			final int rowCount = table.getRowCount();
			final List<ICurve> times = new ArrayList<>(rowCount);
			// Blank cells are skipped, so the saved list holds only the filled rows, in table
			// order.
			for (int row = 0; row < rowCount; ++row) {
				final UnitDouble t = (UnitDouble) table.getValueAt(row, 0);
				if (t != null) {
					times.add(new ConstantCurve(t));
				}
			}
			return new IWaitUntilSrc.ListedWaitUntilSrc(times);
		}

		@Override
		public boolean validateData(final boolean showMsg, final boolean highlightCtrls) {
			if (!super.validateData(showMsg, highlightCtrls)) return false;
			final guiDefaultTableModel table = (guiDefaultTableModel) d_table.getModel();
			final UnitDoubleVR range = getTimeRange();
			UnitDouble prev = null;
			final int rowCount = table.getRowCount();
			for (int row = 0; row < rowCount; ++row) {
				final UnitDouble t = (UnitDouble) table.getValueAt(row, 0);
				if (t != null) {
					if (prev != null) {
						if (t.compareTo(prev) <= 0) {
							d_table.flagInvalidCell(row, 0, showMsg, highlightCtrls, Intl.intl(
									"Wait times must be listed in ascending order."));
							return false;
						}
						// Tracks the last non-empty time, so empty rows between values do not
						// break the order check.
						prev = t;
					} else {
						if (!range.checkValue(t)) {
							final String rangeDescription = range.describeRange();
							d_table.flagInvalidCell(row, 0, showMsg, highlightCtrls, rangeDescription);
							return false;
						}
						prev = t;
					}
				}
			}
			return true;
		}
	}

	private static class IntervalWaitSrcEditor extends AValEditor<IWaitUntilSrc.CycledWaitUntilSrc> {

		/**
		 * Both the offset and the interval editors use the same positive time range.
		 */
		private VerboseCurveEditor d_initTimeEditor;
		private VerboseCurveEditor d_intervalEditor;

		public IntervalWaitSrcEditor(final int unit) {
			super(IWaitUntilSrc.CycledWaitUntilSrc.class);
			final UnitDoubleVR timeRange = getTimeRange();
			d_initTimeEditor = registerEd(new VerboseCurveEditor(unit, false, timeRange));
			d_intervalEditor = registerEd(new VerboseCurveEditor(unit, false, timeRange));
			final GridBagHelper gbl = new GridBagHelper(this, false);
			gbl.addRow(new guiLabel(Intl.intl("Time offset:")), d_initTimeEditor, 1.0, 0);
			gbl.addRow(new guiLabel(Intl.intl("Time interval:")), d_intervalEditor, 1.0, 0);
			gbl.finalizeRows();
		}

		@Override
		public void add(final GridBagHelper gbl) {
			gbl.add(this, 1.0);
		}

		@Override
		protected void loadValue(IWaitUntilSrc.CycledWaitUntilSrc value) {
			// Both editors have their listeners stripped while the two fields are filled, so
			// loading does not fire change events.
			final IListenerStripper ls1 = guiUtil.stripListeners(d_initTimeEditor);
			final IListenerStripper ls2 = guiUtil.stripListeners(d_intervalEditor);
			d_initTimeEditor.setValue(value.d_initialTime);
			d_intervalEditor.setValue(value.d_intervalTime);
			ls1.restore();
			ls2.restore();
		}

		@Override
		protected IWaitUntilSrc.CycledWaitUntilSrc saveValue() {
			final ICurve initTime = d_initTimeEditor.getValue();
			final ICurve intervalTime = d_intervalEditor.getValue();
			return new IWaitUntilSrc.CycledWaitUntilSrc(initTime, intervalTime);
		}

		@Override
		public boolean validateData(final boolean showMsg, final boolean highlightCtrls) {
			// Beyond the base checks, both fields must hold a value. The message is shown only
			// when showMsg is set.
			if (!super.validateData(showMsg, highlightCtrls)) return false;
			final ICurve initTime = d_initTimeEditor.getValue();
			final ICurve intervalTime = d_intervalEditor.getValue();
			if (initTime == null || intervalTime == null) {
				if (showMsg) {
					guiDialog.showInvalidEntryMessage(this, Intl.intl("A value must be entered for all parameters."));
				}
				return false;
			}
			return true;
		}
	}
}
