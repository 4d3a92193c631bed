/*
 * Edits a log-normal curve with four unit-aware fields: min, max, and the location and scale
 * parameters. The fields are laid out in two rows. saveValue passes them to the LogNormCurve
 * constructor in that order, and loadValue fills them from the curve's getters. validateData runs
 * base field validation first, then rejects min above max and a negative scale.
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
import thunderheadeng.util.stat.LogNormCurve;

/**
 * Log normal distribution editor.
 */
public class LogNormEditor extends AValEditor<LogNormCurve> {
  private ValueField<UnitDouble> d_min, d_max;
  private ValueField<UnitDouble> d_logMean, d_logStDev;

  public LogNormEditor(int unit) {
    this(unit, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
  }

  public LogNormEditor(int unit, UnitDoubleVR range) {
    super(LogNormCurve.class);

    // Each call creates a new field starting at 0.0 in the unit's SI unit, limited to the range
    // and registered with the base editor, so the four fields are identical until loaded.
    Supplier<ValueField<UnitDouble>> ef = () ->
        registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, unit), range, unit));
    d_min = ef.get();
    d_max = ef.get();
    d_logMean = ef.get();
    d_logStDev = ef.get();

    // layout components
    guiLabel muLbl = new guiLabel(Intl.intl("Location (\u03bc):"));
    muLbl.setToolTipText(Intl.intl("Location parameter (\u03bc) is the normal mean of this lognormal distribution."));
    guiLabel sigmaLbl = new guiLabel(Intl.intl("Scale (\u03c3):"));
    sigmaLbl.setToolTipText(Intl.intl("Scale parameter (\u03c3) is the normal std. dev. of this lognormal distribution - it must be positive or zero."));

    GridBagHelper h = new GridBagHelper(this, false);
    h.addRow(Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max);
    h.addRow(muLbl, d_logMean, sigmaLbl, d_logStDev);
    h.finalizeRows();
  }

  @Override
  public void add(GridBagHelper h) {
    h.add(this, 1.0);
  }

  @Override
  public void loadValue(LogNormCurve curve) {
    d_min.setValue(curve.getMin());
    d_max.setValue(curve.getMax());
    d_logMean.setValue(curve.getAvg());
    d_logStDev.setValue(curve.getStDev());
  }

  @Override
  public LogNormCurve saveValue() {
    // The argument order min, max, location, scale must match the LogNormCurve constructor.
    return new LogNormCurve(d_min.getValue(), d_max.getValue(), d_logMean
        .getValue(), d_logStDev.getValue());
  }

  //
  // Validation methods
  //

  @Override
  public boolean validateData(boolean showMsg, boolean all) {
    // Range checks on each field come first, so the cross-field checks below only see values that
    // passed them.
    if (!super.validateData(showMsg, all))
      return false;

    // Check that max >= min
    if (d_min.getValue().sub(d_max.getValue()).getValueNoUnit() > 0.0) {
      if (showMsg)
        guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
      return false;
    }

    // Check that std dev >= 0
    if (d_logStDev.getValue().getValueNoUnit() < 0.0) {
      if (showMsg)
        guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Location parameter >= 0"));
      return false;
    }

    return true;
  }
}
