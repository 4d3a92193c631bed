// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): group-id sets of the model.
package thunderheadeng.geometry.nmt;

import java.util.Arrays;
import java.util.TreeSet;

/** Group ids are kept as small int arrays; these helpers treat them as sets. */
final class Groups {
	private Groups() {
	}

	static boolean contains(int[] groups, int g) {
		for (int x : groups) {
			if (x == g) return true;
		}
		return false;
	}

	static int[] add(int[] groups, int g) {
		if (contains(groups, g)) return groups;
		int[] r = Arrays.copyOf(groups, groups.length + 1);
		r[groups.length] = g;
		return r;
	}

	static int[] remove(int[] groups, int[] remove) {
		return Arrays.stream(groups).filter(g -> Arrays.stream(remove).noneMatch(r -> r == g)).toArray();
	}

	static int[] union(int[] a, int[] b) {
		TreeSet<Integer> s = new TreeSet<>();
		for (int g : a) s.add(g);
		for (int g : b) s.add(g);
		return s.stream().mapToInt(Integer::intValue).toArray();
	}

	static boolean sameSet(int[] a, int[] b) {
		return Arrays.equals(union(a, new int[0]), union(b, new int[0]));
	}
}
