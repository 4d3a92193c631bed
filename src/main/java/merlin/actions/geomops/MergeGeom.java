/*
 * Converts every selected occupiable, including corridors, into a room candidate. It then grows
 * clusters by repeatedly adding other candidates into a seed room until a pass adds nothing. Each
 * cluster of two or more becomes one merged room that takes its display properties from the
 * largest source room. All the sources of that cluster are reported as removed, and their doors
 * are reported as new components. The method returns false when fewer than two candidates exist or
 * nothing merged, so the caller changes nothing.
 */
package merlin.actions.geomops;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.actions.ConvertToRoom;
import merlin.actions.ConvertToRoom.ConvertedRoom;
import merlin.actions.UIHook;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.util.LinkedIdentityHashSet;

public class MergeGeom extends ANewGeomBoolOp {

    public static final UIHook UI_HOOK = new UIHook(new MergeGeom(),
            Intl.intl("&Merge,M,Merge Selected Rooms,Merge the selected, touching rooms into one."));

    public MergeGeom() {}

    @Override
    protected String getOpName() { return Intl.intl("Merge"); }

    @Override
    protected boolean performOp(Set<? extends IEgressOccupiable> selection, Collection<IEgressComp> newComps,
            Collection<IEgressOccupiable> removed, Consumer<EgressRoom> addedComp) {

        Set<ConvertedRoom> toConvert = new LinkedIdentityHashSet<>();
        for(IEgressOccupiable geom : selection) {
            // Corridors are converted to rooms as well.
            ConvertedRoom cr = ConvertToRoom.convertToRoom(geom, true, selection);
            if(cr != null)
                toConvert.add(cr);
        }
        // Fewer than two convertible items leaves nothing to merge.
        if(toConvert.size() <= 1)
            return false;

        boolean affected = false;

        while(!toConvert.isEmpty()) {
            // The seed is removed from the pool before its cluster is grown, so it can never be
            // added to itself.
            ConvertedRoom cam = toConvert.iterator().next();
            toConvert.remove(cam);
            Set<ConvertedRoom> merged = new LinkedIdentityHashSet<>();
            merged.add(cam);
            boolean added = true;
            // Repeats until a full pass adds nothing: if add(C) fails until B has joined, a later
            // pass retries C against the grown room.
            while(added) {
                added = false;
                for(Iterator<ConvertedRoom> itr = toConvert.iterator(); itr.hasNext(); ) {
                    ConvertedRoom nextCam = itr.next();
                    // A seed whose room is locked accepts no one, so its cluster stays at one and
                    // is dropped.
                    if(cam.room.getModificationsAllowed() && cam.room.add(nextCam.room)) {
                        added = true;
                        itr.remove();
                        merged.add(nextCam);
                    }
                }
            }
            if(merged.size() > 1) {
                affected = true;
                // Apply properties to the final room
                applyProps(cam.room, merged);
                // The seed's converted room stands for the whole cluster, and every source, the
                // seed's included, goes to removed.
                newComps.add(cam.room);
                addedComp.accept(cam.room);
                for(ConvertedRoom oldRoom : merged) {
                    removed.add(oldRoom.source);
                    newComps.addAll(oldRoom.doors);
                }
            }
        }
        return affected;
    }

    private static void applyProps(IEgressOccupiable dest, Collection<ConvertedRoom> rooms) {
        IEgressOccupiable baseGeom = getBaseGeom(rooms);

        dest.setName(baseGeom.getName());
        dest.setColor(baseGeom.getColor());
        dest.setOpacity(baseGeom.getOpacity());
        dest.setVisible(baseGeom.isVisible());

    }

    /**
     * Picks the source EgressRoom with the largest area; starting below zero lets even a zero-area
     * room win.
     */
    private static IEgressOccupiable getBaseGeom(Collection<ConvertedRoom> rooms) {
        IEgressOccupiable base = null;
        {
            // Find the biggest source room; other source types are skipped.
            double biggest = -Double.MAX_VALUE;
            for(ConvertedRoom cam : rooms) {
                if(!(cam.source instanceof EgressRoom))
                    continue;
                EgressRoom room = (EgressRoom)cam.source;
                double area = room.getArea().getValue(Geometry.AREA_UNIT);
                if(area > biggest) {
                    biggest = area;
                    base = cam.source;
                }
            }
        }
        // When no source is an EgressRoom, for example when only corridors were merged, the first
        // source in the collection is used.
        if(base != null)
            return base;

        // Otherwise fall back to the first source.
        return rooms.iterator().next().source;
    }
}
