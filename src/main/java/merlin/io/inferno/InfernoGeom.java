package merlin.io.inferno;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.objs.IGeom;

/**
 * A piece of geometry handed to the simulator: the model object it comes
 * from (an egress component or a blockage), its kind and its geometry.
 */
public class InfernoGeom {
	public final IMerlinGeomSrc source;
	public final InfernoType type;
	public final IGeom geom;

	public InfernoGeom(IMerlinGeomSrc source, InfernoType type, IGeom geom) {
		this.source = source;
		this.type = type;
		this.geom = geom;
	}
}
