// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs.elem library (not available): per-primitive elements.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;

/** Per-primitive data of a geometry (such as texture coordinates), by primitive index. */
public interface IElemSource extends Serializable {
	/** The element of primitive i, or null if it has none. */
	Object getPrimSource(int i);
}
