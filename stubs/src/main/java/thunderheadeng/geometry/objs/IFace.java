// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.objs library (not available): a face primitive.
package thunderheadeng.geometry.objs;

/** A face primitive. */
public interface IFace extends IPrimitive {
	/** The face as triangles (a mesh of triangles) deviating at most tol from it. */
	Mesh triangulate(double tol);

	/** The same face facing the other way. */
	IFace flipOrient();

	@Override
	IFace optimize(IPointOptimizer opt);

	@Override
	IFace transform(thunderheadeng.geometry.objs.transform.TransformInfo xform, int options);
}
