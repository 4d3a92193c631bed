// Stand-in for the Inferno simulator's inferno.data2 library (not available): the animations an occupant model can play.
package inferno.data2;

/** Animations of an occupant model; the ordinal is what the renderer is sent. */
public enum OccAnim {
	STANDIDLE,
	IDLEBEDFLAT,
	WHEELCHAIR_IDLE;
}
