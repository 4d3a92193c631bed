// Stand-in for Thunderhead Engineering's thunderheadeng.legacy.v1.util library (not available): an insertion-ordered map comparing keys by identity (older form).
package thunderheadeng.legacy.v1.util;

public class LinkedIdentityHashMap<K, V> extends thunderheadeng.util.LinkedIdentityHashMap<K, V> {
}
