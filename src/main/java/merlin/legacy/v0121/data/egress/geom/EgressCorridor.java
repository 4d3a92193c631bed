/*
 * Legacy corridor read from old streams and replaced by the current corridor class. readObject
 * rebuilds the transient collections, fills defaults, and moves data from the deprecated per-door
 * fields into two DoorInfo objects when the stream has none. readTopology reads the contained
 * objects and both door connections into those DoorInfo objects, so it relies on them existing.
 * readResolve builds the current corridor from the doors, position, width and computed boundary;
 * the other overrides return null or false or do nothing.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.Geometry;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class EgressCorridor extends AEgressComp implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Position along the door edges, passed together with the width to the strut boundary
     * calculation.
     */
    public double d_tloc;
    public UnitDouble d_width;

    /**
     * Per-door data; the corridor field is typed Object and keeps whichever corridor the DoorInfo
     * was built with.
     */
    public static class DoorInfo extends NamedMerlinObj implements Serializable, Cloneable
    {
        static final long serialVersionUID = 1L;

        public Object corridor;
        public LineSeg attachedEdge;
        public UnitDouble width;
        public IVariant<Boolean> state;
        public IEgressFlowrate flowrate;
        public IEgressOccupiable conn;

        public DoorInfo(EgressCorridor c, LineSeg edge,
                UnitDouble width, IVariant<Boolean> state,
                IEgressFlowrate flow, IEgressOccupiable conn)
        {
            corridor = c;
            this.attachedEdge = edge;
            this.width = width;
            this.state = state;
            this.flowrate = flow;
            this.conn = conn;
        }
        
        /**
         * Equality depends on the attached edge alone, so two doors on the same edge are equal
         * whatever their width, state or connection.
         */
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof DoorInfo &&
                    ((DoorInfo)obj).attachedEdge.equals(attachedEdge);
        }
        
        /**
         * Copies every field into a current DoorInfo, but points it at the given new corridor
         * instead of this legacy one.
         */
        protected merlin.data.egress.geom.EgressCorridor.DoorInfo convert(merlin.data.egress.geom.EgressCorridor c2) {

            return new merlin.data.egress.geom.EgressCorridor.DoorInfo(c2, attachedEdge, width, state, flowrate, conn);
        }
    }

    /**
     * These are read only so that readObject can move them into d_door1 and d_door2, after which
     * it sets them to null.
     */
    @Deprecated
    public UnitDouble d_door1Width;

    @Deprecated
    public UnitDouble d_door2Width;
    /**
     * Transient, so null after default deserialization; a migrated DoorInfo therefore starts with
     * a null connection until readTopology sets it.
     */
    @Deprecated
    public transient IEgressOccupiable d_conn1;
    @Deprecated
    public transient IEgressOccupiable d_conn2;
    @Deprecated
    public LineSeg d_attachedEdge1;
    @Deprecated
    public LineSeg d_attachedEdge2;


    public DoorInfo d_door1;
    public DoorInfo d_door2;
    public Vector2d d_dirVec;

    public SpeedModifier d_speedModifier;
    public Set<String> d_tags;

    /**
     * Transient; readObject recreates it as an empty LinkedIdentityHashSet, and readTopology
     * replaces it.
     */
    public transient Set<IEgressObj> d_containedObjs;

    public transient Collection<Pair<IEgressComp,IEgressComp.ConflictType>> d_conflicts;

    public EgressCorridor()
    {
        super("");
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException
    {
        // defaultReadObject must fill the non-transient fields before any of them is inspected
        // below.
        stream.defaultReadObject();

        d_containedObjs = new LinkedIdentityHashSet<>();
        // Collections.emptyList is immutable, so nothing can be added to this list.
        d_conflicts = Collections.emptyList();

        // older data kept the door values in the separate deprecated fields
        if(d_door1 == null) {
            // Both doors are migrated together, so a stream that has one DoorInfo without the
            // other is not expected.
            assert(this.d_door2 == null);

            d_door1 = new DoorInfo(this, d_attachedEdge1, d_door1Width,
                    new ConstVariant<>(true),
                    null, d_conn1);
            // Clearing the deprecated fields leaves the DoorInfo as the only holder of the door
            // data.
            d_attachedEdge1 = null;
            d_door1Width = null;
            d_conn1 = null;

            d_door2 = new DoorInfo(this, d_attachedEdge2, d_door2Width,
                    new ConstVariant<>(true),
                    null, d_conn2);
            d_attachedEdge2 = null;
            d_door2Width = null;
            d_conn2 = null;
        }


        if(d_speedModifier == null) {
            d_speedModifier = SpeedModifier.DEFAULT;
        }
        
        if(d_tags == null) {
            // An empty immutable set stands in for missing tags, and convertParams passes it on
            // unchanged.
            this.d_tags = Collections.emptySet();
        }
    }

   /**
    * Private, so it is not inherited and EgressStair declares its own. Both doors must be non-null
    * here, which readObject ensures; convertParams copies everything the constructor does not
    * take.
    */
   private Object readResolve() throws ObjectStreamException {

        merlin.data.egress.geom.EgressCorridor c2 = new merlin.data.egress.geom.EgressCorridor(
                getName(),
                d_door1.conn, d_door2.conn, d_door1.attachedEdge, d_door2.attachedEdge,
                d_tloc, d_width, getBoundary());

        this.convertParams(c2);

        
        return c2;
    }

   /**
    * Shared with EgressStair. Each DoorInfo is converted against the new corridor, so the new
    * doors refer to it and not to this legacy object.
    */
   protected void convertParams(merlin.data.egress.geom.EgressCorridor c2) {

       c2.setDoor1( this.d_door1.convert(c2) );
       c2.setDoor2( this.d_door2.convert(c2) );
       c2.setTags(d_tags);
       c2.setSpeedModifier(d_speedModifier);
       c2.setDirectionVec(d_dirVec);
   }

    /**
     * Reads three objects in a fixed order that must match the order they were written: the
     * contained objects, then the first and the second door connection.
     */
    @Override
    public void readTopology(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        d_containedObjs = (Set) stream.readObject();
        d_door1.conn = (IEgressOccupiable) stream.readObject();
        d_door2.conn = (IEgressOccupiable) stream.readObject();
    }
    
    /**
     * The width is converted to Geometry.LENGTH_UNIT before the strut calculation, and the result
     * is null unless it has exactly four corners.
     */
    protected Point3d[] getBoundary() {

        return getBoundary(d_door1.attachedEdge, d_tloc, d_door2.attachedEdge,
                d_width.getValue(Geometry.LENGTH_UNIT));
    }
    private static Point3d[] getBoundary(LineSeg doorA, double tlocA,
                                                LineSeg doorB, double widthB) 
    {
        Point3d[] bnd = StrutUtil.calcStrutBoundary(doorA, doorB, tlocA, widthB);

        if(bnd == null || bnd.length != 4) return null;
        return bnd;
    }

    /**
     * These overrides return null or false, or do nothing; readResolve replaces the object.
     */
    @Override
    public AABox getBounds() {
        return null;
    }

    @Override
    public void getConnectors(Collection<? super IEgressConnector> dest) {
        
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return null;
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        return null;
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> requestedClass) {
        return false;
    }

    @Override
    public void disconnectFrom(IEgressObj obj) {
        
    }

    @Override
    public void connectTo(IEgressObj obj) {
        
    }

    
    
    @Override
    public void writeTopology(ObjectOutputStream stream) throws IOException {
        
    }

    @Override
    public boolean updateTopo() {
        return false;
    }

    @Override
    public Point3d astarGetTestPoint() {
        return null;
    }

    @Override
    public Point3d astarProject(IEgressObj src, Point3d pt) {
        return null;
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj obj) {
        return null;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return null;
    }

    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter filter,
            Point3d p0, Point3d p1, Vector3d hitDirn,
            ITest<AABox> bndCollector) {
        
    }

    @Override
    public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull b) {
        
    }

    @Override
    public void getAll(Consumer<Object> dest, IIsectFilter filter) {
        
    }

    @Override
    public void setGeom(IGeomNode bigGeom) {
        
    }

    @Override
    public IGeomNode getGeom() {
        return null;
    }

    @Override
    public void getInfernoGeom(List<InfernoGeom> dest) {
        
    }
}
