package merlin.mv.displays;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeManager;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.nativebuffered.SceneView;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

/**
 * Native renderer connected up to agent displays
 */
public class AgentRenderer extends Object3D implements IRenderable, IPickable {

    static {
        // Registers native types once, when the class loads, before any renderer exists.
        nb3dUtil.registerTypes();
    }

    /**
     * These are powers of two, so they combine as a bitmask: 1 | 2 = 3.
     */
    public static final int CHANGE_GENERAL = 1;
    public static final int CHANGE_VISIBILITY = 1 << 1;
    /**
     * ET_ values go to setAgentType and AGENTS_COLOR_BY values go to setAgentColorBy. They are
     * passed to native unchanged.
     */
    public static final int ET_MD5_GENERIC = 0;
    public static final int ET_MD5_CASUAL = 1;
    public static final int ET_SIMPLE_DISKS = 2;
    public static final int ET_SIMPLE_SPHERES = 3;
    public static final int ET_SIMPLE_CYL = 4;
    public static final int AGENTS_COLOR_BY_DEFAULT = 0;
    public static final int AGENTS_COLOR_BY_GROUP = 1;
    public static final int AGENTS_COLOR_BY_GROUP_TEMPLATE = 2;

    /**
     * Function for getting current main camera
     */
    private Supplier<Camera> d_getCamera;

    /**
     * The agents shown, and those of them selected (kept here: the plan view draws and picks them in Java)
     */
    private final Set<AAgentDisplay> d_displays = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Selection order does not matter, so a plain HashSet is used. It is wrapped as synchronized
     * like d_displays.
     */
    private final Set<AAgentDisplay> d_selected = Collections.synchronizedSet(new HashSet<>());

    public AgentRenderer(Supplier<Camera> getCamera) {
        d_getCamera = getCamera;
    }

    /* *******************************************************************************
       Exec group
     ******************************************************************************* */

    public Class<?> resolveNativeClass() {
        return AgentRenderer.class;
    }

    /**
     * Execute an asynchronous method in the native wrapper for this object
     */
    private void exec(Methods methodId, Object... args) {
        // The native method is chosen by the enum ordinal. Reordering or inserting in Methods
        // changes which native method runs.
        Native.manager.execMethod(AgentRenderer.class, this, methodId.ordinal(), args);
    }

    /**
     * Execute a synchronous method in the native wrapper for this object, return the result of parsing the added readables
     * using the given parse method
     */
    private <T> T exec(Methods methodId, Function<NativeManager, T> parse, Object... args) {
        // Unchecked cast: T must match what parse returns.
        return (T) Native.manager.exec(AgentRenderer.class, this, methodId.ordinal(), parse, args);
    }

    /**
     * Order must stay aligned with the native method ids, because exec sends ordinal().
     */
    private enum Methods {
        addAgents,
        removeAgents,
        agentsUpdated,
        updateAgentSelection,
        setAgentType,
        setAgentColorBy,
        forceImmediateMode,
        enableHardwareSkinning,
        setVBSize,
        pickAgent,
        getAgentBoundingBox
    }

    public AABox getBoundingBox(Collection<? extends AAgentDisplay> displays) {
        AABox box = new AABox();
        for (AAgentDisplay d : displays) {
            Point3d p = d.getLocation();
            double r = d.getPlanRadius();
            // Each box is flat in z at the agent's base. For example, (1, 2, 0) with r 0.25 gives
            // (0.75, 1.75, 0) to (1.25, 2.25, 0).
            box.add(new AABox(p.x - r, p.y - r, p.z, p.x + r, p.y + r, p.z));
        }
        return box;
    }

    @Override
    public AABox getBounds() {
        List<AAgentDisplay> shown;
        synchronized (d_displays) {
            // Iterating a synchronizedSet needs its lock held, so the visible subset is copied
            // inside the block.
            shown = d_displays.stream().filter(AAgentDisplay::isVisible).collect(Collectors.toList());
        }
        // Returns null, not an empty box, when nothing is visible.
        return shown.isEmpty() ? null : getBoundingBox(shown);
    }

