package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The operation that converts the selected stairs and ramps to rooms, with a
 * door in place of each of their ends.
 */
public class ConvertToRoom extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new ConvertToRoom(),
            Intl.intl("Convert to Room,-,Convert the selected stairs and ramps to rooms"));

    /** A room made from an occupiable object, with the doors that replace a corridor's ends. */
    public static class ConvertedRoom
    {
        public final IEgressOccupiable source;
        public final EgressRoom room;
        public final List<EgressDoor> doors;

        public ConvertedRoom(IEgressOccupiable source, EgressRoom room, List<EgressDoor> doors)
        {
            this.source = source;
            this.room = room;
            this.doors = doors;
        }
    }

    public ConvertToRoom()
    {
        SelectionObserver.add(this, EgressCorridor.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(EgressCorridor.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        data.beginWrite();
        try
        {
            Set<EgressCorridor> corridors = data.selection.getDeepSelected(EgressCorridor.class);
            if (corridors.isEmpty())
                return;
            Undo.begin(Intl.intl("Convert to Room"));
            List<IEgressComp> newComps = new ArrayList<>();
            for (EgressCorridor corridor : corridors)
            {
                ConvertedRoom cr = convertToRoom(corridor, false, Collections.<IEgressOccupiable>emptySet());
                newComps.add(cr.room);
                newComps.addAll(cr.doors);
            }
            Delete.deleteAll(data, corridors);
            NewCompUtil.addEgressComps(data, true, newComps);
            Undo.end(data);
        }
        finally
        {
            data.endWrite();
        }
    }

    /**
     * Makes a new room with the geometry of geom; geom itself is not changed.
     *
     * @param merging true if the room will be merged with the others: the ends
     *        of a corridor that lead into one of them get no door
     * @param others the objects that the room will be merged with
     * @return the converted room, or null if geom cannot be converted
     */
    public static ConvertedRoom convertToRoom(IEgressOccupiable geom, boolean merging,
            Collection<? extends IEgressOccupiable> others)
    {
        if (geom instanceof EgressRoom)
            return new ConvertedRoom(geom, ((EgressRoom)geom).clone(), Collections.<EgressDoor>emptyList());
        if (!(geom instanceof EgressCorridor))
            return null;

        EgressCorridor corridor = (EgressCorridor)geom;
        EgressRoom room = new EgressRoom(corridor.getName(), corridor.getModel());
        room.setColor(corridor.getColor());
        room.setOpacity(corridor.getOpacity());
        room.setVisible(corridor.isVisible());
        List<EgressDoor> doors = new ArrayList<>(2);
        for (EgressCorridor.DoorInfo end : new EgressCorridor.DoorInfo[] { corridor.getDoor1(), corridor.getDoor2() })
        {
            if (merging && others.contains(end.getRoom()))
                continue;
            INameGenerator names = corridor.getDomain().doorNameGen;
            doors.add(end.convertToDoor(corridor, names.getCurrentName()));
            names.nextName();
        }
        return new ConvertedRoom(geom, room, doors);
    }
}
