package merlin.geom;

import java.awt.Color;

import merlin.data.egress.IEgressObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Display properties of the model view that the egress components ask for
 * the look of their faces and edges.
 */
public interface IMerlinDispProps extends IDisplayProps {
	/** The kind of egress geometry being drawn. */
	public enum EgressType {
		ROOM, CORRIDOR, BOUNDARY, BLOCKAGE, THIN_DOOR, THICK_DOOR, EXIT_DOOR;
	}

	/**
	 * @param obj the object drawn
	 * @param color the color set on the object, or null
	 * @param alpha the opacity of the object
	 * @return the properties of the object's faces
	 */
	IPrimProps getFaceProps(IEgressObj obj, EgressType type, Color color, float alpha);

	/**
	 * @param obj the object drawn
	 * @param alpha the opacity of the object
	 * @return the properties of the object's edges
	 */
	IPrimProps getEdgeProps(IEgressObj obj, EgressType type, float alpha);

	/** @return the stair and ramp drawing options (bit 1: steps, bit 2: direction arrow) */
	int getCorridorDrawOptions();

	/** @return the door drawing options */
	int getDoorDrawOptions();
}