    /**
     * Draws the shown agents as discs in their profile's colour, the selected ones outlined.
     */
    @Override
    protected void paintPlan(Graphics2D g, SceneView view) {
        List<AAgentDisplay> shown;
        synchronized (d_displays) {
            // Snapshot under the lock so that drawing does not hold it.
            shown = new ArrayList<>(d_displays);
        }
        for (AAgentDisplay d : shown) {
            // The plan view draws only visible HUMAN displays.
            if (!d.isVisible() || d.getDisplayType() != AgentDisplayType.HUMAN)
                continue;
            Point3d p = d.getLocation();
            // Converts the radius to pixels. For example, 0.3 / 0.01 per pixel = 30 px.
            double r = d.getPlanRadius() / view.getPixelSize();
            Point2D c = view.project(p.x, p.y, p.z);
            Ellipse2D disc = new Ellipse2D.Double(c.getX() - r, c.getY() - r, 2 * r, 2 * r);
            Point3f rgb = d.getColor();
            // Color(float, float, float) throws IllegalArgumentException for components outside
            // 0..1 and NullPointerException if getColor returns null.
            g.setColor(new Color(rgb.x, rgb.y, rgb.z));
            g.fill(disc);
            if (d_selected.contains(d)) {
                g.setColor(Color.YELLOW);
                g.setStroke(new BasicStroke(2f));
                g.draw(disc);
            }
        }
    }

    /**
     * Add agents to the renderer.
     *
     * @param agents The set of agents to add
     */
    public void addDisplays(final Collection<? extends AAgentDisplay> agents) {
        final Object[] displays = agents.toArray(new Object[ agents.size() ]);
        // The native side receives the count and the array. The Java set is updated afterwards.
        exec(Methods.addAgents, agents.size(), displays);
        d_displays.addAll(agents);
        changed();
    }

    /**
     * Remove agents from the scene
     *
     * @param agents The set of agents to remove
     */
    public void removeDisplays(final Collection<? extends AAgentDisplay> agents) {
        final Object[] displays = agents.toArray(new Object[ agents.size() ]);
        exec(Methods.removeAgents, agents.size(), displays);
        d_displays.removeAll(agents);
        // Removed agents also leave the selection, so paintPlan cannot outline a stale entry.
        d_selected.removeAll(agents);
        changed();
    }

    /**
     * Inform the renderer that the given agent display objects may have updated the given agents. This submits the new
     * data to the underlying native renderer
     *
     * @param agents     The set of agents to update
     * @param updateLevel The type of update to apply; should be one of the constants of this class
     */
    public void agentsUpdated(final Collection<? extends AAgentDisplay> agents, int updateLevel) {
        final Object[] displays = agents.toArray(new Object[ agents.size() ]);
        exec(Methods.agentsUpdated, updateLevel, displays.length, displays);
        changed();
    }

    /**
     * Update which agents are selected.
     */
    public void updateAgentSelection(Collection<? extends AAgentDisplay> agents, boolean[] selection) {
        // selection is matched to agents by their iteration order. The assert only runs with -ea.
        assert agents.size() == selection.length;
        final Object[] displays = agents.toArray(new Object[ agents.size() ]);
        exec(Methods.updateAgentSelection, displays.length, displays, selection.length, selection);
        int i = 0;
        for (AAgentDisplay d : agents) {
            // Entries marked false are removed, so the call replaces the selection state of
            // exactly these agents.
            if (selection[i++])
                d_selected.add(d);
            else
                d_selected.remove(d);
        }
        changed();
    }

    public void setAgentType(int type) {
        exec(Methods.setAgentType, type);
    }

    public void setAgentColorBy(int agentColorBy) {
        exec(Methods.setAgentColorBy, agentColorBy);
    }

    public void forceImmediate(boolean forceImmediateMode) {
        exec(Methods.forceImmediateMode, forceImmediateMode);
    }

    public void enableHardwareSkinning(boolean enabled, boolean gl3) {
        exec(Methods.enableHardwareSkinning, enabled, gl3);
    }

