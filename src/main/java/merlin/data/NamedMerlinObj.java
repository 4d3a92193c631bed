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

	/** @return true if o holds the same properties; here: o is named alike. Subclasses add theirs. */
	public boolean propEquals(Object o)
	{
		return o == this || o instanceof NamedMerlinObj && Objects.equals(d_name, ((NamedMerlinObj)o).d_name);
	}

	@Override
	public String toString()
	{ return getName(); }
}
