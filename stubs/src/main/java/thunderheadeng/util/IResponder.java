// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): asks for a response (e.g. the user, through a dialog).
package thunderheadeng.util;

public interface IResponder<T> {
	/** Asks a question with the given options and returns the one chosen (<code>def</code> if none is). */
	T getResponse(String title, String message, T def, T[] options);
}