    /**
     * @param maxbytes Max size of base skeleton vertex buffer.
     */
    public void setMaxVBSize(long maxbytes) {
        exec(Methods.setVBSize, maxbytes);
    }

    /**
     * Reports nothing, so agents are found only through pickBox and pickPoints.
     */
    public void getAll(Consumer<Object> consumer, IIsectFilter filter) {
        // Agents are not reported here
    }

    /* *******************************************************************************
       Picking group
     ******************************************************************************* */

    @Override
    public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull) {
        if (!filter.acceptPickObjType(EgressAgent.class)) {
            return;
        }
        // Only AgentDisplay instances are candidates, so dropper previews are never picked.
        final List<AgentDisplay> agents = pickAgents(hull);
        for (final AgentDisplay disp : agents) {
            if (filter.acceptGeomType(disp.getAgent(), GeomType.FACE)) {
                if (filter.acceptPickObject(disp.getAgent())) {
                    // A cancelled addFace is swallowed and the loop goes on to the next agent.
                    try {
                        // Face point data is always the same (origin, +Z)
                        collector.addFace(disp.getAgent(), () -> new Pair<>(GeomConstants.PNT3D_ORIGIN, GeomConstants.VEC3D_ZPOS), IPrimProps.DEF);
                    } catch (CancelledException e) {
                        // ignored
                    }
                }
            }
        }
    }

    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d p, Point3d q, Vector3d dir, ITest<AABox> boxTest) {
        if (!filter.acceptPickObjType(EgressAgent.class)) {
            return;
        }
        // t is compared with |pq|. That equals distance along the ray only when dir has unit
        // length.
        Pair<AgentDisplay, Double> agent = pickAgent(p, dir, p.distance(q));
        if (agent != null && filter.acceptGeomType(agent.v1.getAgent(), GeomType.FACE)) {
            if (filter.acceptPickObject(agent.v1.getAgent())) {
                // Hit point = p + dir * t.
                final Point3d pt = Util3D.add(p, Util3D.scale(dir, agent.v2));
                // Face normal is always +Z
                collector.addFace(agent.v1.getAgent(), pt, null, () -> GeomConstants.VEC3D_ZPOS, IPrimProps.DEF);
            }
        }
    }

    /** The nearest shown agent the ray meets on the top of its cylinder, with its distance along the ray. */
    private Pair<AgentDisplay, Double> pickAgent(Point3d p, Vector3d dir, double maxDist) {
        // A ray almost parallel to the ground cannot meet a top disc, and dividing by dir.z would
        // blow up.
        if (Math.abs(dir.z) < 1e-12) return null;
        Pair<AgentDisplay, Double> best = null;
        for (AgentDisplay d : shownAgents()) {
            Point3d loc = d.getLocation();
            // Solves for the plane at the cylinder top. For example, p.z 10, top at 2, dir.z -1
            // gives t = 8.
            double t = (loc.z + d.getPlanHeight() - p.z) / dir.z;
            // Hits behind p or beyond maxDist are ignored.
            if (t < 0 || t > maxDist) continue;
            double dx = p.x + t * dir.x - loc.x, dy = p.y + t * dir.y - loc.y;
            double r = d.getPlanRadius();
            // The rim counts as a hit. The smallest t wins, and on a tie the earlier agent is
            // kept.
            if (dx * dx + dy * dy <= r * r && (best == null || t < best.v2))
                best = new Pair<>(d, t);
        }
        return best;
    }

    private List<AgentDisplay> shownAgents() {
        synchronized (d_displays) {
            // Builds a new list under the lock, so callers iterate without it.
            return d_displays.stream().filter(d -> d instanceof AgentDisplay && d.isVisible())
                    .map(d -> (AgentDisplay) d).collect(Collectors.toList());
        }
    }

    /** The shown agents that stand inside the hull. */
    private List<AgentDisplay> pickAgents(ConvexHull hull) {
        // Only the base location is tested, so an agent partly inside the hull is not picked.
        return shownAgents().stream().filter(d -> hull.contains(d.getLocation())).collect(Collectors.toList());
    }
}
