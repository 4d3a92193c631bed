package merlin.gui.stat;

import merlin.gui.guiUtil;

import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Set of utilities to create curve displays.
 */
public class guiCurveUtil {
  /**
   * Formats a curve for display.
   *
   * @param c  curve
   * @return display text
   */
  public static String format(ICurve c) {
    // Passes -1 as the digit count.
    return format(c, -1);
  }

  /**
   * Formats a curve for display.
   *
   * @param c          curve
   * @param numDigits  digit count passed to the value formatter
   * @return display text
   */
  public static String format(ICurve c, int numDigits) {
    // Normal and log-normal use the same "u=… s=… [min, max]" layout, so the text alone does not
    // show which one it is.
    if (c instanceof StdNormCurve) {
      StdNormCurve cn = (StdNormCurve) c;
      return String.format("u=%s s=%s [%s, %s]",
          guiUtil.format(cn.getAvg(), numDigits),
          guiUtil.format(cn.getStdDev(), numDigits),
          guiUtil.format(cn.getMin(), numDigits),
          guiUtil.format(cn.getMax(), numDigits));
    } else if (c instanceof UniformCurve) {
      UniformCurve cu = (UniformCurve) c;
      // A uniform curve shows only its bounds, as "[min, max]".
      return String.format("[%s, %s]",
          guiUtil.format(cu.getMin(), numDigits),
          guiUtil.format(cu.getMax(), numDigits));
    } else if (c instanceof ConstantCurve) {
      ConstantCurve cc = (ConstantCurve) c;
      // A constant is shown by its getMax() value alone.
      return guiUtil.format(cc.getMax(), numDigits);
    } else if (c instanceof LogNormCurve) {
      LogNormCurve cl = (LogNormCurve) c;
      return String.format("u=%s s=%s [%s, %s]",
          guiUtil.format(cl.getAvg(), numDigits),
          guiUtil.format(cl.getStDev(), numDigits),
          guiUtil.format(cl.getMin(), numDigits),
          guiUtil.format(cl.getMax(), numDigits));
    }
    // Null, or any type not listed above, formats as an empty string.
    return "";
  }
}
