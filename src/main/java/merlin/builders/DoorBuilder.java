/*
 * Collects the settings for placing one new egress door, finds a matching door in the model on
 * demand, and commits it as one undoable edit. Every setter takes the props lock, stores its
 * value, drops the cached search and fires a change event. getSearchResult reruns
 * EgressDoor.findDoor under a model read lock only when that cache is dirty, and it searches from
 * one point or from two depending on whether d_p2 is set. addDoor hands the cached result to
 * UIHook, which inserts the door under a write lock and then advances the door name generator.
 */
package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ICurve;

public class DoorBuilder extends MerlinProps {
    public static final Object NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
    public static final Object LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
    public static final Object WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
    public static final Object DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
    public static final Object FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";
    private final MerlinData d_data;
    private UnitPoint3D d_p1 = new UnitPoint3D(0, 0, 0, SI.METER);
    private UnitPoint3D d_p2 = null;
    /**
     * The default minimum width is the maximum of the default occupant-diameter curve, expressed
     * in inches.
     */
    private UnitDouble d_minWidth = new UnitDouble(((ICurve) OccProfile.PROP_DIAMETER.defVal).getMax().getValue(NonSI.INCH), NonSI.INCH);
    private UnitDouble d_maxWidth = new UnitDouble(32, NonSI.INCH);
    private UnitDouble d_maxDepth = new UnitDouble(10, NonSI.INCH);
    private UnitDouble d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;
    private boolean d_forceAsExit = false;
    /**
     * True if door portal needs to be computed again due to d_p1 or maxWidth
     * or maxDepth changing. iff true, d_doorSearch may be null, have stale
     * values, or be correct. iff false, d_doorSearch is correct.
     */
    private boolean d_doorSearchDirty = true;
    /**
     * Cached findDoor result; null either before any search or when the last search found no door.
     */
    private EgressDoor.SearchResult d_doorSearch = null;

	public DoorBuilder(MerlinData model) {
		d_data = model;
	}
	
    public UnitDouble getMinWidth() {
        return d_minWidth;
    }

    public void setMinWidth(UnitDouble val) {
        // If lock() fails, the new value is dropped and no event is fired.
        if (!lock())
            return;
        d_minWidth = val;
        // The cache is invalidated before the event fires, so a listener that calls
        // getSearchResult gets a fresh search rather than the stale one.
        markSearchDirty();
        firePropChanged(WIDTH_CHANGED );
        release();
    }

    public UnitDouble getMaxWidth() {
        return d_maxWidth;
    }

    public void setMaxWidth(UnitDouble val) {
        if (!lock())
            return;
        d_maxWidth = val;
        markSearchDirty();
        firePropChanged(WIDTH_CHANGED );
        release();
    }

    public UnitDouble getMaxDepth() {
        return d_maxDepth;
    }

    public void setMaxDepth(UnitDouble val) {
        if (!lock())
            return;
        d_maxDepth = val;
        markSearchDirty();
        firePropChanged(DEPTH_CHANGED );
        release();
    }

    public boolean isForceAsExit() {
        return d_forceAsExit;
    }

    public void setForceAsExit(boolean val) {
        if (!lock())
            return;
        d_forceAsExit = val;
        // The flag is a findDoor argument, so changing it also invalidates the cached search.
        markSearchDirty();
        firePropChanged(FORCEEXIT_CHANGED);
        release();
    }

    public UnitPoint3D getP1() {
        return d_p1;
    }

    public void setP1(UnitPoint3D val) {
        if (!lock())
            return;
        d_p1 = val;
        markSearchDirty();
        firePropChanged(LOC_CHANGED);
        release();
    }

    public UnitPoint3D getP2() {
        return d_p2;
    }

    public void setP2(UnitPoint3D val) {
        if (!lock())
            return;
        // A non-null second point switches getSearchResult to the two-point search, and null
        // switches it back to the search around d_p1 alone.
        d_p2 = val;
        markSearchDirty();
        firePropChanged(LOC_CHANGED);
        release();
    }

