package merlin.data.egress.geom;

/**
 * Where a point lies relative to an area.
 */
public enum PointClassify {
	INSIDE, ON_BOUNDARY, OUTSIDE;
}
