package merlin.data.value;

import org.jscience.physics.units.Unit;

/**
 * A function of one variable (usually time), such as a flow rate over time.
 */
public interface IFunction1d
{
	/**
	 * @param xUnit unit of the independent variable for the entries created.
	 * @return this function as a piecewise function.
	 */
	public PiecewiseFunction1d toPiecewise(Unit xUnit);
}
