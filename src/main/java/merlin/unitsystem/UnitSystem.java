package merlin.unitsystem;

import merlin.Intl;
import merlin.MerlinApp;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

/**
 * A system of display units: one unit for each unit type. The unit types are
 * the indices used throughout the program (e.g. <code>new MerlinUDF(LENGTH)</code>).
 */
public abstract class UnitSystem
{
	public static final int LENGTH = 0;
	public static final int TIME = 1;
	/** floor area per occupant */
	public static final int AREA_PER_OCC = 2;
	/** occupants per floor area */
	public static final int OCC_DENSITY = 3;
	public static final int AREA = 4;
	public static final int VELOCITY = 5;
	/** short lengths such as tolerances */
	public static final int SMALL_LENGTH = 6;
	public static final int ANGLE = 7;
	public static final int ACCELERATION = 8;
	public static final int MASS = 9;
	public static final int PERCENT = 10;
	/** dimensionless factors and counts */
	public static final int FACTOR = 11;
	/** occupants per time */
	public static final int FLOW_RATE = 12;

	private final String d_name;
	private final Unit<?>[] d_units;

	/**
	 * The units of the other types follow from the length: its square for areas, seconds
	 * for time, degrees for angles.
	 */
	protected UnitSystem(String name, Unit<?> length, Unit<?> velocity, Unit<?> smallLength, Unit<?> mass)
	{
		d_name = name;
		Unit<?> area = length.times(length);
		d_units = new Unit<?>[FLOW_RATE + 1];
		d_units[LENGTH] = length;
		d_units[TIME] = SI.SECOND;
		d_units[AREA_PER_OCC] = area;
		d_units[OCC_DENSITY] = Unit.ONE.divide(area);
		d_units[AREA] = area;
		d_units[VELOCITY] = velocity;
		d_units[SMALL_LENGTH] = smallLength;
		d_units[ANGLE] = NonSI.DEGREE_ANGLE;
		d_units[ACCELERATION] = length.divide(SI.SECOND.times(SI.SECOND));
		d_units[MASS] = mass;
		d_units[PERCENT] = NonSI.PERCENT;
		d_units[FACTOR] = Unit.ONE;
		d_units[FLOW_RATE] = Unit.ONE.divide(SI.SECOND);
	}

	public String getSystemName()
	{ return d_name; }

	/** @param type a unit type index */
	public Unit<?> getUnit(int type)
	{ return d_units[type]; }

	public Unit<?> getLength()
	{ return getUnit(LENGTH); }

	public Unit<?> getArea()
	{ return getUnit(AREA); }

	public Unit<?> getAngle()
	{ return getUnit(ANGLE); }

	/** The unit in which occupant densities of spaces are shown: floor area per occupant. */
	public Unit<?> getOccDensity()
	{ return getUnit(AREA_PER_OCC); }

	/**
	 * Returns the type of the given unit, looked up in the SI and then the English
	 * system, or -1 if neither system uses it.
	 */
	public static int getType(Unit<?> unit)
	{
		for (UnitSystem sys : new UnitSystem[] { SIUS.getInstance(), EnglishUS.getInstance() })
		{
			for (int i = 0; i < sys.d_units.length; i++)
			{
				if (sys.d_units[i].equals(unit))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a source of the unit of the given type.
	 * @param si if true the SI unit, otherwise the unit of the application's current system
	 *           (SI when no application runs).
	 */
	public static IUnitSrc getType(final int type, final boolean si)
	{
		return new IUnitSrc()
		{
			@Override
			public Unit<?> getUnit()
			{
				MerlinApp app = si ? null : MerlinApp.getApp();
				UnitSystem sys = app != null && app.getUnitSystem() != null ? app.getUnitSystem() : SIUS.getInstance();
				return sys.getUnit(type);
			}
		};
	}

	/** The name shown to the user. */
	@Override
	public String toString()
	{ return Intl.intl(d_name); }
}
