// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): weighted members drawn at random.
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;

/** Members with weights (summing to 1); {@link #getValue(java.util.Random)} draws one by weight. */
public interface IUrn<T> extends IDistributedVal<T> {
	/** A new map of each distinct member to its total weight, in order. */
	Map<T, Double> getWeights();

	/** Adds each distinct member to <code>out</code>. */
	void getUnique(Collection<? super T> out);

	/** A new collection of the given class (made with its no-argument constructor) holding each distinct member. */
	@SuppressWarnings("rawtypes")
	<C extends Collection> C getUnique(Class<C> type);
}
