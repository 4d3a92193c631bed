package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Matrix4d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Base class for builders of a 2D shape on a working plane; the finished geometry
 * is handed to an IGeomBuilder.
 */
public abstract class PlanarGeomBuilder extends MerlinProps implements Observer, IPropertySet {
    /**
     * Fired when the name changes.
     */
    public static final Object NAME_CHANGED = "PlanarGeomBuilder.NAME_CHANGED";
    /**
     * Fired when the navigation mesh geom type changes.
     */
    public static final Object NAV_GEOM_TYPE = "PlanarGeomBuilder.NAV_GEOM_TYPE";
    /**
     * Fired when building is completed.
     */
    public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
    /**
     * Fired when cancel() is called.
     */
    public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";

    /**
     * @return The underlying geometry shape.
     */
    public abstract Shape getShape();
    
    /**
     * Clear the builder state. No observers are notified.
     */
    protected abstract void reset();
    
    /**
     * @return true if the builder state is complete.
     */
    public abstract boolean isReadyToBegin();
    
    /**
     * Never stored in d_props. Reads and writes go to the working plane.
     */
    public static final IPropertySet.Prop<UnitDouble> Z_LOC = new IPropertySet.Prop<>("PlanarGeomBuilder.Z_LOC", new UnitDouble(0, SI.METER));
    private final MerlinData d_data;
    private final WorkingPlane d_workingPlane;
    private final IGeomBuilder d_builder;

    /**
     * Interface for a client to receive the geometry once the builder adds it.
     */
    public static interface IGeomBuilder {
        /**
         * Callback for when the geometry is completed.
         * @param model
         * @param obj        The PlanarGeomBuilder.
         * @param geom
         */
        void build(MerlinData model, PlanarGeomBuilder obj, IGeom geom);
    }

    public PlanarGeomBuilder(MerlinData model, WorkingPlane workingPlane, IGeomBuilder builder) {
        d_data = model;
        d_builder = builder;
        d_workingPlane = workingPlane;
        // Any change on the working plane reaches this builder's listeners through update().
        d_workingPlane.addWeakObserver(this);
    }
    
    @Override
    public void update(Observable o, Object arg) {
        // Every plane notification is reported as Z_LOC, whatever arg is.
        firePropChanged(Z_LOC);
    }

    protected MerlinData getModel() {
        return d_data;
    }

    /**
     * Set the working plane height. Observers get a Z_LOC notification through the working plane.
     * @param ZLoc
     */
    public void setZLoc(UnitDouble ZLoc) {
        d_workingPlane.setZLoc(ZLoc);
    }
    
    public UnitDouble getZLoc() {
        return d_workingPlane.getZLoc();
    }
    
    private final PropertySet d_props = new PropertySet();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(IPropertySet.Prop<T> key) {
        // Z_LOC is always read from the working plane and is always defined.
        return key == Z_LOC ? (T) getZLoc() : d_props.get(key);
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> key, T value) {
        // Fires nothing directly; the Z_LOC event arrives through update() when the plane changes.
        if (key == Z_LOC) {
            setZLoc((UnitDouble) value);
            return;
        }
        d_props.set(key, value);
        firePropChanged(key);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> key) {
        return key == Z_LOC || d_props.isDefined(key);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> key) {
        // For Z_LOC this leaves the working plane untouched, so the key stays defined and
        // readable.
        d_props.remove(key);
        firePropChanged(key);
    }

    public void cancel() {
        // reset() notifies no one, so CANCELLED is the only event fired.
        pause();
        reset();
        firePropChanged(CANCELLED);
        resume();
    }

    protected void addGeom(final java.awt.Component ctxt) {
        // convert the shape to a model
        final Shape s = getShape();
        // The plane is z = ZLoc: normal (0,0,1) with offset -z, e.g. ZLoc 3 gives z - 3 = 0.
        Plane3d plane = new Plane3d(0, 0, 1, -getZLoc().getValue(Geometry.LENGTH_UNIT));
        final Matrix4d localToWorld = Util.getLocalToWorldXform(plane), worldToLocal = Util.getWorldToLocalXform(plane);
        Area area = new Area(s);
        // A shape that encloses area becomes a filled face; one with empty area, such as an open
        // line, becomes a curve.
        final IGeom geom = !area.isEmpty() ? new ShapeGeom.AreaFace(area, localToWorld, worldToLocal, false) : new ShapeGeom.ShapeCurve(s,
            localToWorld, worldToLocal);
        // The geometry is built on the calling thread; only the handoff to d_builder goes through
        // UIHook.
        UIHook.run(ctxt, "PlanarGeomBuilder.addGeom", new AMerlinOp() {
            public void run(MerlinApp app, MerlinData model) {
                d_builder.build(model, PlanarGeomBuilder.this, geom);
            }
        }, UIHook.WAIT | UIHook.RESTORE_FOCUS);
    }
}
