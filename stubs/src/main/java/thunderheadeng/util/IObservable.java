// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): something observers can watch.
package thunderheadeng.util;

public interface IObservable {
	/** Adds an observer; if <code>always</code>, it is told of every change, else only while it is not already being told. */
	void addObserver(IObserver o, boolean always);

	void deleteObserver(IObserver o);
}
