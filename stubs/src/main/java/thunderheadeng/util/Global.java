// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): number formatting.
package thunderheadeng.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class Global {
	/** Digits shown after the decimal point when none are asked for. */
	public static final int DEF_DIGITS = 6;

	/** Formats with up to {@link #DEF_DIGITS} decimals, dropping trailing zeros. */
	public static String format(double value) {
		return format(value, DEF_DIGITS);
	}

	/** Formats with up to <code>digits</code> decimals, dropping trailing zeros. */
	public static String format(double value, int digits) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		StringBuilder pattern = new StringBuilder("0");
		if (digits > 0)
			pattern.append('.');
		for (int i = 0; i < digits; i++)
			pattern.append('#');
		DecimalFormat f = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
		f.setRoundingMode(RoundingMode.HALF_UP);
		String s = f.format(value);
		return s.equals("-0") ? "0" : s;
	}

	/** Formats a value given in <code>unit</code>; the unit itself is not written. */
	public static String format(double value, Unit<?> unit) {
		return format(value);
	}

	/** Formats a value followed by its unit, e.g. "1.5 m". */
	public static String format(UnitDouble value) {
		String u = value.getUnit().toString();
		String v = format(value.getValueNoUnit());
		return u.isEmpty() ? v : v + " " + u;
	}
}
