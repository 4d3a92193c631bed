// Stand-in for Thunderhead Engineering's thunderheadeng.util.filters library (not available): a biquad (second-order) filter.
package thunderheadeng.util.filters;

/** A second-order IIR filter, with the coefficients of the audio EQ cookbook. */
public class EQBiquadFilter {
	private final double d_b0, d_b1, d_b2, d_a1, d_a2;
	private double d_x1, d_x2, d_y1, d_y2;

	private EQBiquadFilter(double b0, double b1, double b2, double a0, double a1, double a2) {
		d_b0 = b0 / a0;
		d_b1 = b1 / a0;
		d_b2 = b2 / a0;
		d_a1 = a1 / a0;
		d_a2 = a2 / a0;
	}

	/**
	 * A low-pass filter.
	 *
	 * @param f0         cut-off frequency
	 * @param sampleFreq sampling frequency (same unit as f0)
	 * @param q          quality factor
	 * @param dbGain     gain of the pass band in dB (0 for none)
	 */
	public static EQBiquadFilter lfp(double f0, double sampleFreq, double q, double dbGain) {
		double w0 = 2 * Math.PI * f0 / sampleFreq;
		double cos = Math.cos(w0), alpha = Math.sin(w0) / (2 * q);
		double g = Math.pow(10, dbGain / 20);
		return new EQBiquadFilter(g * (1 - cos) / 2, g * (1 - cos), g * (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
	}

	/** Feeds the next sample in and returns the next filtered sample. */
	public double filter(double x) {
		double y = d_b0 * x + d_b1 * d_x1 + d_b2 * d_x2 - d_a1 * d_y1 - d_a2 * d_y2;
		d_x2 = d_x1;
		d_x1 = x;
		d_y2 = d_y1;
		d_y1 = y;
		return y;
	}
}
