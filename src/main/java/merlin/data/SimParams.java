/*
 * Holds the simulation settings as public fields that start at their defaults. reset and
 * restoreFrom copy values field by field through reflection, and equals compares the fields that
 * are not deprecated. readObject puts defaults back into fields that streams from older versions
 * do not carry.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class SimParams implements Serializable
{
	static final long	serialVersionUID	= 8116442157363966490L;

	public boolean					runTimeMaxFlag		= true;
	/**
	 * 60 * 60 seconds, one hour.
	 */
	public UnitDouble				runTimeMax			= new UnitDouble(60 * 60, SI.SECOND);
	public boolean					showVis				= false;
	public boolean					maxEdgeLengthFlag	= false;
	public UnitDouble				maxEdgeLength		= new UnitDouble(2.5, SI.METER);
	public double					minAngle			= 0;
	public UnitDouble				dtSim				= new UnitDouble(0.025, SI.SECOND);
	public UnitDouble				dtVis				= new UnitDouble(0.250, SI.SECOND);
	public UnitDouble				dtStatus			= new UnitDouble(0.500, SI.SECOND);
	public UnitDouble				dtCSV				= new UnitDouble(1.000, SI.SECOND);
	public UnitDouble				dtSnapshot			= new UnitDouble(120.000, SI.SECOND);
	public UnitDouble				dtSteerUpdate		= new UnitDouble(0.100, SI.SECOND);
	public boolean					handleCollisions	= true;
	public boolean					reactiveSteering	= true;
	public boolean					useProfileFundamental	= false;
	public boolean                  useAdvancedProfileSpeeds = false;
    public double                   minSFPEVelFrac      = 0.15;

	@Deprecated
	public boolean					inertia				= true;
	public boolean					useDoorQueues		= false;
	/**
	 * 1.32 per second per metre, built by dividing the dimensionless unit by seconds and then by
	 * metres.
	 */
	public UnitDouble				specificFlowrateMax = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));
	public UnitDouble				specificFlowSteering = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));
	public boolean					wallSlide			= true;
	public boolean					printPerformance	= false;

	public UnitDouble				densityMax			= new UnitDouble(1.88, SIUS.unit(3));
	/**
	 * 150 millimetres.
	 */
	public UnitDouble				doorBoundaryLayer	= new UnitDouble(150.0, SI.MILLI(SI.METER));
	public double					minFlowrateFactor	= 0.1;
	public boolean					doorFlowDensityFlag	= true;

	@Deprecated
	public UnitDouble				doorFlowDensityMin	= new UnitDouble(1.9, SIUS.unit(3));

	@Deprecated
	public UnitDouble				doorFlowDensityMax	= new UnitDouble(3.0, SIUS.unit(3));
	public double					elevatorSizeFactor	= 0.60;
	public UnitDouble				elevatorFillDensity	= new UnitDouble(5.5, SIUS.unit(3));
	public UnitDouble				maxTrimError		= new UnitDouble(1.0, NonSI.INCH);
	public UnitDouble				lowSpeedThreshold	= new UnitDouble(0.25, SI.METER.divide(SI.SECOND));
	public double edgeError						= 0.1;
	public double faceError						= 0.1;

	// enables writing data output to smvDataFileName
	public boolean					smvDataEnable		= false;
	public String					smvDataFileName		= null;

	public SimParams()
	{
	}

	public void reset()
	{
		// restore every field to its default value
		restoreFrom(new SimParams());
	}

	public void restoreFrom(SimParams obj)
	{
		// copy every public field that is non-null in the source
		Field[] fields = this.getClass().getFields();

		for(Field fld : fields)
		{
			try
			{
				// Primitive fields arrive boxed and are never null, so they are always copied. A
				// null object field in the source leaves the current value in place. Copied
				// UnitDouble fields end up sharing the source's instances.
				if(fld.get(obj) != null) fld.set(this, fld.get(obj));
			}
			catch(IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean equals(Object obj2)
	{
		if(this == obj2) return true;
		if(!(obj2 instanceof SimParams)) return false;
		SimParams i_obj2 = (SimParams)obj2;

		// compare all public fields that are not deprecated
		Field[] fields = this.getClass().getFields();

		for(Field fld : fields)
		{
		    // Deprecated fields such as inertia and doorFlowDensityMin/Max are ignored, so two
		    // objects that differ only there compare equal.
		    if(fld.getAnnotation(Deprecated.class) != null) continue;

			try
			{
				if(!theUtil.equal(fld.get(this), fld.get(i_obj2))) return false;
			}
			catch(IllegalAccessException e)
			{
				// A field that cannot be read is logged and skipped, and the comparison goes on.
				e.printStackTrace();
			}
		}

		return true;
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		// Deserialization does not run the constructor or field initializers, so fields missing
		// from an older stream come back as null, zero or false. The version checks below reassign
		// them.
		stream.defaultReadObject();

		// Streams from before this version get a steering update interval of zero seconds, not the
		// 0.100 s that a new object gets.
		if(MerlinOIS.isPrior(stream, MerlinIO.Version.VER_0004))
		{ dtSteerUpdate = new UnitDouble(0, SI.SECOND); }

		if(MerlinOIS.isPrior(stream, MerlinIO.Version.VER_0007))
		{ maxTrimError = new UnitDouble(1.0, NonSI.INCH); }

		if(MerlinOIS.isPrior(stream, MerlinIO.Version.VER_0021))
		{ elevatorSizeFactor = 0.60; }

		if(MerlinOIS.isPrior(stream, MerlinIO.Version.VER_0022))
		{ elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3)); }

		if(MerlinOIS.isPrior(stream, MerlinIO.Version.VER_0105))
		{
		    minSFPEVelFrac = 0.15;
		    useProfileFundamental = false;
		}

		// Without this, minFlowrateFactor would read as 0 from older streams instead of 0.1.
		if(MerlinOIS.isPrior(stream, MerlinIO.Version.VER_0120))
		{ minFlowrateFactor = 0.1; }

		// ensure valid error values
		if(faceError == 0) faceError = 0.1;
		if(edgeError == 0) edgeError = 0.1;
	}
}
