package merlin.unitsystem;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The SI (metric) unit system.
 */
public class SIUS extends UnitSystem
{
	private static final SIUS s_instance = new SIUS();

	private SIUS()
	{
		super("SI", SI.METER, SI.METER.divide(SI.SECOND), SI.CENTI(SI.METER), SI.KILOGRAM);
	}

	public static SIUS getInstance()
	{ return s_instance; }

	/** The SI unit of the given type. */
	public static Unit<?> unit(int type)
	{ return s_instance.getUnit(type); }

	/** A value in the SI unit of the given type. */
	public static UnitDouble newud(double value, int type)
	{ return new UnitDouble(value, unit(type)); }
}
