// Stand-in for the Inferno simulator's inferno.data2.ai library (not available): the order in which an assisted-evacuation team helps its occupants.
package inferno.data2.ai;

/** How a team picks the next occupant to assist. */
public enum AssistOccupantsOrder {
	/** the nearest occupant first */
	DISTANCE;
}
