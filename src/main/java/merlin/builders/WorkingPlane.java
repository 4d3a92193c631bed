package merlin.builders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The horizontal plane that the drawing tools work on, shared by their
 * builders. It follows the working Z of the active floor; a tool may move it.
 * Observers are held weakly, so builders need not unregister.
 */
public class WorkingPlane extends Observable implements IEventObserver
{
    private final MerlinData d_data;
    private UnitDouble d_zLoc;
    private final List<WeakReference<Observer>> d_observers = new ArrayList<>();

    public WorkingPlane(MerlinData data)
    {
        d_data = data;
        d_data.beginRead();
        d_zLoc = d_data.activeFloor().getWorkingZ();
        d_data.endRead();
        d_data.getEvents().addObserver(this);
    }

    public UnitDouble getZLoc()
    {
        return d_zLoc;
    }

    /** Moves the plane and notifies the observers. */
    public void setZLoc(UnitDouble zLoc)
    {
        if (zLoc == null || zLoc.equals(d_zLoc))
            return;
        d_zLoc = zLoc;
        List<Observer> live = new ArrayList<>();
        synchronized (d_observers)
        {
            d_observers.removeIf(r -> r.get() == null);
            for (WeakReference<Observer> r : d_observers)
                live.add(r.get());
        }
        for (Observer o : live)
            if (o != null)
                o.update(this, zLoc);
    }

    public void addWeakObserver(Observer o)
    {
        synchronized (d_observers)
        {
            d_observers.add(new WeakReference<>(o));
        }
    }

    @Override
    public void update(Events events)
    {
        boolean floorChanged = events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED);
        for (EventChannel e : events.getAffectedChannels(FloorComposite.class))
            floorChanged |= e.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED);
        if (floorChanged && d_data.activeFloor() != null)
            setZLoc(d_data.activeFloor().getWorkingZ());
    }
}
