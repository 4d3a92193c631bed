/*
 * Turns a wait-until source into display text based on its concrete kind. A single source shows
 * its time, a cycled source shows "Periodic: [offset, interval]", and a listed source shows
 * "Scheduled: [times]". Any other value, including null, gives an empty string. Each time is
 * formatted by guiCurveUtil.format with 1 as its second argument.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.guiCurveUtil;

public class guiWaitSrcUtil {

	public static String format(IWaitUntilSrc val, boolean isModel) {
		if (val instanceof IWaitUntilSrc.SimpleWaitUntilSrc) {
			final String time = guiCurveUtil.format(((IWaitUntilSrc.SimpleWaitUntilSrc) val).d_waitTime, 1);
			return String.format(Intl.intl("%s"), time);
		} else if (val instanceof IWaitUntilSrc.CycledWaitUntilSrc) {
			final IWaitUntilSrc.CycledWaitUntilSrc c = (IWaitUntilSrc.CycledWaitUntilSrc) val;
			final String s = String.format("[%s, %s]", guiCurveUtil.format(c.d_initialTime, 1),
					guiCurveUtil.format(c.d_intervalTime, 1));
			return String.format(Intl.intl("Periodic: %s"), s);
		} else if (val instanceof IWaitUntilSrc.ListedWaitUntilSrc) {
			final StringBuilder sb = new StringBuilder();
			sb.append('[');
			final IWaitUntilSrc.ListedWaitUntilSrc p = (IWaitUntilSrc.ListedWaitUntilSrc) val;
			int count = p.d_goTimes.size();
			// When isModel is false, only the first time is listed. For example, a list of three
			// times gives "[t1,...]", while with isModel true all three appear and no ellipsis is
			// added.
			if (!isModel && count > 1) count = 1;
			for (int j = 0; j < count; ++j) {
				if (j != 0) sb.append(',');
				String v = guiCurveUtil.format(p.d_goTimes.get(j), 1);
				sb.append(v);
			}
			// The ellipsis is added only when some times were left out, so an empty list shows
			// "[]".
			if (p.d_goTimes.size() > count) {
				sb.append(",...");
			}
			sb.append(']');
			final String s = sb.toString();
			return String.format(Intl.intl("Scheduled: %s"), s);
		} else {
			return "";
		}
	}
}
