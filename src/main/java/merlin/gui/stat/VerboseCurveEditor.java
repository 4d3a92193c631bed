/*
 * Offers a choice of curve kinds, chosen by a bit mask, as entries of a MultiValEditor: constant,
 * uniform, normal and log-normal, in that order. getEntries builds one entry per selected bit.
 * Each entry pairs an editor with a non-null acceptance test, an enabled supplier and a CurveUtil
 * converter bound to the unit index. With inline set, the distribution editors are embedded
 * directly. Otherwise each is wrapped in a button-mode popup that creates its editor from a
 * factory.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.stat.CurveUtil;
import merlin.gui.value.AValEditor;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Verbose curve editor.
 */
public class VerboseCurveEditor extends MultiValEditor<ICurve> {
  /**
   * Constant option.
   */
  public static final int OPT_CONSTANT = 1 << 0;

  /**
   * Uniform option.
   */
  public static final int OPT_UNIFORM = 1 << 1;

  /**
   * Normal option.
   */
  public static final int OPT_NORM = 1 << 2;

  /**
   * Log normal option.
   */
  public static final int OPT_LOGNORM = 1 << 3;

  /**
   * Combination of all options.
   */
  public static final int OPT_ALL = 0x0F;

  /**
   * Gets the entries.
   *
   * @param unit  the unit standard
   * @param opts  options
   * @param inline if editors should be shown in-line or presented in a dialog
   * @param range  range
   * @return entries
   */
  public static Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> getEntries(
      int unit, int opts, boolean inline, UnitDoubleVR range) {
    List<MultiValEditor.Entry<ICurve, ? extends ICurve>> entries = new ArrayList<>();

    // An option counts as present only when all of its bits are set in opts. For example, opts 5
    // (constant plus normal) excludes OPT_UNIFORM because 2 & 5 is 0, not 2.
    final IntPredicate hasOpt = k -> (k & opts) == k;

    // editors
    ConstantEditor constEd = new ConstantEditor(unit, range);
    {
      if (hasOpt.test(OPT_CONSTANT)) {
        // The entry accepts any non-null curve and converts it to a constant curve in the given
        // unit before editing.
        entries.add(new MultiValEditor.Entry<>(Intl.intl("Constant"), Intl.intl("Enter a constant value."),
            constEd, cv -> cv != null,
            () -> true, cv -> CurveUtil.toConstantCurve(cv, unit)));
      }

      // Initialize editors as in-line
      BooleanSupplier normEnabled = () -> true;
      BooleanSupplier uniformEnabled = () -> true;
      BooleanSupplier logNormEnabled = () -> true;
      AValEditor normEd, uniformEd, logNormEd;

      // With inline set, the three editors are embedded, and their enabled suppliers stay constant
      // true.
      if (inline) {
        normEd = new NormEditor(unit, range);
        uniformEd = new UniformEditor(unit, range);
        logNormEd = new LogNormEditor(unit, range);
      } else {
        // Switch to a popup editor
        DlgCurveEditor<StdNormCurve> ned =
            new DlgCurveEditor<>(StdNormCurve.class,
                () -> new NormEditor(unit, range),
                Intl.intl("Normal Distribution"));
        DlgCurveEditor<UniformCurve> ued =
            new DlgCurveEditor<>(UniformCurve.class,
                () -> new UniformEditor(unit, range),
                Intl.intl("Uniform Distribution"));
        DlgCurveEditor<LogNormCurve> lned =
            new DlgCurveEditor<>(LogNormCurve.class,
                () -> new LogNormEditor(unit, range),
                Intl.intl("Log Normal Distribution"));

        // In popup mode, each entry's enabled supplier is bound to its popup's editValue, so that
        // call runs whenever MultiValEditor checks the supplier, and its result is the answer.
        normEnabled = ned::editValue;
        uniformEnabled = ued::editValue;
        logNormEnabled = lned::editValue;

        normEd = ned;
        uniformEd = ued;
        logNormEd = lned;
      }

      // The shared editor variables are raw AValEditor, so each converter casts its argument back
      // to ICurve.
      if (hasOpt.test(OPT_UNIFORM)) {
        entries.add(new MultiValEditor.Entry<>(Intl.intl("Uniform"), Intl.intl("Enter a uniform distribution."),
            uniformEd, cn -> cn != null,
            uniformEnabled, cn -> CurveUtil.toUniformCurve((ICurve) cn, unit)));
      }

      if (hasOpt.test(OPT_NORM)) {
        entries.add(new MultiValEditor.Entry<>(Intl.intl("Normal"), Intl.intl("Enter a normal distribution."),
            normEd, cn -> cn != null,
            normEnabled, cn -> CurveUtil.toStdNormCurve((ICurve) cn, unit)));
      }

      if (hasOpt.test(OPT_LOGNORM)) {
        entries.add(new MultiValEditor.Entry<>(Intl.intl("Log-normal"), Intl.intl("Enter a log normal distribution."),
            logNormEd, cn -> cn != null,
            logNormEnabled, cn -> CurveUtil.toLogNormCurve((ICurve) cn, unit)));
      }
    }

    return entries;
  }

  public VerboseCurveEditor(int unit, boolean inline) {
    this(unit, inline, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
  }

  public VerboseCurveEditor(int unit, boolean inline, UnitDoubleVR range) {
    this(unit, inline, OPT_ALL, range);
  }

  public VerboseCurveEditor(int unit, boolean inline, int opts) {
    this(unit, inline, opts, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
  }

  public VerboseCurveEditor(int unit, boolean inline, int opts, UnitDoubleVR range) {
    // The entries are fixed at construction; the option mask and the inline flag cannot change
    // afterwards.
    super(ICurve.class, getEntries(unit, opts, inline, range), false);
  }

  private static class DlgCurveEditor<T extends ICurve> extends PopupValEditor<T> {
    public DlgCurveEditor(Class<T> cls, Supplier<? extends IValEditor<T>> edFac, String name) {
      // The popup shows the curve through guiCurveUtil.format with its default digit count.
      super(Mode.BUTTON, cls, name, edFac, cn -> guiCurveUtil.format(cn));
    }
  }
}
