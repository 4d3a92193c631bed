package merlin.geom;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.CancelledException;

//////////////////////////////
//	Merlin Geometry Source Interface
//////////////////////////////

/** IMerlinGeomSrc is a pickable source of mutable geometry. Its bounds are taken from its geometry, and
 * picking is deferred to the node of its pick geometry (a DisplayGeom, i.e. geometry with a set of IPrimProps). */
public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IPickable, IMutableGeomSrc {
	
	//////////////////////////////
	//	Required methods
	//////////////////////////////
	
	/** Returns the DisplayGeom instance used to pick this instance. By default it wraps
	 * this instance's geometry with the default properties. */
	public default DisplayGeom getPickGeom() {
		// Builds a new DisplayGeom on every call. Each pickPoints and pickBox call gets a fresh
		// one.
		return new DisplayGeom(getGeom(), DEF_PROPS);
	}
	
	/** A copy of this source (e.g. to transform it into a new object). */
	public Object clone();
	
	//////////////////////////////
	//	implemented methods
	//////////////////////////////
	
	default AABox getBounds() { return getGeom().getBoundingBox(new AABox()); }
	
	/** Implementation defers to the pick geometry node */
	default void pickPoints(IIsectCollector col, IIsectFilter filter,
			Point3d origin, Point3d end, Vector3d dir, ITest<AABox> test) {
		// The filter is checked first, so a rejected object never builds its pick geometry.
		if(!filter.acceptPickObject(this)) return;
		DisplayGeom dGeom = getPickGeom();
		dGeom.node.pickPoints(IPickable.convertCollector(col, dGeom.props),
				filter, this, origin, end, dir, test);
	}
	
	/** Implementation defers to the pick geometry node */
	default void pickBox(IBoxCollector col, IIsectFilter filter, ConvexHull ch) {
		if(!filter.acceptPickObject(this)) return;
		DisplayGeom dGeom = getPickGeom();
		// A cancelled box pick ends quietly here and is not passed on to the caller.
		try { dGeom.node.pickBox(this, filter, ch, IPickable.convertCollector(col, dGeom.props)); }
		catch(CancelledException e) {}
	}
	
	/** Passes this instance to the consumer if the filter accepts it */
	default void getAll(Consumer<Object> results, IIsectFilter filter) {
		if(!filter.acceptPickObject(this)) return;
		results.accept(this);
	}
	
	/** Replaces the geometry with its transformed version, unless the transform is the identity */
	default void transform(TransformInfo t) {
		// The identity transform leaves the current geometry object in place instead of replacing
		// it with a transformed copy.
		if(t.isIdentity()) return;
		setGeom(getGeom().transform(t));
	}
	
}
