/*
 * Edits a uniform curve with two unit-aware fields, min and max, which share one row. Both fields
 * are registered so base validation checks each one against the range. validateData then requires
 * min to be no larger than max. The result is saved as a new UniformCurve.
 */
package merlin.gui.stat;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;
import merlin.gui.value.EditValDlg;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Uniform distribution editor.
 */
public class UniformEditor extends AValEditor<UniformCurve> {
  public ValueField<UnitDouble> d_min, d_max;

  public UniformEditor(int unit) {
    this(unit, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
  }

  public UniformEditor(int unit, UnitDoubleVR range) {
    super(UniformCurve.class);

    // Each call builds a field starting at 0.0 in the unit's SI unit, limited to the range, and
    // registers it with the base editor.
    Supplier<ValueField<UnitDouble>> ef = () ->
        registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, unit), range, unit));
    d_min = ef.get();
    d_max = ef.get();

    // layout components
    GridBagHelper h = new GridBagHelper(this, false);
    h.addRow(Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max);
    h.finalizeRows();
  }

  @Override
  public void add(GridBagHelper h) {
    h.add(this, 1.0);
  }

  @Override
  public UniformCurve saveValue() {
    return new UniformCurve(d_min.getValue(), d_max.getValue());
  }

  @Override
  public void loadValue(UniformCurve curve) {
    d_min.setValue(curve.getMin());
    d_max.setValue(curve.getMax());
  }

  //
  // Validation methods
  //

  @Override
  public boolean validateData(boolean showMsg, boolean all) {
    if (!super.validateData(showMsg, all))
      return false;

    // Check that max >= min
    UnitDouble min = d_min.getValue();
    UnitDouble max = d_max.getValue();

    // Both values are read in min's unit, so fields shown in different units are still compared on
    // one scale.
    Unit unit = min.getUnit();
    // The comparison is strict, so min equal to max, such as 2 and 2, passes.
    if (min.getValue(unit) > max.getValue(unit)) {
      if (showMsg)
        EditValDlg.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
      return false;
    }

    return true;
  }

}
