package merlin;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.treeview.TVEntryPoint;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * What the program does generically with a model object of some kind: how it
 * shows in the navigation tree, whether it is visible, how it is deleted.
 */
public class EntryPoint<T>
{
    /** How the object shows in the navigation tree. */
    public final TVEntryPoint<T> tvEntryPoint;

    public EntryPoint(TVEntryPoint<T> tvEntryPoint)
    {
        this.tvEntryPoint = tvEntryPoint;
    }

    /**
     * Visible unless the display filter hides its kind or the object itself
     * or a group that holds it (such as its floor) is hidden. An occupant is
     * hidden with the room it stands in.
     */
    public boolean isVisible(MerlinData data, T obj)
    {
        if (obj == null || data.displayFilter.filter(obj))
            return false;
        if (obj instanceof EgressAgent && ((EgressAgent) obj).getLocInfo().room != null
                && !data.isVisible(((EgressAgent) obj).getLocInfo().room))
            return false;
        for (Object p = data.hierarchy.getParent(obj); p != null; p = data.hierarchy.getParent(p))
            if (p instanceof ICompElement && !((ICompElement) p).isVisible())
                return false;
        if (obj instanceof ICompElement)
            return ((ICompElement) obj).isVisible();
        if (obj instanceof IDisplayableGeomSrc)
            return ((IDisplayableGeomSrc) obj).isVisible();
        return true;
    }

    /**
     * Removes the object from the group that holds it. The caller holds the
     * model's write lock and records the undo entry.
     */
    public void delete(MerlinData data, T obj)
    {
        Object parent = data.hierarchy.getParent(obj);
        if (parent instanceof Composite && obj instanceof ICompElement)
            ((Composite<?>) parent).remove((ICompElement) obj);
    }
}
