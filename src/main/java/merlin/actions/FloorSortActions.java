package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Sorting of model components into floors: a component belongs to the highest
 * floor at or below its lowest point, and goes into that floor's working group.
 */
public class FloorSortActions extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK_SORT = new UIHook(new FloorSortActions(),
            Intl.intl("Sort into Floors,-,Move the selected objects into the floors at their heights"));

    /** How far below a floor's Z a component may reach and still belong to the floor. */
    private static final double Z_TOL = new UnitDouble(1e-3, SI.METER).getValue(Geometry.LENGTH_UNIT);

    public FloorSortActions()
    {
        SelectionObserver.add(this, IMerlinGeomSrc.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();
        setEnabled(!getSortableObjs(data, data.selection.getSelected(IMerlinObj.class)).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        data.beginWrite();
        try
        {
            Undo.begin(Intl.intl("Sort into Floors"));
            updateComponentFloors(data, getSortableObjs(data, data.selection.getSelected(IMerlinObj.class)));
            Undo.end(data);
        }
        finally
        {
            data.endWrite();
        }
    }

    /** The floor that a component at its location belongs to. */
    public static Floor chooseFloor(MerlinData data, IMerlinObj comp)
    {
        List<Floor> floors = new ArrayList<>(data.floors.getMembers(Floor.class));
        if (!(comp instanceof IMerlinGeomSrc) || floors.isEmpty())
            return data.activeFloor();
        double z = ((IMerlinGeomSrc)comp).getBounds().getMin().z + Z_TOL;
        Floor best = null;
        for (Floor f : floors)
        {
            double fz = f.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
            if (fz <= z && (best == null || fz > best.getWorkingZ().getValue(Geometry.LENGTH_UNIT)))
                best = f;
        }
        if (best == null)
            best = Collections.min(floors, (a, b) -> a.getWorkingZ().compareTo(b.getWorkingZ()));
        return best;
    }

    /** The group that a new component goes into: the working group of its floor. */
    public static Composite<?> chooseGroup(MerlinData data, IMerlinObj comp)
    {
        Floor floor = chooseFloor(data, comp);
        Composite<?> working = floor.getWorkingGeomGroup();
        if (working != null && (working == floor || floor.containsDeep(working)))
            return working;
        return floor;
    }

    /** The floor that holds the object, or null if it is not in a floor. */
    private static Floor getFloor(MerlinData data, Object obj)
    {
        for (Object o = data.hierarchy.getParent(obj); o != null && o != data; o = data.hierarchy.getParent(o))
            if (o instanceof Floor)
                return (Floor)o;
        return null;
    }

    /**
     * The components among objs, and inside the groups among them, that live
     * in floors and so can be sorted.
     */
    public static List<IMerlinObj> getSortableObjs(MerlinData data, Collection<? extends IMerlinObj> objs)
    {
        List<IMerlinObj> ret = new ArrayList<>();
        Deque<IMerlinObj> todo = new ArrayDeque<>(objs);
        while (!todo.isEmpty())
        {
            IMerlinObj o = todo.pop();
            if (o instanceof Floor || (o instanceof Composite && !(o instanceof IMerlinGeomSrc)))
            {
                for (ICompElement child : ((Composite<?>)o).getMembers())
                    todo.add(child);
            }
            else if (o instanceof IMerlinGeomSrc && o instanceof ICompElement && getFloor(data, o) != null)
                ret.add(o);
        }
        return ret;
    }

    /**
     * Moves each component that is not in the floor at its height into that
     * floor's working group, recording the undo entries. Call with the write
     * lock held, between Undo.begin and Undo.end.
     */
    public static void updateComponentFloors(MerlinData data, Collection<? extends IMerlinObj> objs)
    {
        for (IMerlinObj obj : objs)
        {
            Floor floor = chooseFloor(data, obj);
            Object parent = data.hierarchy.getParent(obj);
            if (!(parent instanceof Composite) || getFloor(data, obj) == floor)
                continue;
            Composite<?> target = chooseGroup(data, obj);
            Undo.insertUndoEntry_add(data, Collections.singleton(obj));
            ((Composite<?>)parent).remove((ICompElement)obj);
            Undo.insertUndoEntry_delete(data, target, obj);
            target.add((ICompElement)obj);
            ((Composite<?>)parent).changedEvt(MerlinData.CHILDREN_CHANGED);
            target.changedEvt(MerlinData.CHILDREN_CHANGED);
        }
    }
}
