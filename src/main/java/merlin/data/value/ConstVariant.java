/*
 * Wraps one value that never changes, with equality and hash taken from it.
 */
package merlin.data.value;

import java.util.Objects;

/**
 * A value that does not change over time.
 */
public class ConstVariant<ValType> implements IVariant<ValType>
{
	static final long serialVersionUID = 1L;

	public final ValType value;

	public ConstVariant(ValType value)
	{ this.value = value; }

	/**
	 * A null value is allowed: two variants that both hold null are equal.
	 */
	@Override
	public boolean equals(Object o)
	{ return o instanceof ConstVariant && Objects.equals(value, ((ConstVariant<?>)o).value); }

	@Override
	public int hashCode()
	{ return Objects.hashCode(value); }
}
