/*
 * Keeps the editable state of a goto behavior action, whose destination is a waypoint, a set of
 * elevators, a set of rooms or a set of exits, and builds the matching IBehaviorAction. Each
 * set...Dest method switches d_type to its own kind and stores only that kind's destination. The
 * other kinds' fields keep their values, so setType can switch back to a choice made earlier.
 * isValid and create both branch on d_type, and reset empties only the three destination sets.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Predicates;

/**
 * Builder for goto behavior actions (waypoint, elevators, rooms or exits).
 */
public class GotoActionBuilder extends ABehaviorActionBuilder {
    public final static Object DEST_CHANGED = "GotoActionBuilder.DEST_CHANGED";
    public final static Object ARRIVE_RADIUS_CHANGED = "GotoActionBuilder.ARRIVE_RADIUS_CHANGED";
    /**
     * Goal type.
     */
    private Type d_type;
    /**
     * Destination room.
     */
    private IEgressOccupiable d_room;
    /**
     * Outward normal of the wall on d_room at which the occupant wants to arrive.
     */
    private Vector3d d_roomNormal;
    /**
     * Destination location.
     */
    private UnitPoint3D d_loc;
    /**
     * Arrival radius.
     */
    private UnitDouble d_arriveRad;
    /**
     * Destination elevators. Must not be null.
     */
    private Set<Elevator> d_elevators;
    /**
     * Destination rooms.
     */
    private Set<IEgressOccupiable> d_rooms;
    /**
     * Filter for allowed rooms.
     */
    private final Predicate<? super IEgressOccupiable> d_roomsFilter;
    /**
     * Destination doors.
     */
    private Set<EgressDoor> d_exits;

    public static enum Type {
        WAYPOINT, ELEVATORS, ROOMS, EXITS
    }

    public GotoActionBuilder(MerlinData model, Type type) {
        // The default filter accepts every room.
        this(model, type, Predicates.alwaysTrue());
    }

    public GotoActionBuilder(MerlinData model, Type type, Predicate<? super IEgressOccupiable> roomsFilter) {
        super(model);
        d_type = type;
        d_room = null;
        // The default outward normal points along +Z.
        d_roomNormal = GeomConstants.VEC3D_ZPOS;
        d_loc = new UnitPoint3D(0, 0, 0, SI.METER);
        // The default arrival radius is 1.5 m.
        d_arriveRad = new UnitDouble(1.5, SI.METER);
        // Starting with empty sets instead of null lets isValid and create run for any type before
        // a destination is chosen.
        d_elevators = Collections.emptySet();
        d_rooms = Collections.emptySet();
        d_roomsFilter = roomsFilter;
        d_exits = Collections.emptySet();
    }

    public void setType(Type type) {
        // Reselecting the current type returns before taking the lock, so no events fire.
        if (type == d_type)
            return;
        if (!lock())
            return;
        d_type = type;
        pause();
        // VALIDITY is fired together with DEST_CHANGED because isValid depends on d_type and on
        // the destination that was just changed.
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    public void setElevatorDest(Set<Elevator> elevators) {
        // Only a call with the same type and an equal set is ignored, so switching from another
        // type proceeds even when the set matches; elevators must be non-null because equals is
        // called on it.
        if (d_type == Type.ELEVATORS && elevators.equals(d_elevators))
            return;
        if (!lock())
            return;
        d_type = Type.ELEVATORS;
        // The caller's set is stored as given, so later changes made through that reference show
        // up in getElevators and in the action that create builds.
        d_elevators = elevators;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    public Predicate<? super IEgressOccupiable> getRoomsFilter() {
        return d_roomsFilter;
    }

    public void setRoomsDest(Set<IEgressOccupiable> rooms) {
        if (d_type == Type.ROOMS && rooms.equals(d_rooms))
            return;
        if (!lock())
            return;
        d_type = Type.ROOMS;
        d_rooms = rooms;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    public void setExitsDest(Set<EgressDoor> doors) {
        if (d_type == Type.EXITS && doors.equals(d_exits))
            return;
        if (!lock())
            return;
        d_type = Type.EXITS;
        d_exits = doors;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    /**
     * Set a new waypoint destination.
     * @param room
     * @param roomNormal Outward normal of the wall on d_room.
     * @param loc
     */
    public void setWaypointDest(IEgressOccupiable room, Vector3d roomNormal, UnitPoint3D loc) {
        // The room is compared by identity, while the location and the normal are compared with
        // equals.
        if (d_type == Type.WAYPOINT && d_room == room && d_loc.equals(loc) && d_roomNormal.equals(roomNormal))
            return;
        if (!lock())
            return;
        d_type = Type.WAYPOINT;
        d_room = room;
        d_loc = loc;
        d_roomNormal = roomNormal;
        pause();
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }

    public Type getType() {
        return d_type;
    }

    public Set<Elevator> getElevators() {
        return d_elevators;
    }

    public Set<IEgressOccupiable> getRooms() {
        return d_rooms;
    }

    public Set<EgressDoor> getExits() {
        return d_exits;
    }

    public UnitPoint3D getDestLoc() {
        return d_loc;
    }

    public Vector3d getRoomNormal() {
        return d_roomNormal;
    }

    public IEgressOccupiable getRoom() {
        return d_room;
    }

    /**
     * No equality check is made here, and VALIDITY is not fired because isValid does not read the
     * radius.
     */
    public void setArriveRadius(UnitDouble length) {
        if (!lock())
            return;
        d_arriveRad = length;
        firePropChanged(ARRIVE_RADIUS_CHANGED);
        release();
    }

    public UnitDouble getArriveRadius() {
        return d_arriveRad;
    }

    @Override
    public boolean isValid() {
        // A waypoint needs a room; elevator and exit goals are valid even with empty sets.
        switch (d_type) {
        case WAYPOINT:
            return d_room != null;
        case ROOMS:
            // With no rooms chosen, a rooms goal is valid only when GotoRooms.getAnyAllowed
            // accepts the filter.
            return GotoRooms.getAnyAllowed(d_roomsFilter) || !d_rooms.isEmpty();
        case ELEVATORS:
            return true;
        case EXITS:
            return true;
        }
        return false;
    }

    @Override
    protected IBehaviorAction create() {
        switch (d_type) {
        case WAYPOINT:
            // The location is converted to Geometry.LENGTH_UNIT, and the radius is passed on with
            // its units.
            return new GotoWaypoint(null, d_loc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room, d_roomNormal, d_arriveRad);
        case ROOMS:
            return new GotoRooms(d_roomsFilter, d_rooms);
        case ELEVATORS:
            return new GotoElevators(d_elevators);
        case EXITS:
            return new GotoExits(d_exits);
        }
        return null;
    }

    @Override
    public void reset() {
        // Only the destination sets are cleared; the type, the waypoint fields, the radius and the
        // filter stay, and no event is fired.
        d_rooms = Collections.emptySet();
        d_elevators = Collections.emptySet();
        d_exits = Collections.emptySet();
    }
}
