/*
 * Extends the floor list with three leading items: an add-new entry, a show-all entry and a
 * separator, followed by the real floors. Picking either of the first two runs an action hook
 * instead of changing the selection; picking a floor stores it weakly and by default makes it the
 * active floor. When data events report an active-floor change, the selection is resynced without
 * chaining back. A one-permit semaphore drops nested selection calls.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.actions.NewFloor;
import merlin.actions.SetActiveFloor;
import merlin.actions.ShowAllFloors;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

public class FloorComboModel extends FloorListModel implements ComboBoxModel<Object>
{
    public FloorComboModel(MerlinData data)
    {
        super(data);
        updateSelectedFloor();
    }

    @Override protected Collection<?> getFloors(MerlinData data) {
        Collection<?> floors = super.getFloors(data);
        List<Object> allFloors = new ArrayList<>(floors.size()+2);
        // The order is fixed, so real floors always start at index 3 of the list.
        allFloors.add(NEW_FLOOR_ITEM);
        allFloors.add(SHOW_ALL_ITEM);
        allFloors.add(SEPARATOR);
        allFloors.addAll(floors);
        return allFloors;
    }
    
    @Override public Object getSelectedItem() {
        // Through the weak reference this can return null once the floor is no longer strongly
        // held elsewhere.
        return d_selectedFloor.get();
    }

    //default behavior is to also make the selected floor the active floor
    @Override public void setSelectedItem(Object anItem) {
        setSelectedItem(anItem, true);
    }
    /** May suppress selection change if lock is held. */
    public void setSelectedItem(Object anItem, boolean chain)
    {
        if (anItem == NEW_FLOOR_ITEM)
            NewFloor.UI_HOOK.run(null);
        else if (anItem == SHOW_ALL_ITEM)
            ShowAllFloors.UI_HOOK.run(null);
        else if (anItem != SEPARATOR)
        {
            // If a selection is already running, for example one that reaches this model again
            // through setActiveFloor events, the nested call does nothing instead of recursing.
            if (d_lock.tryAcquire())
            {
                d_selectedFloor = new WeakReference<>((Floor)anItem);
                int ix = indexOf(d_selectedFloor.get());
                // Repaints only the selected row's index so the combo shows the new choice.
                fireContentsChanged(this, ix, ix);
                if (chain)
                    SetActiveFloor.setActiveFloor(null, (Floor) anItem);
                d_lock.release();
            }
        }
    }
    private void updateSelectedFloor() {
        // Passes false so that mirroring the data's active floor does not set it active again.
        setSelectedItem(getData().activeFloor(), false);
    }

    @Override public void update(Events events
    )
    {
        // The base class runs first so the cache and list events are current before the selection
        // is resynced.
        super.update(events);
        for (EventChannel e : events.getAffectedChannels(FloorComposite.class))
            if (e.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) {
                updateSelectedFloor();
                break;
            }
    }
    
    private WeakReference<Floor> d_selectedFloor;
    private Semaphore d_lock = new Semaphore(1);
    
    public final static Object NEW_FLOOR_ITEM = intl("<Add New...>"), SHOW_ALL_ITEM = intl("<Show All>"),
                               SEPARATOR = new JSeparator(JSeparator.HORIZONTAL);
}
