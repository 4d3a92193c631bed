// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): an observer of an IObservable.
package thunderheadeng.util;

public interface IObserver {
	/** Called when <code>source</code> has changed. */
	void update(IObservable source, Object arg);
}
