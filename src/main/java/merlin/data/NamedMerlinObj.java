package merlin.data;

import java.util.Objects;

/**
 * A model object that carries a name, held as the {@link #NAME} property.
 */
public abstract class NamedMerlinObj extends AMerlinObj implements INamed
{
	static final long serialVersionUID = 1L;

	/** Property key of the name. */
	public static final Object NAME = "NamedMerlinObj.NAME";

	private String d_name;

	public NamedMerlinObj()
	{ this(null); }

	public NamedMerlinObj(String name)
	{ d_name = name; }

	@Override
	public String getName()
	{ return d_name; }

	/** Returns the name as set, without any name derived by subclasses. */
	public String getSetName()
	{ return d_name; }

	@Override
	public void setName(String name)
	{
		if (Objects.equals(name, d_name))
			return;
		d_name = name;
		changedEvt(NAME);
	}

	/**
	 * Sets the name ({@link #NAME}), or the visibility ({@link MerlinData#VISIBILITY}) of
	 * an {@link ICompElement} that lists it among its properties and keeps it itself
	 * (overriding isVisible and setVisible). Subclasses handle their other properties.
	 */
	public <T> void setProperty(Object key, T value)
	{
		if (key == NAME)
			setName((String)value);
		else if (hasVisibility(key))
			setVisible((Boolean)value);
	}

	/** @return the name, or the visibility as {@link #setProperty(Object, Object)} says, else NOT_SUPPORTED */
	public Object getProperty(Object key)
	{
		if (key == NAME)
			return getName();
		if (hasVisibility(key))
			return isVisible();
		return ICompElement.NOT_SUPPORTED;
	}

	private boolean hasVisibility(Object key)
	{
		return key == MerlinData.VISIBILITY && this instanceof ICompElement
				&& ((ICompElement)this).getPropTypes(0).contains(key);
	}

	/** @return true if o holds the same properties; here: o is named alike. Subclasses add theirs. */
	public boolean propEquals(Object o)
	{
		return o == this || o instanceof NamedMerlinObj && Objects.equals(d_name, ((NamedMerlinObj)o).d_name);
	}

	@Override
	public String toString()
	{ return getName(); }
}
