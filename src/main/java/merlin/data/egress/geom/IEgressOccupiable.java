package merlin.data.egress.geom;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/**
 * An egress component that occupants can stand on and walk across (rooms,
 * stairs, ramps).
 */
public interface IEgressOccupiable extends IEgressComp {
	/** walkable area (UnitDouble) */
	public static final Object AREA = "IEgressOccupiable.AREA";
	/** number of occupants (Integer) */
	public static final Object OCC_COUNT = "IEgressOccupiable.OCC_COUNT";
	/** speed modifier (SpeedModifier) */
	public static final Object SPEED_MODIFIER = "IEgressOccupiable.SPEED_MODIFIER";
	/** tags (Set&lt;String&gt;) */
	public static final Object TAGS = "IEgressOccupiable.TAGS";

	boolean getOccupantsAllowed();

	Set<EgressAgent> getOccupants();

	Set<GotoWaypoint> getWaypoints();

	Occupancy getOccupancy();

	UnitDouble getArea();

	Model getModel();

	boolean isWalkable(Point3d loc);

	SpeedModifier getSpeedModifier();

	void setSpeedModifier(SpeedModifier sm);

	Set<String> getTags();

	void setTags(Set<String> tags);

	IOccCount getCapacity();

	void setCapacity(IOccCount c);

	boolean getCapacityEnabled();

	void setCapacityEnabled(boolean b);
}
