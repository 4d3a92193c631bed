/*
 * Keeps one GotoDisplay per GotoWaypoint, and every display shares a single TextRenderer
 * configured in the constructor. Label colour comes from the ModelView palette, set at
 * construction and refreshed on each updateAll. On each event batch the base update runs first.
 * After that, removing any behavior action refreshes everything. Otherwise only the waypoints of
 * Behaviors that gained actions or had their child list changed are refreshed.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.nativebuffered.TextRenderer;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Display manager for goto waypoint actions, which come with text rendering
 */
public class BehaviorActionDispMgr extends AMerlinDispMgr<GotoWaypoint, GotoDisplay> {

    private final ModelView d_mv;
    private final TextRenderer d_textRenderer;

    public BehaviorActionDispMgr(MerlinData data, ModelView mv, ISceneFinder<GotoWaypoint> viewFinder) {
        super(data, GotoWaypoint.class, viewFinder);

        d_mv = mv;

        // One renderer serves every display that createDisplay builds, so the settings below apply
        // to all waypoint labels.
        d_textRenderer = new TextRenderer();
        d_textRenderer.setFontSize(12);
        d_textRenderer.setLeaderEnabled(true);
        d_textRenderer.setMode(0);
        d_textRenderer.setRenderType(0);
        d_textRenderer.setPadding(new int[]{4, 4, 4, 4});

        // Gives the labels a font colour before any display exists.
        updateColors();
    }

    /**
     * Update renderer colors
     */
    private void updateColors() {
        d_textRenderer.setFontColor(d_mv.getColors().getColor(MerlinColors.AXIS_TEXT_COLOR));
    }

    @Override
    public void updateAll() {
        // Colours are refreshed before the base pass so that the displays it refreshes use the
        // current axis text colour.
        updateColors();
        super.updateAll();
    }

    @Override
    protected GotoDisplay createDisplay(GotoWaypoint obj, boolean visible, boolean selected) {
        // Hands over the shared renderer rather than a per-display one.
        final GotoDisplay display = new GotoDisplay(d_mv.getDisplayProps(), obj, d_textRenderer );
        display.setVisible(visible);
        display.setSelected(selected);
        return display;
    }

    @Override
    public void update(Events events) {
        super.update(events);

        // Update everything if any action was removed
        final IEventRecord actionEvents = events.getEvents(IBehaviorAction.class);
        // Any removal takes the full updateAll path, and the selective pass below is skipped.
        if (actionEvents.hasRemovedObjs()) {
            updateAll();
        } else {
            final IEventRecord behaviorEvents = events.getEvents(Behavior.class);

            // Deduplicates by identity, so a Behavior that is both a parent of an added action and
            // has its children changed is refreshed only once.
            final Set<Behavior> changedBehaviors = new LinkedIdentityHashSet<>();

            // Behaviors that are parents of added actions
            getParents(actionEvents.getAddedObjs(), changedBehaviors);

            // ... or having their child list modified
            changedBehaviors.addAll(behaviorEvents.getChangedObjs(MerlinData.CHILDREN_CHANGED));

            // Update displays of all changed behaviors
            for (final Behavior behavior : changedBehaviors) {
                // Refreshes each GotoWaypoint member of the behavior, not only the added ones, so
                // adding one waypoint to a behavior holding three refreshes all four.
                updateDisplays(behavior.getMembers(GotoWaypoint.class));
            }
        }
    }

    /**
     * Get all of the parent behaviors of a set of behavior actions
     */
    private void getParents(final Collection<IBehaviorAction> actions, final Collection<Behavior> parents) {
        for (final IBehaviorAction action : actions) {
            final Object parent = getData().hierarchy.getParent(action);
            // Parents that are not Behaviors are ignored.
            if (parent instanceof Behavior) {
                parents.add((Behavior)parent);
            }
        }
    }
}
