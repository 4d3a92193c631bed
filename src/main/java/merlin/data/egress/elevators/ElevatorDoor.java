/*
 * An egress door that belongs to an elevator and can be switched off. While off it is hidden, and
 * it refuses open spots and new connections for anything except an ElevatorRoom. Width edits are
 * ignored and modifications are reported as not allowed. Unless the door lies between two elevator
 * rooms, disconnectFrom never detaches an ElevatorRoom and remembers the last plain EgressRoom it
 * detaches, which ElevatorUtil can use to find the door's floor. restoreFrom copies the enabled
 * flag and the remembered room, and the flag is also exposed as the ENABLED property.
 */
package merlin.data.egress.elevators;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Sets;

public class ElevatorDoor extends EgressDoor implements IElevatorComp {
    static final long serialVersionUID = 234111234908734L;

    /**
     * The inherited door properties plus ENABLED; getPropTypes returns this same set whatever
     * flags it gets.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressDoor.PROP_TYPES, MerlinData.ENABLED);
            
    private boolean d_enabled = true;
    
    private EgressRoom d_disconnectedRoom;

    /**
     * Copies the pattern's name, rooms, edges and boundary but always passes false for
     * forceAsExit.
     */
    public ElevatorDoor(EgressDoor pattern) {
        this(pattern.getName(), false, pattern.getRoom1(), pattern.getRoom2(), pattern.getEdge1(),
                pattern.getEdge2(), pattern.getBoundary());
    }
        
    public ElevatorDoor(String name, boolean forceAsExit, IEgressOccupiable r1, IEgressOccupiable r2, LineSeg3D e1, LineSeg3D e2,
            Point3d[] pts) {
        super(name, forceAsExit, r1, r2, e1, e2, pts); 
    }

    @Override
    public void restoreFrom(Object restoreObj) {
        // Objects that are not elevator doors are ignored without error.
        if (!(restoreObj instanceof ElevatorDoor)) return;
        
        ElevatorDoor restoreDoor = (ElevatorDoor) restoreObj;
        
        pauseUpdates();

        super.restoreFrom(restoreObj);
        
        d_enabled = restoreDoor.isEnabled();
        
        d_disconnectedRoom = restoreDoor.getDisconnectedRoom();
        
        resumeUpdates();
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> cls) {
        // A disabled door still offers spots to ElevatorRoom and its subclasses, and to nothing
        // else.
        if (!ElevatorRoom.class.isAssignableFrom(cls) && !isEnabled()) return false;
        return super.hasOpenSpots(cls);
    }
    
    @Override
    public void connectTo(IEgressObj comp) {
        if (!(comp instanceof ElevatorRoom) && !isEnabled()) return;
        super.connectTo(comp);
    }

    @Override
    public void disconnectFrom(IEgressObj comp) {
        // The branch runs unless both rooms are ElevatorRooms. Example: room1 is an ElevatorRoom
        // and room2 a plain EgressRoom; disconnecting room1 does nothing, while disconnecting
        // room2 stores it in d_disconnectedRoom and then detaches it.
        if (!(getRoom1() instanceof ElevatorRoom) || !(getRoom2() instanceof ElevatorRoom)) {
            if (comp instanceof ElevatorRoom) return;
            if (comp instanceof EgressRoom) {
                d_disconnectedRoom = (EgressRoom) comp;
            }
        }
        super.disconnectFrom(comp);
    }

    @Override
    public void setWidth(double d) {}

    @Override
    public boolean isVisible() {
        return d_enabled && super.isVisible();
    }

    @Override
    public boolean isEnabled() {
        return d_enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only a real change fires an event, tagged for visibility, enabled state and topology,
        // since isVisible and the connection checks read this flag.
        if (enabled != d_enabled) {
            d_enabled = enabled;

            changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
        }
    }
    
    @Override
    public boolean getModificationsAllowed() {
        return false;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(Object propType) {
        if (propType == MerlinData.ENABLED) return isEnabled();
        else return super.getProperty(propType);
    }
    
    @Override
    public void setProperty(Object propType, Object val) {
        // A value that is not a Boolean throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        if (propType == MerlinData.ENABLED) setEnabled(((Boolean) val).booleanValue());
        else super.setProperty(propType, val);
    }

    /**
     * The last EgressRoom detached through disconnectFrom, or null; reconnecting does not clear
     * it, only restoreFrom overwrites it.
     */
    public EgressRoom getDisconnectedRoom() {
        return d_disconnectedRoom;
    }
}
