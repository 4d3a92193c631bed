package merlin.data.value;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * A value that may change over (simulation) time.
 */
public interface IVariant<ValType> extends Serializable
{
	/** @return the value at time t. */
	public ValType get(UnitDouble t);
}
