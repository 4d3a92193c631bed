/*
 * A Swing list model over the data's floors, held in a SortCache built from getFloors, which
 * subclasses override to add entries. As an event observer, update turns floor events into Swing
 * interval events. Removals are located in the old cache and fired first. The cache is then
 * rebuilt if the floor composite's children changed. Additions and changes are located in the new
 * cache and fired after that.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.SortCache;

public class FloorListModel extends AbstractListModel<Object> implements IEventObserver
{    
    private SortCache<Object> getFloorCache() {
        return d_floorCache;
    }
    
    /** Initialize the list model and immediately populate it from the data. */
    public FloorListModel(MerlinData data) {
        d_data = data;
        // getFloors runs from this constructor, so any override executes before the subclass's own
        // instance fields are set.
        regenFloorCache();
    }

    public MerlinData getData() {
        return d_data;
    }

    private void regenFloorCache() {
        d_floorCache = new SortCache<>(getFloors(d_data));
    }
    
    protected Collection<?> getFloors(MerlinData data) {
        return data.floors.getMembers(Floor.class);
    }

    public Object getFloor(int ix) {
        return getFloorCache().get(ix);
    }

    @Override public Object getElementAt(int index) {
        return getFloor(index);
    }

    @Override public int getSize() {
        return getFloorCache().size();
    }

    @Override public void update(Events events)
    {
        //handle removals
        SortedSet<Integer> removeSet = new TreeSet<>();
        for (EventChannel e : events.getAffectedChannels(Floor.class))
            getIxes(removeSet, e.getRemovedObjs());
        
        //fired before the cache is regenerated, while the removed indices are still valid
        List<int[]> removeIntervals = getIntervals(removeSet);
        // Intervals are fired from last to first so each removal leaves earlier indices unchanged:
        // with [1,2] and [5,5], index 5 goes first and 1 to 2 stay valid.
        for (int i=removeIntervals.size()-1; i>=0; i--)
        {
            int[] interval = removeIntervals.get(i);
            fireIntervalRemoved(this, interval[0], interval[1]);
        }
        
        for (EventChannel e : events.getAffectedChannels(FloorComposite.class))
        {
            if (e.hasChangedObjs(MerlinData.CHILD_ADDED)
            ||  e.hasChangedObjs(MerlinData.CHILD_REMOVED)
            ||  e.hasChangedObjs(MerlinData.CHILDREN_CHANGED))
            {
                // One rebuild covers all channels, so the loop stops at the first match.
                regenFloorCache();
                break;
            }
        }
        
        //handle additions and changes
        SortedSet<Integer> addSet = new TreeSet<>(), changeSet = new TreeSet<>();
        // These indices are looked up after any rebuild, so they refer to the new ordering.
        for (EventChannel e : events.getAffectedChannels(Floor.class))
        {
            getIxes(addSet, e.getAddedObjs());
            getIxes(changeSet, e.getChangedObjs());
        }
        
        for (int[] interval : getIntervals(addSet))
            fireIntervalAdded(this, interval[0], interval[1]);
        for (int[] interval : getIntervals(changeSet))
            fireContentsChanged(this, interval[0], interval[1]);
    }
    public int indexOf(Object floor) {
        return getFloorCache().indexOf(floor);
    }

    private void getIxes(Collection<Integer> output, Collection<? extends Floor> floors)
    {
        SortCache<Object> cache = getFloorCache();
        for (Object f : floors)
            output.add(cache.indexOf(f));
    }

    /**
     * Merges sorted indices into inclusive runs of consecutive values: {2,3,4,7,9,10} gives [2,4],
     * [7,7] and [9,10]; an empty set gives no runs.
     */
    private List<int[]> getIntervals(SortedSet<Integer> ixes)
    {
        if (ixes.isEmpty())
            return Collections.emptyList();

        List<int[]> retval = new ArrayList<>();
        Iterator<Integer> ixIt = ixes.iterator();
        int firstIx = ixIt.next();
        int lastIx = firstIx;
        while (ixIt.hasNext())
        {
            int ix = ixIt.next();
            // A gap closes the current run, and the new index starts the next one.
            if (ix != lastIx + 1)
            {
                retval.add(new int[] { firstIx, lastIx });
                firstIx = ix;
            }
            lastIx = ix;
        }
        // The last open run is added here, because the loop only closes a run when it meets a gap.
        retval.add(new int[] { firstIx, lastIx });
        return retval;
    }

    private SortCache<Object> d_floorCache;    
    private final MerlinData d_data;
}
