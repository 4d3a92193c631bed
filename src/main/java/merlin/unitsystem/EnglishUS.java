/*
 * Single shared system named English, built from feet, feet per minute, inches and pounds;
 * getInstance returns that instance.
 */
package merlin.unitsystem;

import org.jscience.physics.units.NonSI;

/**
 * The English (US customary) unit system.
 */
public class EnglishUS extends UnitSystem
{
	private static final EnglishUS s_instance = new EnglishUS();

	private EnglishUS()
	{
		super("English", NonSI.FOOT, NonSI.FOOT.divide(NonSI.MINUTE), NonSI.INCH, NonSI.POUND);
	}

	public static EnglishUS getInstance()
	{ return s_instance; }
}
