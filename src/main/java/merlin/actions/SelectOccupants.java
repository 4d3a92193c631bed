/*
 * Replaces the selection with the occupants of the selected rooms, stairs and ramps, including
 * selected ones nested in groups. It is enabled while the deep selection holds any
 * IEgressOccupiable. It rechecks this whenever the selection of such objects changes. The static
 * helper collects the occupants under a read lock and can be used on its own.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The operation that selects the occupants of the selected rooms, stairs and ramps.
 */
public class SelectOccupants extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SelectOccupants(),
            Intl.intl("Select Occupants,-,Select the occupants of the selected rooms"));

    public SelectOccupants()
    {
        SelectionObserver.add(this, IEgressOccupiable.class);
        // Sets the initial enabled state before any selection event arrives.
        update(null);
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IEgressOccupiable.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        md.beginWrite();
        try
        {
            // Reading the selected spaces and replacing the selection happen under one write lock.
            Set<IEgressOccupiable> spaces = md.selection.getDeepSelected(IEgressOccupiable.class);
            md.selection.set(getOccupantsInNodes(md, spaces));
        }
        finally
        {
            md.endWrite();
        }
    }

    /** The occupants located in the given rooms, stairs and ramps. */
    public static Set<EgressAgent> getOccupantsInNodes(MerlinData md, Collection<? extends IEgressOccupiable> spaces)
    {
        // A set, so an occupant reported by two spaces appears once; an empty collection of spaces
        // gives an empty set.
        Set<EgressAgent> occupants = new LinkedIdentityHashSet<>();
        md.beginRead();
        try
        {
            for (IEgressOccupiable space : spaces)
                occupants.addAll(space.getOccupants());
        }
        finally
        {
            md.endRead();
        }
        return occupants;
    }
}
