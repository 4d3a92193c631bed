/*
 * Stores view settings in a PropertySet keyed by Prop objects, and each set or remove raises a
 * change event for that key. reset and restoreFrom act only on the keys listed in ALL and do their
 * work between pauseUpdates and resumeUpdates. getRestoreObj takes a snapshot backed by a clone of
 * the property set, which restoreFrom can later apply.
 */
package merlin.data;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class ViewProps extends AMerlinObj implements IPropertySet, IRestorable
{
	static final long	serialVersionUID	= 1L;
	public static final IPropertySet.Prop<UnitDouble>	SKETCH_GRID_SPACING	= new IPropertySet.Prop<UnitDouble>("ViewProps.SKETCH_GRID_SPACING", new UnitDouble(0.5, SI.METER));
	/**
	 * reset and restoreFrom touch only the keys in this list, so a new Prop must be added here to
	 * be covered.
	 */
	public static final List<? extends IPropertySet.Prop<UnitDouble>> ALL = Arrays.asList(
	SKETCH_GRID_SPACING);

	private final PropertySet d_props;

	/**
	 * Wraps an existing set without copying it; getRestoreObj passes in a clone.
	 */
	private ViewProps(PropertySet props)
	{ d_props = props; }

	public ViewProps()
	{
		d_props = new PropertySet();
	}

	@Override
	public <T> void set(final Prop<T> key, T value)
	{
		d_props.set(key, value);
		changedEvt(key);
	}

	@Override
	public <T> boolean isDefined(final Prop<T> key)
	{ return d_props.isDefined(key); }

	@Override
	public <T> void remove(final Prop<T> key)
	{
		d_props.remove(key);
		changedEvt(key);
	}

	@Override
	public <T> T get(final Prop<T> key)
	{ return d_props.get(key); }

	public void reset()
	{
		pauseUpdates();

		// Each key is removed rather than set to a value, which leaves it undefined.
		for(Prop<?> prop : ALL)
		{ remove(prop); }

		resumeUpdates();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
    @Override
	public void restoreFrom(Object restObj)
	{
		// Anything that is not a ViewProps is ignored and changes nothing.
		if(!(restObj instanceof ViewProps)) return;
		ViewProps props2 = (ViewProps) restObj;

		pauseUpdates();

		for(Prop prop : ALL)
		{ setIfNotDefault(prop, props2.get(prop)); }

		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{ return new ViewProps(d_props.clone()); }
}
