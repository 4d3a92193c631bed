/*
 * Legacy elevator door that converts the same way as its parent EgressDoor, and also carries over
 * the enabled flag.
 */
package merlin.legacy.v0121.data.egress.elevators;

import java.io.ObjectStreamException;

import javax.vecmath.Point3d;

import merlin.legacy.v0121.data.egress.geom.EgressDoor;

public class ElevatorDoor extends EgressDoor {
    static final long serialVersionUID = 234111234908734L;
    
    private boolean d_enabled;
    
    /**
     * The parent's readResolve is private and so not inherited, which is why this class declares
     * its own; it reuses the parent's getBoundary and convertProps.
     */
    private Object readResolve() throws ObjectStreamException {
       
        Point3d[] boundary = getBoundary();

        merlin.data.egress.elevators.ElevatorDoor d2 = new merlin.data.egress.elevators.ElevatorDoor(
                getName(),
                d_forceAsExit, d_comp1, d_comp2,
                d_attachedEdge1, d_attachedEdge2, boundary);
                
        this.convertProps(d2);
        d2.setEnabled(d_enabled);
        
        return d2;
    }
}
