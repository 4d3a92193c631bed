package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Represents an occupant's location. Stores the room the occupant is in, whether the occupant overlaps other
 * occupants or walls, whether the occupant fails filtering conditions, etc. </p>
 * 
 */
public class OccLocation implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;

    /** The room that this occupant is (or at least believed to be) in. */
    public final IEgressOccupiable room;

    /** Whether this occupant is overlapping any walls or obstructions. */
    public final boolean overlapsWalls;

    /** Whether this occupant is not standing (allowed) in the right spot. */
    public final boolean failsFilter;

    /** Position of occupant in world coordinates. */
    public final Point3d point;

    /** Overlapping engineered occupants. @see #getOverlappingAgents() */
    private transient Set<EgressAgent> d_overlappingOccs;

    /** Instantiate a location suitable for representing the location of an occupant's centroid. */
    public OccLocation(Point3d point) {
        // A bare centroid has no room, no overlapping agents and neither flag set.
        this(null, Collections.emptyList(), false, false, point);
    }

    /**
     * Instantiate a location with record of all the determining factors for an occupant's disposition.
     * 
     * @param room The room that this occupant is (or at least believed to be) in.
     * @param overlapsOccs
     *            Engineered occupants (others) this occupant overlaps (within a given tolerance of some kind),
     *            or none if this is a stochastic occupant (stochastic occupants may not overlap), or none if no
     *            overlapping occupants.
     * @param overlapsWalls
     *            Whether this occupant is overlapping any walls or obstructions.
     * @param failsFilter
     *            Whether this occupant is in an unacceptable location.</p>
     *            The parameters must be fully understood to help the user understand the warning, or use the
     *            {@link #OccLocation(Point3d)} constructor if the information is not available.
     * @param point The finalized position of this occupant.
     */
    public OccLocation(IEgressOccupiable room, Collection<EgressAgent> overlapsOccs, boolean overlapsWalls,
            boolean failsFilter, Point3d point) {
        this.room = room;
        this.point = point;
        this.overlapsWalls = overlapsWalls;
        this.failsFilter = failsFilter;
        // An empty input shares the immutable empty set, so add() must swap in a mutable set
        // first. A non-empty input is placed into a new LinkedIdentityHashSet, so later changes to
        // overlapsOccs don't alter this set.
        d_overlappingOccs = overlapsOccs.isEmpty() ? (Set<EgressAgent>) Collections.EMPTY_SET : new LinkedIdentityHashSet(overlapsOccs);
    }

    @Override
    public Object clone() {
        try {
            OccLocation clone = (OccLocation) super.clone();
            // super.clone would leave both objects sharing one set. Giving the clone its own set
            // keeps add/remove on either one from affecting the other.
            clone.d_overlappingOccs = new LinkedIdentityHashSet(this.d_overlappingOccs);
            return clone;
        } catch (CloneNotSupportedException ex) {
            // This class implements Cloneable, so super.clone cannot throw here.
            assert false;
            return null;
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal locations always get equal hash
        // codes.
        return point.hashCode() + d_overlappingOccs.hashCode() + theUtil.hashCode(overlapsWalls)
                + theUtil.hashCode(failsFilter) + Objects.hashCode(room);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OccLocation)) {
            return false;
        }

        OccLocation other = (OccLocation) obj;
        return theUtil.equal(other.room, room)
                && other.point.equals(point)
                && other.overlapsWalls == overlapsWalls
                && other.failsFilter == failsFilter
                && other.d_overlappingOccs.equals(d_overlappingOccs);
    }

    /** We want to guarantee that non-null instance vars stay non-null. */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // The set is transient, so default deserialization leaves it null. Restoring the empty set
        // keeps isOverlappingAgents and add safe before readTopology runs.
        if (d_overlappingOccs == null) {
            d_overlappingOccs = Collections.emptySet();
        }
    }

    public void writeTopology(ObjectOutputStream oos) throws IOException {
        // The transient set travels outside default serialization. readTopology must read it back
        // at the matching point in the stream.
        oos.writeObject(d_overlappingOccs);
    }

    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Streams written before VER_0121 hold no set. Nothing is read, and the empty set from
        // readObject stays.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0121)) {
            // d_overlappingOccs doesn't exist on these older versions anyway
        } else {
            d_overlappingOccs = (Set<EgressAgent>) ois.readObject();
        }
    }

    /** Returns whether this occupant overlaps with engineered occupants. */
    public boolean isOverlappingAgents() {
        return !d_overlappingOccs.isEmpty();
    }

    /** <b>Do not modify the returned collection (use {@link #add} and {@link #remove} instead)</b>. */
    public Set<EgressAgent> getOverlappingAgents() {
        return d_overlappingOccs;
    }

    /**
     * Adds an overlapping occupant to this location.
     * 
     * @return True if successful.
     */
    public boolean add(final EgressAgent occ) {
        // The shared empty set cannot take additions, so it is replaced with a mutable set before
        // the first insert.
        if (d_overlappingOccs.isEmpty()) {
            d_overlappingOccs = new LinkedIdentityHashSet();
        }
        return d_overlappingOccs.add(occ);
    }

    /**
     * Removes an occupant from the set of overlapping occupants.
     * 
     * @return True if successful.
     */
    public boolean remove(final EgressAgent occ) {
        if (d_overlappingOccs.remove(occ)) {
            if (d_overlappingOccs.isEmpty()) {
                // Dropping the last agent returns to the shared empty set, the same state the
                // constructor uses for no overlaps.
                d_overlappingOccs = Collections.emptySet();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return point.toString();
    }
}
