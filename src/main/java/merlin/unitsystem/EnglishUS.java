package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The English (US customary) unit system.
 */
public class EnglishUS extends UnitSystem
{
	private static final EnglishUS s_instance = new EnglishUS();

	private EnglishUS()
	{
		super("English",
				NonSI.FOOT,
				SI.SECOND,
				NonSI.FOOT.times(NonSI.FOOT),
				Unit.ONE.divide(NonSI.FOOT.times(NonSI.FOOT)),
				NonSI.FOOT.times(NonSI.FOOT),
				NonSI.FOOT.divide(NonSI.MINUTE),
				NonSI.INCH,
				NonSI.DEGREE_ANGLE,
				NonSI.FOOT.divide(SI.SECOND.times(SI.SECOND)),
				NonSI.POUND,
				NonSI.PERCENT,
				Unit.ONE,
				Unit.ONE.divide(SI.SECOND));
	}

	public static EnglishUS getInstance()
	{ return s_instance; }
}
