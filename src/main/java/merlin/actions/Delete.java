package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.util.Dependencies;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * The operation that deletes the selected objects, with the objects that
 * cannot exist without them.
 */
public class Delete extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new Delete(), Intl.intl("&Delete,Delete,Delete the selected objects"),
            UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif"));

    public Delete()
    {
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(!getDeletable(md, md.selection.getSelected(IMerlinObj.class)).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        md.beginRead();
        Set<IMerlinObj> sel = md.selection.getSelected(IMerlinObj.class);
        md.endRead();
        uiDelete(app, md, sel);
    }

    /** the objects that live in a group of the model, and so can be deleted. */
    private static Set<IMerlinObj> getDeletable(MerlinData md, Collection<? extends IMerlinObj> objs)
    {
        Set<IMerlinObj> ret = new LinkedIdentityHashSet<>();
        for (IMerlinObj o : objs)
            if (md.hierarchy.getParent(o) instanceof Composite)
                ret.add(o);
        return ret;
    }

    /**
     * Deletes the objects and those that cannot exist without them, as one
     * undoable change. Refuses, and offers to select them, when other objects
     * refer to what would be deleted. Call without holding the model lock.
     */
    public static void uiDelete(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> objs)
    {
        Set<IMerlinObj> all;
        Set<IMerlinObj> referencers = new LinkedIdentityHashSet<>();
        String refused = null;
        md.beginRead();
        try
        {
            all = getDeletable(md, objs);
            if (all.isEmpty())
                return;
            all.addAll(collectObjs(md, all));
            Set<IMerlinObj> gone = getDeep(all);
            Dependencies.getObjReferences(md, gone::contains, (src, target) -> {
                if (!gone.contains(src))
                    referencers.add(src);
            });
            Collection<OccProfile> profiles = md.profiles.flatten(OccProfile.class);
            Collection<Behavior> behaviors = md.behaviors.flatten(Behavior.class);
            if (!profiles.isEmpty() && gone.containsAll(profiles))
                refused = Intl.intl("At least one profile must remain.");
            else if (!behaviors.isEmpty() && gone.containsAll(behaviors))
                refused = Intl.intl("At least one behavior must remain.");
        }
        finally
        {
            md.endRead();
        }

        if (refused != null)
        {
            String msg = refused;
            md.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Cannot Delete"),
                    JOptionPane.ERROR_MESSAGE));
            return;
        }
        if (!referencers.isEmpty())
        {
            String msg = String.format(Intl.intl("The objects cannot be deleted, because %d other objects refer to them.\n"
                    + "Select the referencing objects?"), referencers.size());
            int resp = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Cannot Delete"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE));
            if (resp == JOptionPane.YES_OPTION)
            {
                md.beginWrite();
                md.selection.set(referencers);
                md.endWrite();
            }
            return;
        }

        md.beginWrite();
        try
        {
            Undo.begin(Intl.intl("Delete"));
            deleteAll(md, all);
            Undo.end(md);
        }
        finally
        {
            md.endWrite();
        }
    }

    /** the objects and all their descendants. */
    private static Set<IMerlinObj> getDeep(Collection<? extends IMerlinObj> objs)
    {
        Set<IMerlinObj> deep = new LinkedIdentityHashSet<>();
        Deque<IMerlinObj> todo = new ArrayDeque<>(objs);
        while (!todo.isEmpty())
        {
            IMerlinObj o = todo.pop();
            if (deep.add(o) && !(o instanceof Proxy))
                todo.addAll(o.getChildren());
        }
        return deep;
    }

    /**
     * The objects, other than the given ones and their descendants, that
     * cannot exist without them: the occupants of deleted rooms, the occupant
     * sources on deleted components, doors left without a room, and the
     * proxies (e.g. group memberships) of deleted objects.
     */
    public static Set<IMerlinObj> collectObjs(MerlinData md, Collection<? extends IMerlinObj> objs)
    {
        Set<IMerlinObj> extra = new LinkedIdentityHashSet<>();
        Set<IMerlinObj> gone = getDeep(objs);
        boolean added = true;
        while (added)
        {
            List<IMerlinObj> found = new ArrayList<>();
            for (IMerlinObj o : gone)
            {
                if (o instanceof IEgressOccupiable)
                    found.addAll(((IEgressOccupiable)o).getOccupants());
                if (o instanceof ICompElement && md.proxies.getProxies((ICompElement)o) != null)
                    found.addAll(md.proxies.getProxies((ICompElement)o));
            }
            for (OccSourceObj src : md.occSources.flatten(OccSourceObj.class))
                if (gone.contains(src.getComponent()))
                    found.add(src);
            for (IEgressConnector door : md.floors.getDeepMembers(IEgressConnector.class))
            {
                Collection<? extends IEgressObj> conns = ((IEgressObj)door).getConnections();
                boolean orphan = !conns.isEmpty();
                for (IEgressObj c : conns)
                    orphan &= !(c instanceof IEgressOccupiable) || gone.contains(c);
                if (orphan)
                    found.add((IMerlinObj)door);
            }
            added = false;
            for (IMerlinObj o : found)
            {
                if (!gone.contains(o))
                {
                    extra.add(o);
                    gone.addAll(getDeep(Collections.singleton(o)));
                    added = true;
                }
            }
        }
        return extra;
    }

    /**
     * Removes the objects from their groups, recording the undo entries.
     * Objects already out of the model are skipped. Call with the write lock
     * held, between Undo.begin and Undo.end.
     */
    public static void deleteAll(MerlinData md, Collection<? extends IMerlinObj> objs)
    {
        Set<IMerlinObj> attached = getDeletable(md, objs);
        // groups led by a deleted occupant lose their leader
        OccGroupObj.removeAgentsFromGroupLeaderReferences(md, theUtil.filter((Collection<?>)attached, Proxy.class));
        Undo.insertUndoEntry_add(md, attached);
        for (IMerlinObj o : attached)
            ((Composite<?>)md.hierarchy.getParent(o)).remove((ICompElement)o);
    }
}
