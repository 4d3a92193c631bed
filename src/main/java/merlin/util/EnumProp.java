package merlin.util;

import java.util.function.Function;

import thunderheadeng.util.IPropertySet;

/**
 * A property whose value is one of a fixed set of enum constants, with their
 * display names.
 */
public class EnumProp<E extends Enum<E>> extends IPropertySet.Prop<E>
{
	/** the values to choose from */
	public final E[] values;
	/** gives the display name of a value */
	public final Function<E, String> names;

	public EnumProp(Object key, E defVal, Function<E, String> names, E[] values)
	{
		super(key, defVal);
		this.names = names;
		this.values = values;
	}
}
