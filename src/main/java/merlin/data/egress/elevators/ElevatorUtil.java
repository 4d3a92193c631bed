/*
 * Finds the Floor that an egress object belongs to by walking up MerlinData's hierarchy. An
 * ordinary object is searched from itself upward. An ElevatorRoom is resolved through the other
 * rooms its elevator doors connect to, and can optionally include each door's remembered
 * disconnected room.
 */
package merlin.data.egress.elevators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;

public class ElevatorUtil {
    /**
     * Dispatch is on the runtime type, so an ElevatorRoom passed as Object still takes the door
     * route; returns null when no ancestor is a Floor.
     */
    public static Floor getFloor(MerlinData data, Object room) {
        if (room instanceof ElevatorRoom) {
            return getFloor(data, (ElevatorRoom) room);
        }
        
        Object parent = room;
        while (parent != null) {
            if (parent instanceof Floor) {
                break;
            }
            parent = data.hierarchy.getParent(parent);
        }
        
        return (Floor) parent;
    }
    
    public static Floor getFloor(MerlinData data, ElevatorRoom room) {
        return getFloor(data, room, false);
    }
    
    /**
     * Doors are tried in list order, and the first one that yields a floor wins.
     */
    public static Floor getFloor(MerlinData data, ElevatorRoom room, boolean includeDisc) {
        for (ElevatorDoor door : room.getElevatorDoors()) {
            Floor floor = getFloor(data, room, door, includeDisc);
            if (floor != null) return floor;
        }

        return null;
    }
    
    public static Floor getFloor(MerlinData data, ElevatorRoom room, ElevatorDoor door) {
        return getFloor(data, room, door, false);
    }
    
    public static Floor getFloor(MerlinData data, ElevatorRoom room, ElevatorDoor door, boolean includeDisc) {
        // Copied into a mutable list so the disconnected room can be appended.
        List<IEgressOccupiable> lst = new ArrayList<>(Arrays.asList(door.getConnectedComps()));
        if (includeDisc) {
            EgressRoom disc = door.getDisconnectedRoom();
            if (disc != null) {
                lst.add(disc);
            }
        }
        
        for (IEgressOccupiable e : lst) {
            // The elevator room itself is skipped, so the floor comes from whatever is on the
            // other side. Example: a door joining this room and an EgressRoom under Floor F
            // returns F.
            if (e == room) continue;
            
            Object parent = data.hierarchy.getParent(e);
            while (parent != null) {
                if (parent instanceof Floor) {
                    break;
                }
                parent = data.hierarchy.getParent(parent);
            }
            if (parent != null) return (Floor) parent;
        }

        return null;
    }
}
