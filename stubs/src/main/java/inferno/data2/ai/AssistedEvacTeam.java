// Stand-in for the Inferno simulator's inferno.data2.ai library (not available): the simulator's assisted-evacuation team.
package inferno.data2.ai;

/** An assisted-evacuation team of the simulator: its members assist the occupants that need assistance. */
public class AssistedEvacTeam {
	/** The part an occupant plays in assisted evacuation. */
	public enum AssistedEvacuationRoleType {
		ASSISTING,
		NEEDS_ASSISTANCE,
		NONE;
	}
}
