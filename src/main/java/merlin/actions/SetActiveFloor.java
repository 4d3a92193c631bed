package merlin.actions;

import java.awt.Component;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The operation that makes the selected floor the active one: new objects go
 * to it, the drawing tools work at its height, and only it is shown.
 */
public class SetActiveFloor extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(),
            Intl.intl("Set Active Floor,-,Make the selected floor the active floor"));

    public SetActiveFloor()
    {
        SelectionObserver.add(this, Floor.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        setEnabled(MerlinApp.getApp().getData().selection.isSingleExclusive(Floor.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        data.beginRead();
        Set<Floor> floors = data.selection.getSelected(Floor.class);
        data.endRead();
        if (floors.size() == 1)
            setActive(data, floors.iterator().next());
    }

    /** Makes the floor active, as an op started from parent (may be null). */
    public static void setActiveFloor(Component parent, Floor floor)
    {
        UIHook.run(parent, "SetActiveFloor", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                setActive(data, floor);
            }
        }, 0);
    }

    private static void setActive(MerlinData data, Floor floor)
    {
        data.beginWrite();
        try
        {
            if (data.floors.getMembers().contains(floor))
            {
                data.floors.setActive(floor);
                for (Floor f : data.floors.getMembers(Floor.class))
                    f.setVisible(f == floor);
            }
        }
        finally
        {
            data.endWrite();
        }
    }
}
