package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import thunderheadeng.units.UnitDouble;

/**
 * A value that changes at discrete times: it holds the initial value until the
 * first entry, then each entry's value until the next entry.
 */
public class DiscreteVariant<ValType> implements IVariant<ValType>
{
	static final long serialVersionUID = 1L;

	public final ValType initVal;
	/** ordered by time */
	public final Entry<ValType>[] entries;

	@SafeVarargs
	public DiscreteVariant(ValType initVal, Entry<ValType>... entries)
	{
		this.initVal = initVal;
		this.entries = entries.clone();
		Arrays.sort(this.entries);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof DiscreteVariant && Objects.equals(initVal, ((DiscreteVariant<?>)o).initVal)
				&& Arrays.equals(entries, ((DiscreteVariant<?>)o).entries);
	}

	@Override
	public int hashCode()
	{ return Objects.hashCode(initVal) ^ Arrays.hashCode(entries); }

	/** A value taking effect at time t. */
	public static class Entry<ValType> implements Serializable, Comparable<Entry<?>>
	{
		static final long serialVersionUID = 1L;

		public final UnitDouble t;
		public final ValType val;

		public Entry(UnitDouble t, ValType val)
		{
			this.t = t;
			this.val = val;
		}

		@Override
		public int compareTo(Entry<?> o)
		{ return t.compareTo(o.t); }

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Entry && t.equals(((Entry<?>)o).t) && Objects.equals(val, ((Entry<?>)o).val);
		}

		@Override
		public int hashCode()
		{ return Objects.hash(t, val); }
	}
}