    private void markSearchDirty() {
        d_doorSearchDirty = true;
        d_doorSearch = null;
    }

    public EgressDoor.SearchResult getSearchResult() {
        // The read lock covers both the search and the return, and the finally releases it even if
        // findDoor throws.
        d_data.beginRead();
        try {
            if (d_doorSearchDirty) {
                if (d_p2 == null) {
                    // In one-point mode all lengths are converted to Geometry.LENGTH_UNIT and the
                    // edge angle to radians before the search.
                    d_doorSearch = EgressDoor.findDoor(d_data, d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
                        d_data.doorNameGen.getCurrentName(), d_forceAsExit,
                        d_minWidth.getValue(Geometry.LENGTH_UNIT), d_maxWidth.getValue(Geometry.LENGTH_UNIT), 0,
                        d_maxDepth.getValue(Geometry.LENGTH_UNIT), d_maxEdgeAngle.getValue(SI.RADIAN), 0);
                } else {
                    Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT), p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
                    // Half the distance between the points is passed in; for points 2.0 units
                    // apart that argument is 1.0.
                    d_doorSearch = EgressDoor.findDoor(d_data, p1, p2, d_data.doorNameGen.getCurrentName(), d_forceAsExit,
                        d_maxEdgeAngle.getValue(SI.RADIAN), p1.distance(p2) * 0.5, 0);
                }
                // The flag is cleared even when the search returns null, so a failed search is not
                // repeated until a setter changes an input.
                d_doorSearchDirty = false;
            }
            return d_doorSearch;
        } finally {
            d_data.endRead();
        }
    }

    public boolean isValidDoor() {
        return getSearchResult() != null;
    }

    public void addDoor(Component ctxt) {
        // The result is captured now, so the queued operation adds the door found at call time;
        // with no result, nothing is queued.
        final EgressDoor.SearchResult searchResult = getSearchResult();
        if (null != searchResult) UIHook.run(ctxt, "DoorBuilder.addDoor", new AMerlinOp() {
            public void run(MerlinApp app, MerlinData model) {
                model.beginWrite();
                try {
                    Undo.begin(Intl.intl("New Door"));
                    ArrayList<EgressRoom> createdRooms = new ArrayList<EgressRoom>();
                    // Rooms produced by the subtraction are collected here so that
                    // EgressRoom.cleanup can process them before the undo step closes.
                    addDoorToModel(model, searchResult, createdRooms::add);
                    d_data.doorNameGen.nextName();
                    EgressRoom.cleanup(model, createdRooms);
                    Undo.end(model);
                } finally {
                    model.endWrite();
                }
            }
        }, UIHook.RESTORE_FOCUS);
    }

    private static EgressRoom toRoom(EgressDoor door) {
        final Model m = door.getDoorGeom().asModel();
        return new EgressRoom("", m);
    }

    private static void addDoorToModel(MerlinData model, EgressDoor.SearchResult searchResult, Consumer<? super EgressRoom> results) {
        // Only a thick door whose two sides belong to the same room has its geometry subtracted
        // from the model.
        if (!searchResult.door.isThin() && searchResult.door.getRoom1() == searchResult.door.getRoom2()) {
            // Iterating over a copy keeps the loop independent of the connection collection that
            // disconnectFrom changes.
            ArrayList<IEgressObj> connections = new ArrayList<IEgressObj>(searchResult.door.getConnections());
            for (IEgressObj peer : connections)
                searchResult.door.disconnectFrom(peer);
            EgressRoom subtrahend = toRoom(searchResult.door);
            // A room built from the door geometry is the subtrahend, and each room the subtraction
            // produces is passed to the results consumer.
            SubtractAction.subtract(MerlinApp.getApp(), model, 0, results, subtrahend);
        }
        // The single-argument overload also selects the new door.
        NewCompUtil.addEgressComp(model, new IEgressComp[] { searchResult.door });
    }
}
