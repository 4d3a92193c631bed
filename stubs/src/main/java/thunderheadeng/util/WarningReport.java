// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): the warnings gathered by a task.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WarningReport<T extends IWarning> implements Iterable<T> {
	private final List<T> d_warnings = new ArrayList<>();

	public void add(T warning) {
		d_warnings.add(warning);
	}

	@Override
	public Iterator<T> iterator() {
		return d_warnings.iterator();
	}
}
