// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): urn helpers.
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UrnUtil {
	/** An infinite urn of the members with the given weights. */
	public static <T> Urn<T> newUrn(Map<T, Double> weights) {
		List<T> values = new ArrayList<>(weights.keySet());
		double[] w = new double[values.size()];
		for (int i = 0; i < w.length; i++)
			w[i] = weights.get(values.get(i));
		return new Urn<>(values, w, false);
	}

	/** The same members and weights, drawn with replacement. */
	public static <T> Urn<T> makeInfinite(IUrn<T> urn) {
		return newUrn(urn.getWeights());
	}

	/**
	 * A finite urn of <code>count</code> balls, each member getting a share of the balls in proportion to its
	 * weight (largest remainders get the balls left over).
	 */
	public static <T> Urn<T> makeFinite(IUrn<T> urn, int count) {
		Map<T, Double> weights = urn.getWeights();
		List<T> members = new ArrayList<>(weights.keySet());
		int[] n = new int[members.size()];
		double[] rest = new double[n.length];
		int given = 0;
		for (int i = 0; i < n.length; i++) {
			double share = weights.get(members.get(i)) * count;
			n[i] = (int) Math.floor(share);
			rest[i] = share - n[i];
			given += n[i];
		}
		for (; given < count && n.length > 0; given++) {
			int best = 0;
			for (int i = 1; i < n.length; i++)
				if (rest[i] > rest[best])
					best = i;
			n[best]++;
			rest[best] = -1;
		}
		List<T> balls = new ArrayList<>(count);
		for (int i = 0; i < n.length; i++)
			for (int k = 0; k < n[i]; k++)
				balls.add(members.get(i));
		return new Urn<>(balls, null, true);
	}

	/** The member with the largest weight. */
	public static <T> T getDominant(IUrn<T> urn) {
		T best = null;
		double bestW = Double.NEGATIVE_INFINITY;
		for (Map.Entry<T, Double> e : urn.getWeights().entrySet())
			if (e.getValue() > bestW) {
				best = e.getKey();
				bestW = e.getValue();
			}
		return best;
	}
}
