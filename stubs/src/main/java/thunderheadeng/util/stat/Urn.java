// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): weighted members drawn at random.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Members with weights. An infinite urn is drawn from with replacement (each draw by weight); a finite
 * urn holds balls that its sampler draws without replacement, in random order, refilling when empty.
 */
public class Urn<T> implements IUrn<T>, Serializable {
	private static final long serialVersionUID = 1L;

	private final List<T> d_values;
	private final double[] d_weights;
	private final boolean d_finite;

	/** An infinite urn of the members, all weighted equally. */
	@SafeVarargs
	public Urn(T... values) {
		this(Arrays.asList(values), null, false);
	}

	/** An infinite urn of the members, all weighted equally. */
	public Urn(Collection<? extends T> values) {
		this(new ArrayList<>(values), null, false);
	}

	/** Weights are normalised to sum to 1; null weights mean equal weights. */
	Urn(List<T> values, double[] weights, boolean finite) {
		d_values = new ArrayList<>(values);
		d_weights = new double[d_values.size()];
		double sum = 0;
		for (int i = 0; i < d_weights.length; i++)
			sum += (d_weights[i] = weights == null ? 1 : weights[i]);
		for (int i = 0; i < d_weights.length; i++)
			d_weights[i] = sum > 0 ? d_weights[i] / sum : 1.0 / d_weights.length;
		d_finite = finite;
	}

	/** Every member (a member may appear more than once). */
	public List<T> getValues() {
		return Collections.unmodifiableList(d_values);
	}

	@Override
	public T getValue(Random rnd) {
		if (d_values.isEmpty())
			return null;
		double r = rnd.nextDouble();
		for (int i = 0; i < d_weights.length; i++) {
			r -= d_weights[i];
			if (r < 0)
				return d_values.get(i);
		}
		return d_values.get(d_values.size() - 1);
	}

	@Override
	public Map<T, Double> getWeights() {
		Map<T, Double> ret = new LinkedHashMap<>();
		for (int i = 0; i < d_weights.length; i++)
			ret.merge(d_values.get(i), d_weights[i], Double::sum);
		return ret;
	}

	@Override
	public void getUnique(Collection<? super T> out) {
		out.addAll(new LinkedHashSet<>(d_values));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public <C extends Collection> C getUnique(Class<C> type) {
		try {
			C ret = type.getDeclaredConstructor().newInstance();
			getUnique(ret);
			return ret;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot make a " + type.getName(), e);
		}
	}

	/** A sampler drawing from this urn with <code>rnd</code>. */
	public IUrnSampler<T> getSampler(final Random rnd) {
		return new IUrnSampler<T>() {
			private final List<T> d_balls = new ArrayList<>();
			private T d_current = sampleNext();

			@Override
			public T getCurrentSample() {
				return d_current;
			}

			@Override
			public T sampleNext() {
				if (!d_finite)
					return d_current = getValue(rnd);
				if (d_balls.isEmpty()) {
					d_balls.addAll(d_values);
					Collections.shuffle(d_balls, rnd);
				}
				return d_current = d_balls.isEmpty() ? null : d_balls.remove(d_balls.size() - 1);
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Urn))
			return false;
		Urn<?> o = (Urn<?>) obj;
		return d_finite == o.d_finite && d_values.equals(o.d_values) && Arrays.equals(d_weights, o.d_weights);
	}

	@Override
	public int hashCode() {
		return d_values.hashCode() * 31 + Arrays.hashCode(d_weights);
	}

	@Override
	public String toString() {
		return getWeights().toString();
	}
}
