package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import merlin.data.egress.IEgressObj;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.util.Pair;

/**
 * A component of the egress geometry (room, door, stair, ramp, corridor...).
 *
 * @see AEgressComp
 */
public interface IEgressComp extends IEgressObj {

	/**
	 * How another component conflicts with this one.
	 */
	public enum ConflictType {
		/** a door edge of this component lies on the boundary of more rooms than it joins */
		ROOM_OVERLAP,
		/** a door edge of this component lies on a door edge of another door, stair or ramp */
		CONNECTOR_OVERLAP;
	}

	Color getColor();

	void setColor(Color c);

	float getOpacity();

	void setOpacity(float v);

	boolean isEnabled();

	void setEnabled(boolean enabled);

	/**
	 * @return the other components that conflict with this one
	 */
	Collection<Pair<IEgressComp, ConflictType>> getConflicts();

	/**
	 * Adds the connectors (doors) that this component holds or stands for.
	 */
	void getConnectors(Collection<? super IEgressConnector> dest);

	/**
	 * Adds the geometry that the simulator needs for this component.
	 */
	void getInfernoGeom(List<InfernoGeom> dest);
}
