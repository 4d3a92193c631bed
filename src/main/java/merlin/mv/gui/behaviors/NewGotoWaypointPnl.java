package merlin.mv.gui.behaviors;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.GeomLocator;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class NewGotoWaypointPnl extends APropEditPanel<GotoActionBuilder> {
    
    private final MerlinUDF d_radiusFld;
    
    public NewGotoWaypointPnl() {
        // This panel edits the arrival radius itself. The location has its own subpanel, keyed on
        // DEST_CHANGED.
        super(GotoActionBuilder.ARRIVE_RADIUS_CHANGED);
        
        d_radiusFld = initValueField(new MerlinUDF(0));
        d_radiusFld.setColumns(8);
        
        guiPanel locP = new guiPanel();
        GridBagHelper locH = new GridBagHelper(locP);
        locH.addRow(Intl.intl("Location:"), new WaypointLocPanel());
        
        guiPanel radP = new guiPanel();
        GridBagHelper radH = new GridBagHelper(radP);
        radH.addRow(Intl.intl("Arrival Radius:"), d_radiusFld);
        
        addSection(new BehaviorPnl<GotoActionBuilder>());
        addSeparator();
        addSection(locP);
        addSeparator();
        addSection(radP);
        addSeparator();
        addSection(new ActionCreatePnl<GotoActionBuilder>());
    }
    
    /**
     * Loads the arrival radius from the builder into the radius field.
     */
    @Override protected void updateFromProps(GotoActionBuilder builder) {
        d_radiusFld.setValue(builder.getArriveRadius());
    }

    /**
     * Writes the arrival radius back to the builder.
     */
    @Override protected void updateToProps(GotoActionBuilder builder) {
        builder.setArriveRadius((UnitDouble)d_radiusFld.getValue());
    }
    
    
    private class WaypointLocPanel extends LocationPanel<GotoActionBuilder> {
        public WaypointLocPanel() {
            super(1, GotoActionBuilder.DEST_CHANGED);
        }
        
        @Override protected void updateToProps(GotoActionBuilder builder) {
            MerlinData model = MerlinApp.getApp().getData();
            // The geometry is queried under the model's read lock. The finally block releases it
            // even if the lookup throws.
            model.beginRead();
            try {
                UnitPoint3D l = getValue();
                
                Point3d wp = l.getPoint3dValue(Geometry.LENGTH_UNIT);
                // Raising the point by 1e-6 lets a point lying exactly on a floor still be found
                // below the search start.
                wp.z = wp.z + 1e-6;
                
                // search from just above the point down to below the model's lowest extent
                AABox bbox = MerlinApp.getApp().getData().geomLocation.getBounds();
                // Starting 1e-6 under the lowest bound keeps the lowest floor inside the search
                // span.
                Point3d startWp = new Point3d(wp.x, wp.y, bbox.getMinZ() - 1e-6);

                GotoWaypoint.FindResult waypoint = GotoWaypoint.findRoom(
                        MerlinApp.getApp().getData(), wp, startWp, GeomLocator.INCLUDE_INVISIBLE);
                
                // When no room is found, the destination keeps the typed location with no room and
                // a +Z normal. Otherwise it uses the room, its face normal and the point found on
                // it.
                builder.setWaypointDest(
                        waypoint!=null ? waypoint.room : null, 
                        waypoint!=null ? waypoint.faceNormal : GeomConstants.VEC3D_ZPOS, 
                        waypoint!=null ? new UnitPoint3D(waypoint.p, Geometry.LENGTH_UNIT) : l);
            } finally {
                model.endRead();
            }
        }
        
        @Override protected void updateFromProps(GotoActionBuilder builder) {
            setValue(builder.getDestLoc());
        }
        
    }

}
