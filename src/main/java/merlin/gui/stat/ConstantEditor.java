/*
 * Edits a constant curve through one unit-aware field that is bounded by the given range. The
 * field is registered so base validation covers it. Saving wraps the field's value in a new
 * ConstantCurve.
 */
package merlin.gui.stat;

import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * Constant editor.
 */
public class ConstantEditor extends AValEditor<ConstantCurve> {
  private final ValueField<UnitDouble> d_fldConst;

  public ConstantEditor(int unit, UnitDoubleVR range) {
    super(ConstantCurve.class);

    d_fldConst = registerEd(MerlinValueFields.udFld(range, unit));

    // layout components
    GridBagHelper h = new GridBagHelper(this, false);
    h.addRow(d_fldConst);
    h.finalizeRows();
  }

  @Override
  public void add(GridBagHelper h) {
    h.add(d_fldConst, GridBagHelper.Fill.HORIZONTAL);
  }

  @Override
  protected ConstantCurve saveValue() {
    // The field's value becomes the constant of a new ConstantCurve on each save.
    return new ConstantCurve(d_fldConst.getValue());
  }

  @Override
  public void loadValue(ConstantCurve curve) {
    // The curve's max is read as its constant value.
    d_fldConst.setValue(curve.getMax());
  }

}
