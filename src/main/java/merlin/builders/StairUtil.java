package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * Stair-specific helpers for the corridor builders.
 */
public class StairUtil
{
    /**
     * Ends a stair after a number of steps: the stair rises the number of steps
     * times the tread rise.
     */
    public static class StepCountTermCrit implements CorridorUtil.ITermCriteria
    {
        public final double d_numSteps;
        public final double d_treadRise;

        public StepCountTermCrit(double numSteps, double treadRise)
        {
            assert numSteps > 0 && treadRise > 0;
            d_numSteps = numSteps;
            d_treadRise = treadRise;
        }

        @Override
        public Plane3d getTermPlane(Point3d startPt, Point3d endPt, Vector3d slope)
        {
            return new CorridorUtil.RiseTermCrit(d_numSteps * d_treadRise).getTermPlane(startPt, endPt, slope);
        }

        @Override
        public boolean equals(Object o)
        {
            return (o instanceof StepCountTermCrit) && d_numSteps == ((StepCountTermCrit)o).d_numSteps
                    && d_treadRise == ((StepCountTermCrit)o).d_treadRise;
        }

        @Override
        public int hashCode()
        {
            return Double.hashCode(d_numSteps) * 31 + Double.hashCode(d_treadRise);
        }
    }
}
