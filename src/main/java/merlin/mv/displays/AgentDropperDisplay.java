package merlin.mv.displays;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.builders.AgentDropper;
import merlin.data.egress.agents.OccProfile;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import thunderheadeng.io.nativexfer.ANativelyMirrored;

/**
 * Display for a single agent dropper, that displays the set of agents to be
 * generated for each possible agent displayed in the viewport.
 */
public class AgentDropperDisplay implements Observer, IPropsDisplay<AgentDropper> {

    /**
     * The dropper being displayed
     */
    private final MerlinProps.WeakRef<AgentDropper> d_dropper = new MerlinProps.WeakRef<AgentDropper>(this);

    /**
     * The component being rendered into
     */
    private final Component d_surface;

    /**
     * The set of displays created for the dropper
     */
    private final List<Display> d_displays;

    /**
     * The renderer for which displays are to be rendered
     */
    private final AgentRenderer d_renderer;

    /**
     * If true, displays for the dropper have been added to d_renderer
     */
    private boolean d_added = false;

    /**
     * Construct a new AgentDropperDisplay
     *
     * @param surface  The parent component for the dropper being rendered
     * @param renderer The renderer in which agents will be drawn
     */
    public AgentDropperDisplay(Component surface, AgentRenderer renderer) {
        d_surface = surface;
        // One preview Display per AgentDisplayType. All of them share the same weak dropper
        // reference, so they always show the same dropper.
        d_displays = new ArrayList<>(AgentDisplayType.values().length);
        for (AgentDisplayType dispType : AgentDisplayType.values()) {
            d_displays.add(new Display(d_dropper, dispType));
        }
        d_renderer = renderer;
    }

    /**
     * Add the agents rendered by this agent dropper display to the scene
     */
    public void addToScene() {
        // The d_added flag keeps the displays from being handed to the renderer twice.
        // removeFromScene clears it again.
        if (!d_added) {
            d_added = true;
            d_renderer.addDisplays(d_displays);
        }
    }

    /**
     * Remove the agents rendered by this agent dropper display from the scene
     */
    public void removeFromScene() {
        if (d_added) {
            d_renderer.removeDisplays(d_displays);
            d_added = false;
        }
    }

    @Override
    public IMerlinDisplay getDisplay() {
        return null;
    }

    @Override
    public void setProps(AgentDropper props) {
        // The reference is set before update so the displays read the new dropper.
        d_dropper.set(props);
        update();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Requires setProps to have been called, since val() is dereferenced here without an
        // isNull check. Only location or profile changes trigger a refresh.
        if (d_dropper.val().aPropChanged(AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED)) {
            // Visibility and prop changes are made between pause and resume, so the native side
            // receives them together.
            pauseUpdates();
            setVisible(d_dropper.val().canCreate());
            update();
            resumeUpdates();

            // Repaint so the surface shows the changed preview.
            d_surface.repaint();
        }
    }

    public Object getSelectionObj() {
        return null;
    }

    /**
     * Set the visibility of each of the displays in this display
     */
    private void setVisible(boolean visible) {
        for (Display disp : d_displays) {
            disp.setVisible(visible);
        }
    }

    /**
     * Pause native updates for all of the displays in this display set
     */
    private void pauseUpdates() {
        d_displays.forEach(ANativelyMirrored::pauseUpdates);
    }

    /**
     * Resume native updates for all of the displays in this display set
     */
    private void resumeUpdates() {
        d_displays.forEach(ANativelyMirrored::resumeUpdates);
    }

    /**
     * Update this display
     */
    public void update() {

        // Update all underlying displays with latest props
        d_displays.forEach(AAgentDisplay::update);

        // If displays are added to the renderer, force an immediate update in the new set of displays
        if (d_added) {
            // Displays not yet added are unknown to the renderer, so nothing is submitted for
            // them.
            d_renderer.agentsUpdated(d_displays, AgentRenderer.CHANGE_GENERAL);
        }
    }

    /**
     * An AgentDisplay implementation, used for a test agent display
     */
    private static class Display extends AAgentDisplay {

        private final AgentDisplayType d_type;
        private final MerlinProps.WeakRef<AgentDropper> d_dropper;

        public Display(MerlinProps.WeakRef<AgentDropper> dropper, AgentDisplayType type) {
            d_type = type;
            d_dropper = dropper;

            // Always invisible by default, since the parent display handles visibility
            setVisible(false);

            // Called after setVisible(false), so the display is hidden from its first native
            // state.
            nativeConstructed(resolveNativeClass());
        }

        @Override
        protected AgentDisplayType getDisplayType() {
            return d_type;
        }

        @Override
        protected long getProfileSeed() {
            // A seed of 0 is used once the dropper is no longer referenced.
            return !d_dropper.isNull() ? d_dropper.val().getProfileSeed() : 0L;
        }

        @Override
        public long getOrientSeed() {
            // Orientation reuses the profile seed, so a given dropper always previews with the
            // same facing.
            return getProfileSeed();
        }

        @Override
        protected Point3d getLocation() {
            // Falls back to the origin when no dropper is referenced. The location is read in
            // Geometry.LENGTH_UNIT.
            return !d_dropper.isNull() ? d_dropper.val().getLocation().getPoint3dValue(Geometry.LENGTH_UNIT) : new Point3d();
        }

        @Override
        protected OccProfile getProfile() {
            return !d_dropper.isNull() ? d_dropper.val().getProfile() : null;
        }

        @Override
        protected boolean isTestAgent() {
            // Marks these displays as previews rather than real agents.
            return true;
        }

        @Override
        public Point3f getColor() {
            if (!d_dropper.isNull()) {
                // Dereferences the profile without a null check. Black is the fallback when no
                // dropper is referenced.
                return d_dropper.val().getProfile().getProperty(OccProfile.PROP_COLOR);
            }
            return new Point3f(0f, 0f, 0f);
        }

        @Override
        public Point3f getGroupColor() {
            // Previews never take a group colour.
            return null;
        }

        @Override
        public Point3f getGroupTemplateColor() {
            return null;
        }
    }
}
