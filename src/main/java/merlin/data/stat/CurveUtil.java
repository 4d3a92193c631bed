/*
 * Converts any of four distribution curve kinds into one chosen kind, so a caller can change a
 * value's distribution without knowing its current kind. Each method returns the input unchanged
 * if it already has the target kind and builds the others from their min, max, average or spread.
 * A null curve gives an all-zero curve in the given unit type, and any other curve kind throws
 * RuntimeException.
 */
package merlin.data.stat;

import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 *	Useful methods for converting ICurve objects without knowing the exact type.
 */
public class CurveUtil
{
	
	public static ConstantCurve toConstantCurve(ICurve curve, int unitType)
	{
		if(curve instanceof ConstantCurve)
		{
			return (ConstantCurve)curve;
		}
		else if(curve instanceof UniformCurve)
		{
			UniformCurve uc = (UniformCurve) curve;
			// The constant is the midpoint of the range; for example, min 2 and max 6 give 4.
			return new ConstantCurve(uc.getMax().add(uc.getMin()).scale(0.5));
		}
		else if(curve instanceof StdNormCurve)
		{
			// Only the average is kept; the bounds and spread are dropped.
			return new ConstantCurve(((StdNormCurve)curve).getAvg());
		}
		else if(curve instanceof LogNormCurve)
		{
			return new ConstantCurve(((LogNormCurve)curve).getAvg());
		}
		else if(curve == null)
		{
			return new ConstantCurve(SIUS.newud(0.0,unitType));
		}
		// Only a non-null curve of another kind reaches here, because null was handled above, so
		// getClass cannot fail.
		throw new RuntimeException("No conversion exists for type "+curve.getClass().getName());
	}
	
	public static UniformCurve toUniformCurve(ICurve curve, int unitType)
	{
		if(curve instanceof ConstantCurve)
		{
			// A constant becomes a zero-width range with its value as both ends.
			return new UniformCurve(curve.getMax(), curve.getMax());
		}
		else if(curve instanceof UniformCurve)
		{
			return (UniformCurve)curve;
		}
		else if(curve instanceof StdNormCurve)
		{
			StdNormCurve c = (StdNormCurve) curve;
			return new UniformCurve(c.getMin(), c.getMax());
		}
		else if(curve instanceof LogNormCurve)
		{
			LogNormCurve ln = (LogNormCurve) curve;
			return new UniformCurve(ln.getMin(), ln.getMax());
		}
		else if(curve == null)
		{
			return new UniformCurve(SIUS.newud(0.0,unitType), SIUS.newud(0.0,unitType));
		}
		throw new RuntimeException("No conversion exists for type "+curve.getClass().getName());
	}
	
	public static StdNormCurve toStdNormCurve(ICurve curve, int unitType)
	{
		if(curve instanceof ConstantCurve)
		{
			// Min, max and average all take the constant's value, and the deviation is a zero in
			// the given unit type.
			return new StdNormCurve(curve.getMax(),curve.getMax(),
				curve.getMax(),SIUS.newud(0.0,unitType));
		}
		else if(curve instanceof UniformCurve)
		{
			UniformCurve c = (UniformCurve) curve;
			// The average is the midpoint and the deviation is a sixth of the width, putting each
			// bound three deviations from the average; for example, 2 to 8 gives average 5 and
			// deviation 1.
			return new StdNormCurve(c.getMin(), c.getMax(),
				c.getMax().add(c.getMin()).scale(0.5), c.getMax().sub(c.getMin()).scale(1.0/6.0));
		}
		else if(curve instanceof StdNormCurve)
		{
			return (StdNormCurve)curve;
		}
		else if(curve instanceof LogNormCurve)
		{
			LogNormCurve logNorm = (LogNormCurve) curve;
			return new StdNormCurve(logNorm.getMin(), logNorm.getMax(), logNorm.getAvg(), logNorm.getStDev());
		}
		else if(curve == null)
		{
			UnitDouble zero = SIUS.newud(0.0, unitType);
			return new StdNormCurve(zero,zero,zero,zero);
		}
		throw new RuntimeException("No conversion exists for type "+curve.getClass().getName());
	}
	
	public static LogNormCurve toLogNormCurve(ICurve curve, int unitType)
	{
		if(curve instanceof ConstantCurve)
		{
			return new LogNormCurve(curve.getMax(),curve.getMax(),
				curve.getMax(),SIUS.newud(0.0,unitType));
		}
		else if(curve instanceof UniformCurve)
		{
			UniformCurve c = (UniformCurve) curve;
			return new LogNormCurve(c.getMin(), c.getMax(),
				c.getMax().add(c.getMin()).scale(0.5), c.getMax().sub(c.getMin()).scale(1.0/6.0));
		}
		else if(curve instanceof StdNormCurve)
		{
			StdNormCurve c = (StdNormCurve) curve;
			// The fields are copied directly, with no log transform of the average or deviation.
			return new LogNormCurve(c.getMin(), c.getMax(), c.getAvg(), c.getStdDev());
		}
		else if(curve instanceof LogNormCurve)
		{
			return (LogNormCurve)curve;
		}
		else if(curve == null)
		{
			UnitDouble zero = SIUS.newud(0.0, unitType);
			return new LogNormCurve(zero,zero,zero,zero);
		}
		throw new RuntimeException("No conversion exists for type "+curve.getClass().getName());
	}
}
