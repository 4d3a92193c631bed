/*
 * Models one level of an elevator as an egress room that owns a list of ElevatorDoors, keeps them
 * connected to itself, and may link to one other ElevatorRoom as its discharge room. It refuses
 * occupants and modifications, and its children are exactly its elevator doors. An unnamed room
 * labels itself from the floor ElevatorUtil finds through its doors. Property access is split:
 * keys in the room's own set go to the inherited room code, and every other key is delegated to
 * the doors as a composite.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Global;
import thunderheadeng.util.Sets;

public class ElevatorRoom extends EgressRoom implements IElevatorComp {
    static final long serialVersionUID = 723492347132409L;

    /**
     * The inherited room properties with ENABLED removed, built once by initPropTypes.
     */
    @SuppressWarnings("unchecked")
    public static final Set<Object> PROP_TYPES = initPropTypes();

    private List<ElevatorDoor> d_doors; 

    public ElevatorRoom(EgressRoom pattern, Collection<ElevatorDoor> doors) {
        this(pattern.getName(), pattern.getModel(), doors);
    }

    public ElevatorRoom(String name, Model model, Collection<ElevatorDoor> doors) {
        super(name, model);

        // Copied, so later changes to the caller's collection do not change the door list.
        d_doors = new ArrayList<>(doors);
        for (ElevatorDoor door : doors) {
            super.connectTo(door); // avoid override version
        }
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> initPropTypes() {
        Set<Object> pt = Sets.appendLHS(EgressRoom.PROP_TYPES);
        pt.remove(MerlinData.ENABLED);
        return pt;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A stream without the door list leaves it null. The empty list keeps readTopology's
        // isEmpty check working, but it is immutable, so it must be replaced rather than added to.
        if (d_doors == null) {
            d_doors = Collections.emptyList();
        }
    }
    
    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        super.readTopology(ois);
        
        // no doors were read, so take them from the connected doors
        if (d_doors.isEmpty()) {
            d_doors = new ArrayList<>(MerlinUtil.filter(getDoors(), ElevatorDoor.class));
        }
    }

    @Override
    public String getName() {
        String name = super.getName();

        // Example: an unnamed room whose door leads to a room under a floor at working z 3 m, in a
        // metric unit system, is labeled "Level " plus Global.format of 3. With no domain or no
        // floor found, the disconnected label is returned instead.
        if (name == null) {
            MerlinData data = (MerlinData) getDomain();
            Floor floor = data != null ? ElevatorUtil.getFloor((MerlinData) getDomain(), this) : null;

            String text;
            if (floor != null) {
                Unit targetUnit = data != null ? data.getUnitSystem().getLength() : SI.METER;
                text = String.format(Intl.intl("Level %s"), Global.format(floor.getWorkingZ().convert(targetUnit)));
            } else {
                text = Intl.intl("<Disconnected Level>");
            }

            return text;
        }

        return name;
    }

    @Override
    public ElevatorRoom clone() {
        return clone(true, true, null);
    }

    @Override
    public ElevatorRoom clone(boolean deep, boolean topology, Map<IMerlinObj, IMerlinObj> memory) {
        ElevatorRoom clone = (ElevatorRoom) super.clone(deep, topology, memory);

        // A deep clone gets its own cloned doors, each recorded in memory when a map is given and
        // connected to the copy. A shallow clone shares the same door objects in a new list.
        if (deep) {
            clone.d_doors = new ArrayList<>(d_doors.size());
            for (ElevatorDoor door : d_doors) {
                ElevatorDoor clonedDoor = (ElevatorDoor) door.clone();
                if (memory != null) {
                    memory.put(door, clonedDoor);
                }
                clone.d_doors.add(clonedDoor);
                clone.connectTo(clonedDoor);
            }
        } else {
            clone.d_doors = new ArrayList<>(d_doors);
        }

        return clone;
    }

    @Override
    public Object getRestoreObj() {
        // Shallow with topology, so the snapshot holds the same door objects that restoreFrom
        // later reconnects.
        return clone(false, true, null);
    }

    @Override
    public void restoreFrom(Object restoreObj) {
        if (!(restoreObj instanceof ElevatorRoom)) return;
        ElevatorRoom restoreRoom = (ElevatorRoom) restoreObj;

        pauseUpdates();

        // The current doors are detached and removed before the inherited restore, and the
        // snapshot's doors are attached after it, which swaps the door set around that restore.
        for (ElevatorDoor door : getElevatorDoors()) {
            disconnectFrom(door);
            removeChild(door);
        }

        super.restoreFrom(restoreRoom);

        for (ElevatorDoor door : restoreRoom.getElevatorDoors()) {
            connectTo(door);
            addChild(door);
        }

        d_doors = new ArrayList<>(restoreRoom.getElevatorDoors());

        resumeUpdates();
    }

    public Collection<ElevatorDoor> getElevatorDoors() {
        return Collections.unmodifiableCollection(d_doors);
    }

    @Override
    public boolean getOccupantsAllowed() {
        return false;
    }
    
    @Override
    public boolean getModificationsAllowed() {
        return false;
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren() {
        return getElevatorDoors();
    }

    /**
     * Does nothing for itself or for an unchanged target. Otherwise the old discharge room is
     * detached and the new one attached through the inherited methods, because getDischargeRoom
     * reports only the first ElevatorRoom among the connections.
     */
    public void setDischargeRoom(ElevatorRoom dischargeRoom) {
        if (dischargeRoom == this) return;

        ElevatorRoom old = getDischargeRoom();
        if (old == dischargeRoom) return;

        pauseUpdates();

        if (old != null) {
            super.disconnectFrom(old);
        }

        super.connectTo(dischargeRoom);

        resumeUpdates();
    }
    
    public ElevatorRoom getDischargeRoom() {
        for (IEgressObj obj : getConnections()) {
            if (obj instanceof ElevatorRoom) {
                return (ElevatorRoom) obj;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Object> getPropTypes(int flags) {
        // When MerlinUtil.test passes for flag 1, only the room's own keys are returned. Otherwise
        // the doors' combined types come first, and the room's keys are appended in a new ordered
        // copy.
        if (MerlinUtil.test(flags, 1)) return PROP_TYPES;
        
        Set<Object> types = Composite.getPropTypes(flags, d_doors);
        types = new LinkedHashSet<>(types);
        types.addAll(getPropTypes(1));
        return types;
    }

    @Override
    public Object getProperty(Object expType) {
        // Own keys go to the room; any other key is read from the doors through
        // Composite.getProperty, and setProperty splits keys the same way.
        if (getPropTypes(1).contains(expType)) {
            return super.getProperty(expType);
        } else {
            return Composite.getProperty(expType, d_doors);
        }
    }

    @Override
    public void setProperty(Object propType, Object val) {
        if (getPropTypes(1).contains(propType)) {
            super.setProperty(propType, val);
        } else {
            Composite.setProperty(propType, val, d_doors);
        }
    }
}
