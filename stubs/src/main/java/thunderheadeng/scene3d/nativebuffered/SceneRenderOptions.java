// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): the render options of a scene; observers are told the property that changed.
package thunderheadeng.scene3d.nativebuffered;

import java.util.Observable;
import java.util.stream.Stream;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class SceneRenderOptions extends Observable implements ISceneRenderOptions
{
	private final PropertySet d_values = new PropertySet();

	@Override
	public <T> T get(Prop<T> key)
	{
		return d_values.get(key);
	}

	@Override
	public <T> void set(Prop<T> key, T value)
	{
		d_values.set(key, value);
		changed(key);
	}

	@Override
	public <T> boolean isDefined(Prop<T> key)
	{
		return d_values.isDefined(key);
	}

	@Override
	public <T> void remove(Prop<T> key)
	{
		d_values.remove(key);
		changed(key);
	}

	/** Takes the values of the given properties from another set. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void merge(IPropertySet from, Stream<Prop<?>> props)
	{
		props.forEach(p -> setIfNotDefault((Prop) p, from.get(p)));
	}

	private void changed(Prop<?> key)
	{
		setChanged();
		notifyObservers(key);
		SceneView.repaintAll();
	}
}
