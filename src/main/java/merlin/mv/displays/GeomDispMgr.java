/*
 * Maps each geometry source of type T to a GeomDispMgr.Display built from the ModelView's shared
 * display props. On each event batch the base update runs first. A change to either the edge or
 * the face display-error preference then refreshes every display. Otherwise, changed materials are
 * traced to the managed objects that reference them, and only those displays are refreshed.
 */
package merlin.mv.displays;

import java.util.Set;

import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;
import merlin.util.Dependencies;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * General manager for merlin geometry display
 */
public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, GeomDispMgr.Display> {

    private final ModelView d_mv;

    public GeomDispMgr(MerlinData data, ModelView mv, Class<T> type, ISceneFinder<T> finder) {
        super(data, type, finder);
        d_mv = mv;
    }

    public ModelView getMV() {
        return d_mv;
    }

    @Override
    protected Display createDisplay(T obj, boolean visible, boolean selected) {
        // Every display takes the same ModelView display props, so a props change there reaches
        // all displays.
        final Display display = new Display(d_mv.getDisplayProps(), obj);
        display.setVisible(visible);
        display.setSelected(selected);
        return display;
    }

    @Override
    public void update(Events events) {
        super.update(events);

        // Update all if preferred display params are changed
        boolean updateAll = false;

        // Detect changes to display error prefs
        final IEventRecord merlinPrefChanges = events.getEvents(MerlinData.class);
        // Either preference alone is enough to force the full refresh.
        if (merlinPrefChanges.containsChange(MerlinPrefs.DISPLAY_EDGE_ERROR) ||
                merlinPrefChanges.containsChange(MerlinPrefs.DISPLAY_FACE_ERROR)
        ) {
            updateAll = true;
        }

        if (updateAll) {
            updateAll();
        } else {

            // Also update all objects which have materials referenced in them that were changed

            final Set<Material> changedMaterials = events.getEvents(Material.class).getChangedObjs();
            if (!changedMaterials.isEmpty()) {

                final LinkedIdentityHashSet<Object> changedGeomsView = new LinkedIdentityHashSet<>();
                // Only managed objects that are IMerlinObj are searched, and the identity set
                // keeps an object that references several changed materials to one entry.
                Dependencies.getObjReferences(changedMaterials, Material.class, Filters.accept(theUtil.filter(getObjs(), IMerlinObj.class)), (obj, mat) -> changedGeomsView.add(obj));
                // The hits are narrowed back to this manager's type and filter, so an object
                // outside this manager's scope is never passed to updateDisplays.
                updateDisplays(theUtil.filter(changedGeomsView, getType(), getFilter()));
            }
        }

    }

    /**
     * Adds nothing to GeomDisplay; implementing IMerlinDisplay lets it serve as this manager's
     * display type.
     */
    public static class Display extends GeomDisplay implements IMerlinDisplay {

        public Display(INativeDisplayProps props, IDisplayableGeomSrc geom) {
            super(props, geom);
        }
    }
}
