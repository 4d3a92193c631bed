// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): an observer of batched events.
package thunderheadeng.util;

public interface IEventObserver {
	/** Called once per batch of events; query the batch through <code>events</code>. */
	void update(Events events);
}
