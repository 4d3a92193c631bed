/*
 * Lets the user choose a set of occupiable rooms from the floors composite. It wraps SetChooser
 * and adds a predicate that rejects ElevatorRoom instances before any caller filter is tried.
 */
package merlin.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Predicates;

/**
 * Chooser to choose sets of rooms from the floors composite.
 * Elevator rooms are never offered.
 */
public class RoomChooser extends SetChooser<IEgressOccupiable>
{
    public RoomChooser(MerlinData data)
    {
        // The default filter accepts every room, and the elevators flag is passed as false.
        this(data, Predicates.alwaysTrue(), false);
    }

    public RoomChooser(MerlinData data, Predicate<? super IEgressOccupiable> filter, boolean elevators)
    {
        super(data, Intl.intl("Rooms"), Intl.intl("none"), elevators, true,
            data.floors, IEgressOccupiable.class,
            new Predicate<IEgressOccupiable>() {
                @Override
                public boolean test(IEgressOccupiable occSrc)
                {
                    // The ElevatorRoom check runs first, so a caller filter cannot admit elevator
                    // rooms through this constructor.
                    if (occSrc instanceof ElevatorRoom )
                        return false;
                    return filter.test(occSrc);
                }
        });
    }

    public void setFilter(Predicate<? super IEgressOccupiable> filter)
    {
        // The predicate goes straight to SetChooser, without the ElevatorRoom check that the
        // constructor wraps around its filter.
        super.setFilter(filter);
    }

    public void setRooms(Set<IEgressOccupiable> rooms)
    {
        super.setObjs(rooms);
    }

    public Set<IEgressOccupiable> getRooms()
    {
        return super.getObjs();
    }
}
