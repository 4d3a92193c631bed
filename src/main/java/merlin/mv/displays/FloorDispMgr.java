/*
 * Keeps the clipping of the given scenes in step with which floors are visible. Whenever floors or
 * floor composites change, or any display call arrives, it collects the visible floors and sets
 * every scene's clip regions to their clipping regions. Floors have no displays of their own, so
 * each add, update, remove and scene call ends in the same recomputation. removeAll lifts the
 * clipping and setTransform passes the matrix to every scene. The manager only sets clip regions
 * and transforms on the scenes it is given.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;

/**
 * Shows the imported geometry, images and elevators of the visible floors
 * only: clips their scenes to the regions of the visible floors. Floors have no
 * displays of their own.
 */
public class FloorDispMgr implements IMerlinDispMgr<Floor>
{
    private final MerlinData d_md;
    /**
     * The scenes to clip; the varargs array is kept as given, so a call with no scenes leaves
     * nothing to clip.
     */
    private final ModelScene[] d_scenes;

    public FloorDispMgr(MerlinData md, ModelScene... clippedScenes)
    {
        d_md = md;
        d_scenes = clippedScenes;
    }

    @Override
    public Class<Floor> getType()
    {
        return Floor.class;
    }

    @Override
    public Predicate<Floor> getFilter()
    {
        // Accepts every floor; the filter does not narrow updateAll, which reads the floors
        // straight from the model.
        return Filters.acceptAll();
    }

    @Override
    public void update(Events events)
    {
        // Only floor and floor-composite events matter, and either one recomputes the whole clip
        // instead of patching it.
        if (events.isAffected(Floor.class) || events.isAffected(FloorComposite.class))
            updateAll();
    }

    /** Clips the scenes to the visible floors (no clipping when all are visible). */
    @Override
    public void updateAll()
    {
        List<Floor> visible = new ArrayList<Floor>();
        Collection<Floor> floors = d_md.floors.getMembers(Floor.class);
        for (Floor f : floors) {
            if (d_md.isVisible(f))
                visible.add(f);
        }
        // Example: with 3 floors and 2 visible, clip holds the regions of those 2; with all 3
        // visible, clip is null and clipping is lifted. With no floors at all the sizes also match
        // (0 == 0), giving null.
        ConvexHull[] clip = visible.size() == floors.size() ? null
                : d_md.floors.getClippingRegions(visible.toArray(new Floor[visible.size()]));
        for (ModelScene s : d_scenes)
            s.setClipRegions(clip);
    }

    @Override
    public void addDisplays(Collection<? extends Floor> objs)
    {
        // Adding floors creates no displays; it only recomputes the clip.
        updateAll();
    }

    @Override
    public void updateDisplays(Collection<? extends Floor> objs)
    {
        updateAll();
    }

    @Override
    public void removeDisplays(Collection<? extends Floor> objs)
    {
        updateAll();
    }

    @Override
    public void removeFromScene(Collection<? extends Floor> objs)
    {
        updateAll();
    }

    @Override
    public void addToScene(Collection<? extends Floor> objs)
    {
        updateAll();
    }

    @Override
    public void removeAll()
    {
        // Clears the clipping on every scene so that all content shows.
        for (ModelScene s : d_scenes)
            s.setClipRegions(null);
    }

    @Override
    public void setTransform(Matrix4d m)
    {
        for (ModelScene s : d_scenes)
            s.setTransform(m);
    }
}
