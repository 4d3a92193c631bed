/*
 * Stores a key frame's camera state and its reach and wait times in a property set, with five
 * seconds to reach the frame and no wait by default. set stores a value and fires a change event
 * only when it differs from the current one, while remove fires on every call. getProperty answers
 * the keys in PROP_TYPES from the property set and passes other keys to the superclass, while
 * setProperty hands any property key to set. Copies made by clone or getRestoreObj get their own
 * property set, and restoreFrom takes the name and a copy of the properties before firing one
 * general change.
 */
package merlin.data.camera;

import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * A key frame of a {@link CameraTour}: a camera state, the time taken to reach it
 * from the previous frame and the time spent at it.
 */
public class CameraTourKeyFrame extends NamedMerlinObj implements ICompElement, IPropertySet, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<Camera.Data> CAMDATA = new IPropertySet.Prop<>("CameraTourKeyFrame.CAMDATA", null);
	/** time to travel from the previous key frame */
	public static final IPropertySet.Prop<UnitDouble> TREACH = new IPropertySet.Prop<>("CameraTourKeyFrame.TREACH",
			new UnitDouble(5, SI.SECOND));
	/** time to stay at this key frame */
	public static final IPropertySet.Prop<UnitDouble> TWAIT = new IPropertySet.Prop<>("CameraTourKeyFrame.TWAIT",
			new UnitDouble(0, SI.SECOND));

	/**
	 * The camera data key is left out, so it is not offered for generic editing.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, TREACH, TWAIT);

	private PropertySet d_props = new PropertySet();

	public CameraTourKeyFrame(String name, Camera.Data data)
	{
		super(name);
		// Set straight into the property set, so building the frame fires no event.
		d_props.set(CAMDATA, data);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{ return d_props.get(prop); }

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// Equal values are skipped, so setting TREACH to 5 s while it already holds 5 s fires no
		// change event.
		if (!theUtil.equal(val, get(prop)))
		{
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{ return d_props.isDefined(prop); }

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_props.remove(prop);
		changedEvt(prop);
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{ return PROP_TYPES; }

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T value)
	{
		if (key instanceof Prop)
			set((Prop<T>)key, value);
		else
			super.setProperty(key, value);
	}

	@Override
	public Object getProperty(Object key)
	{ return key instanceof Prop && PROP_TYPES.contains(key) ? get((Prop<?>)key) : super.getProperty(key); }

	@Override
	public void restoreFrom(Object obj)
	{
		CameraTourKeyFrame that = (CameraTourKeyFrame)obj;
		setName(that.getName());
		// Cloned so that this frame and the source frame do not share one property set.
		d_props = that.d_props.clone();
		changedEvt();
	}

	@Override
	public Object getRestoreObj()
	{ return clone(); }

	@Override
	public CameraTourKeyFrame clone()
	{
		CameraTourKeyFrame ret = (CameraTourKeyFrame)super.clone();
		// The shallow superclass copy is given its own property set.
		ret.d_props = d_props.clone();
		return ret;
	}
}
