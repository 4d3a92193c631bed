/*
 * Builds stairs as sloped corridors. The tread rise and run set the slope, and by default the
 * stair ends after a step count times the rise; changing the rise rebuilds that end criterion. The
 * built EgressStair keeps both tread sizes, and names come from the model's stair name generator.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/**
 * Builds a stair: a corridor whose slope is the tread rise over the tread run.
 */
public class StairBuilder extends CorridorBuilder
{
    public static final Object TRISE_CHANGED = "StairBuilder.TRISE_CHANGED";
    public static final Object TRUN_CHANGED = "StairBuilder.TRUN_CHANGED";

    private static final double DEF_NUM_STEPS = 17;
    private static final UnitDouble DEF_TREAD_RISE = new UnitDouble(7, NonSI.INCH);

    private UnitDouble d_treadRise = DEF_TREAD_RISE;
    private UnitDouble d_treadRun = new UnitDouble(11, NonSI.INCH);

    public StairBuilder(MerlinData data, Mode mode)
    {
        // The default stair ends after 17 steps of 7 in, a rise of 119 in, given in the model
        // length unit.
        super(data, mode, new StairUtil.StepCountTermCrit(DEF_NUM_STEPS, DEF_TREAD_RISE.getValue(Geometry.LENGTH_UNIT)));
    }

    public UnitDouble getTreadRise()
    {
        return d_treadRise;
    }

    public void setTreadRise(UnitDouble val)
    {
        // The rise change and any change of the end criterion both take place between pause and
        // resume.
        pause();
        setProperty(StairBuilder.class, "d_treadRise", val, true, TRISE_CHANGED);
        // a step count ends the stair at a height that depends on the tread rise
        if (getTermCriteria() instanceof StairUtil.StepCountTermCrit)
            setTermCriteria(new StairUtil.StepCountTermCrit(((StairUtil.StepCountTermCrit)getTermCriteria()).d_numSteps,
                    d_treadRise.getValue(Geometry.LENGTH_UNIT)));
        resume();
    }

    public UnitDouble getTreadRun()
    {
        return d_treadRun;
    }

    public void setTreadRun(UnitDouble val)
    {
        setProperty(StairBuilder.class, "d_treadRun", val, true, TRUN_CHANGED);
    }

    @Override
    protected CorridorUtil.IBoundaryGen getBoundaryGen()
    {
        // Slope is rise over run in the same unit, so the defaults give 7/11, about 0.636.
        return new CorridorUtil.SlopedBoundaryGen(
                d_treadRise.getValue(Geometry.LENGTH_UNIT) / d_treadRun.getValue(Geometry.LENGTH_UNIT));
    }

    @Override
    protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2)
    {
        // The tread sizes are passed with their units as set, not converted.
        return new EgressStair(Intl.intl("Stair"), room1, room2, geom, d_treadRise, d_treadRun);
    }

    @Override
    protected String getActionName()
    {
        return Intl.intl("New Stair");
    }

    @Override
    protected String generateNextName(MerlinData data)
    {
        // Takes the current name and then advances, so successive stairs get successive names.
        String name = data.stairNameGen.getCurrentName();
        data.stairNameGen.nextName();
        return name;
    }
}
