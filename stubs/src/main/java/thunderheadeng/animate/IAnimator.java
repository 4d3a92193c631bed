// Stand-in for Thunderhead Engineering's thunderheadeng.animate library (not available): something an animation session steps.
package thunderheadeng.animate;

public interface IAnimator
{
	/** Brings the animated thing to the session's current time; false when the animator is done. */
	boolean update(IAnimSession session);
}
