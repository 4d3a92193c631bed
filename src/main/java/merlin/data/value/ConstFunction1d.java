/*
 * Holds one UnitDouble as a function of one variable, compared and hashed by that value alone.
 */
package merlin.data.value;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A function with the same value everywhere.
 */
public class ConstFunction1d implements IFunction1d, Serializable
{
	static final long serialVersionUID = 1L;

	public final UnitDouble val;

	public ConstFunction1d(UnitDouble val)
	{ this.val = val; }

	/**
	 * The single entry sits at x = 0 in xUnit and carries val, so the piecewise form starts with
	 * val.
	 */
	@Override
	public PiecewiseFunction1d toPiecewise(Unit xUnit)
	{ return new PiecewiseFunction1d(new PiecewiseFunction1d.Entry(new UnitDouble(0.0, xUnit), val)); }

	@Override
	public boolean equals(Object o)
	{ return o instanceof ConstFunction1d && val.equals(((ConstFunction1d)o).val); }

	@Override
	public int hashCode()
	{ return val.hashCode(); }
}
