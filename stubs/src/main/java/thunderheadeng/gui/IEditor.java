// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): an editor panel for one object at a time.
package thunderheadeng.gui;

import java.util.Observer;

public interface IEditor<T> {
	/** Shows the object's values (null: nothing to show). */
	void init(T obj);

	boolean isModified();

	/** Writes the edited values into the object and returns it. */
	T commit(T obj);

	/** The object as it would be with the edited values (by default the object itself). */
	default T preview(T obj) {
		return obj;
	}

	guiPanel getEditorPanel();

	/** Observers are told of every edit. */
	void addObserver(Observer o);

	void removeObserver(Observer o);
}
