/*
 * Edits a normal curve with four unit-aware fields: min, max, mean and standard deviation. The
 * fields are laid out in two rows. saveValue builds a StdNormCurve from them in that order, and
 * loadValue fills them back. validateData runs base field validation, then checks in order that
 * min is at most max, that the mean lies within them, and that the deviation is not negative. Only
 * the first failing rule is reported.
 */
package merlin.gui.stat;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.StdNormCurve;

/**
 * Normal distribution editor.
 */
public class NormEditor extends AValEditor<StdNormCurve> {
  private ValueField<UnitDouble> d_min, d_max;
  private ValueField<UnitDouble> d_mean, d_stdDev;

  public NormEditor(int unit) {
    this(unit, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
  }

  public NormEditor(int unit, UnitDoubleVR range) {
    super(StdNormCurve.class);

    // Each call creates a new registered field starting at 0.0 in the unit's SI unit and limited
    // to the range.
    Supplier<ValueField<UnitDouble>> ef = () ->
        registerEd(MerlinValueFields.udFld(new UnitDouble(0.0, SIUS.unit(unit)), range, unit));
    d_min = ef.get();
    d_max = ef.get();
    d_mean = ef.get();
    d_stdDev = ef.get();

    // layout components
    guiLabel meanLbl = new guiLabel(Intl.intl("Mean (\u03bc):"));
    meanLbl.setToolTipText("The mean or average of this normal distribution.");
    guiLabel sigmaLbl = new guiLabel(Intl.intl("Std. Dev. (\u03c3):"));
    sigmaLbl.setToolTipText("The standard deviation of this normal distribution.");

    GridBagHelper h = new GridBagHelper(this, false);
    h.addRow(Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max);
    h.addRow(meanLbl, d_mean, sigmaLbl, d_stdDev);
    h.finalizeRows();
  }

  @Override
  public void add(GridBagHelper h) {
    h.add(this, 1.0);
  }

  @Override
  public StdNormCurve saveValue() {
    // The argument order min, max, mean, deviation must match the StdNormCurve constructor.
    return new StdNormCurve(d_min.getValue(), d_max.getValue(), d_mean.getValue(), d_stdDev.getValue());
  }

  @Override
  public void loadValue(StdNormCurve curve) {
    d_min.setValue(curve.getMin());
    d_max.setValue(curve.getMax());
    d_mean.setValue(curve.getAvg());
    d_stdDev.setValue(curve.getStdDev());
  }

  //
  // Validation methods
  //

  @Override
  public boolean validateData(boolean showMsg, boolean all) {
    // Per-field validation runs first; a failure there stops before the cross-field checks.
    if (!super.validateData(showMsg, all))
      return false;

    // Check that max >= min
    UnitDouble min = d_min.getValue();
    UnitDouble max = d_max.getValue();
    // Min minus max above zero means min exceeds max; equal bounds are allowed.
    if (min.sub(max).getValueNoUnit() > 0.0) {
      if (showMsg)
        guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
      return false;
    }

    // Check that min <= mean <= max
    UnitDouble avg = d_mean.getValue();
    // Both bounds are inclusive. For example, with min 0 and max 10, a mean of 12 gives avg minus
    // max = 2 > 0 and is rejected, and a mean of 10 passes.
    if (min.sub(avg).getValueNoUnit() > 0.0 || avg.sub(max).getValueNoUnit() > 0.0) {
      if (showMsg)
        guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Mean <= Max"));
      return false;
    }

    // Check that std dev >= 0
    if (d_stdDev.getValue().getValueNoUnit() < 0.0) {
      if (showMsg)
        guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: StdDev >= 0"));
      return false;
    }

    return true;
  }
}
