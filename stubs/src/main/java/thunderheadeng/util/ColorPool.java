// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): shares equal colour instances.
package thunderheadeng.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class ColorPool {
	private static final Map<Color, Color> s_pool = new HashMap<>();

	/** The pooled colour equal to <code>c</code> (c itself the first time). */
	public static synchronized Color get(Color c) {
		Color pooled = s_pool.putIfAbsent(c, c);
		return pooled == null ? c : pooled;
	}
}
