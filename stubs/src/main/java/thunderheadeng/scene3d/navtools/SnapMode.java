// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.navtools library (not available): how a tool snaps the point under the cursor.
package thunderheadeng.scene3d.navtools;

public enum SnapMode
{
	/** Snap to a vertex or edge of anything hit. */
	ANY,
	/** First keep only the hits that the tool's filter accepts, then snap to a vertex or edge among those. */
	FILTERED_TWO_PASS
}
