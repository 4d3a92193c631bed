package merlin.io.inferno;

/**
 * The kind of simulator geometry that an egress component contributes to the
 * navigation mesh.
 */
public enum InfernoType {
	/** walkable floor area of a room */
	OPEN,
	/** boundary (wall) edges of a walkable area */
	BOUNDARY,
	/** walkable area of a stair or ramp */
	STAIR,
	/** door between two occupiable components */
	INTERNAL_DOOR,
	/** door that leads out of the model */
	EXIT_DOOR;
}
