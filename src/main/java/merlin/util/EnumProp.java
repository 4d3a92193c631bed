package merlin.util;

import java.util.function.Function;

import thunderheadeng.util.IPropertySet;

/**
 * A property whose value is one of a fixed set of enum constants. The display names
 * and the values to choose from are given with it; nothing here lists them.
 */
public class EnumProp<E extends Enum<E>> extends IPropertySet.Prop<E>
{
	/**
	 * Only the key and the default value reach the base property.
	 */
	public EnumProp(Object key, E defVal, Function<E, String> names, E[] values)
	{
		super(key, defVal);
	}
}
