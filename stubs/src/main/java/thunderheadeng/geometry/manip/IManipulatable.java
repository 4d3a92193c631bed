// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.manip library (not available): geometry offering drag handles.
package thunderheadeng.geometry.manip;

import java.util.Collection;

/** A geometry that can be changed by dragging its handles. */
public interface IManipulatable {
	Collection<? extends IHandle> generateManipHandles();
}
