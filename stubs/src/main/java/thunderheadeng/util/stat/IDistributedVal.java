// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): a value drawn from a distribution.
package thunderheadeng.util.stat;

import java.util.Random;

public interface IDistributedVal<T> {
	/** Draws a value using <code>rnd</code>. */
	T getValue(Random rnd);
}
