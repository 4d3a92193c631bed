// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): makes numbered names that are not yet in use.
package thunderheadeng.util;

import java.util.HashSet;
import java.util.Set;

/** Makes names "prefix1", "prefix2", ... skipping the names registered as used. */
public class NameGenerator {
	private final String d_prefix;
	private final Set<String> d_used = new HashSet<>();

	public NameGenerator(String prefix) {
		d_prefix = prefix;
	}

	/** The first numbered name that is not registered. */
	public String generateName() {
		for (int i = 1;; i++) {
			String name = d_prefix + i;
			if (!d_used.contains(name))
				return name;
		}
	}

	/** Marks a name as used. */
	public void registerName(String name) {
		d_used.add(name);
	}
}
