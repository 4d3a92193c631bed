// Stand-in for the Inferno simulator's inferno.sim library (not available): the conventions of the occupant visualization output.
package inferno.sim;

import javax.vecmath.Vector3d;

/** Orientation references and model flags of the occupants written for the results viewer. */
public class OccVisWriter {
	/** Direction an occupant model faces at orientation 0 (orientations are measured from +X). */
	public static final Vector3d OCC_ROT_REF = new Vector3d(1, 0, 0);
	/** Direction a vehicle model faces at orientation 0 (vehicle shapes are laid out along +X). */
	public static final Vector3d VEHICLE_ROT_REF = new Vector3d(1, 0, 0);

	public static final int FLAG_MODEL = 1, FLAG_HUMANOID = 2, FLAG_IN_VEHICLE = 4, FLAG_VEHICLE = 8;

	/** Flags of a human: whether it has a model of its own and whether it rides or pushes a vehicle. */
	public static int getHumanoidFlags(boolean hasModel, boolean inVehicle) {
		return FLAG_HUMANOID | (hasModel ? FLAG_MODEL : 0) | (inVehicle ? FLAG_IN_VEHICLE : 0);
	}

	/** Flags of a vehicle. */
	public static int getVehicleFlags(boolean hasModel) {
		return FLAG_VEHICLE | (hasModel ? FLAG_MODEL : 0);
	}
}
