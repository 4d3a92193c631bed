// Stand-in for Thunderhead Engineering's thunderheadeng.animate library (not available): the state of a running animation.
package thunderheadeng.animate;

import thunderheadeng.util.IPropertySet;

public interface IAnimSession
{
	/** Current animation time, in seconds. */
	IPropertySet.Prop<Double> TIME = new IPropertySet.Prop<Double>("anim.time", 0.0);

	<T> T get(IPropertySet.Prop<T> prop);
}
