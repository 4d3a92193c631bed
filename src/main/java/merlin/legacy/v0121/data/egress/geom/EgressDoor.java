/*
 * Legacy door read from old streams and replaced by the current door class. readObject supplies a
 * constant true state when the stream has none. readResolve computes the door outline from the two
 * attached edges, the position and the width, and builds the current door with it. convertProps
 * then moves the state and the flowrate across. ElevatorDoor reuses getBoundary and convertProps,
 * and the remaining overrides return null or false or do nothing.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class EgressDoor extends AEgressComp implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Passed unchanged to the current door's constructor.
     */
    protected boolean d_forceAsExit;
    
    /**
     * 3D edges; getBoundary turns each one into a LineSeg with the same two endpoints before the
     * strut calculation.
     */
    protected LineSeg3D d_attachedEdge1;
    protected LineSeg3D d_attachedEdge2;

    /** <p>Position along the attached edges</p>
     *  <ul>
     *  <li> 0 = {@link LineSeg3D#p1 p1} </li>
     *  <li> 1 = {@link LineSeg3D#p2 p2} </li>
     *  </ul>
     */
    protected double d_tloc;
    /** door width */
    protected double d_width;
    
    /**
     * Used only when convertState combines it with d_state.
     */
    protected Vector2d d_dirVec;

    /**
     * Passed to the new door's constructor as its first and second component.
     */
    protected IEgressOccupiable d_comp1;
    protected IEgressOccupiable d_comp2;
    protected IVariant<Boolean> d_state;
    protected IEgressFlowrate d_flowrate;

    public EgressDoor()
    {
        super("");
    }
    
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException
    {
        // Running defaultReadObject first lets a stream that carries a state keep it; only a
        // missing state is replaced.
        stream.defaultReadObject();

        if(d_state == null) {
            d_state = new ConstVariant<>(true);
        }
    }
    
    /**
     * Private, so ElevatorDoor needs its own. The boundary is computed first because the
     * constructor takes it, and unlike in the corridor its length is not checked.
     */
    private Object readResolve() throws ObjectStreamException {
        
        Point3d[] boundary = getBoundary();

        merlin.data.egress.geom.EgressDoor d2 = new merlin.data.egress.geom.EgressDoor(
                getName(),
                d_forceAsExit, d_comp1, d_comp2,
                d_attachedEdge1, d_attachedEdge2, boundary);
        
        this.convertProps(d2);
        return d2;
    }
    

    /**
     * Protected so that ElevatorDoor can apply it to the elevator door it builds.
     */
    protected void convertProps(merlin.data.egress.geom.EgressDoor d2) {

        d2.setRawState( merlin.data.egress.geom.EgressDoor.convertState(d_state, d_dirVec) );
        d2.setFlowrate(d_flowrate);
    }
  

    /**
     * The first edge, then the second, with d_tloc as the position and d_width as the width.
     */
    protected Point3d[] getBoundary() {
        
        return StrutUtil.calcStrutBoundary(convert(d_attachedEdge1),
                convert(d_attachedEdge2), this.d_tloc, this.d_width);
    }

    /**
     * Keeps only the endpoints p1 and p2; a null edge throws a NullPointerException here.
     */
    private static LineSeg convert(LineSeg3D e) {
        return new LineSeg(e.p1, e.p2);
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
    public void readTopology(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        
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
    public AABox getBounds() {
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
