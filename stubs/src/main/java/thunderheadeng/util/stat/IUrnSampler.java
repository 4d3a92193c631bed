// Stand-in for Thunderhead Engineering's thunderheadeng.util.stat library (not available): draws members from an urn one after another.
package thunderheadeng.util.stat;

public interface IUrnSampler<T> {
	/** The member drawn last (one is drawn when the sampler is made). */
	T getCurrentSample();

	/** Draws the next member and returns it. */
	T sampleNext();
}
