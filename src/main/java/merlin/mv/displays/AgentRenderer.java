package merlin.mv.displays;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeArrayInfo;
import thunderheadeng.io.nativexfer.NativeManager;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.Object3D;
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
        nb3dUtil.registerTypes();
    }

    public static final int CHANGE_GENERAL = 1;
    public static final int CHANGE_VISIBILITY = 1 << 1;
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
        Native.manager.execMethod(AgentRenderer.class, this, methodId.ordinal(), args);
    }

    /**
     * Execute a synchronous method in the native wrapper for this object, return the result of parsing the added readables
     * using the given parse method
     */
    private <T> T exec(Methods methodId, Function<NativeManager, T> parse, Object... args) {
        return (T) Native.manager.exec(AgentRenderer.class, this, methodId.ordinal(), parse, args);
    }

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

    public AABox getBoundingBox(Collection<AgentDisplay> displays) {
        if (displays.isEmpty()) return new AABox();
        final AgentDisplay[] displayArray = displays.toArray(new AgentDisplay[displays.size()]);
        return exec(Methods.getAgentBoundingBox, (writer) -> new AABox(
                writer.readFloat(),
                writer.readFloat(),
                writer.readFloat(),
                writer.readFloat(),
                writer.readFloat(),
                writer.readFloat()
        ), displayArray.length, displayArray);
    }

    /**
     * Add agents to the renderer.
     *
     * @param agents The set of agents to add
     */
    public void addDisplays(final Collection<? extends AAgentDisplay> agents) {
        final Object[] displays = agents.toArray(new Object[ agents.size() ]);
        exec(Methods.addAgents, agents.size(), (Object[])displays);
    }

    /**
     * Remove agents from the scene
     *
     * @param agents The set of agents to remove
     */
    public void removeDisplays(final Collection<? extends AAgentDisplay> agents) {
        final Object[] displays = agents.toArray(new Object[ agents.size() ]);
        exec(Methods.removeAgents, agents.size(), (Object[])displays);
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
        exec(Methods.agentsUpdated, updateLevel, displays.length, (Object[])displays);
    }

    /**
     * Update which agents are selected.
     */
    public void updateAgentSelection(Collection<? extends AAgentDisplay> agents, boolean[] selection) {
        assert agents.size() == selection.length;
        final Object[] displays = agents.toArray(new Object[ agents.size() ]);
        exec(Methods.updateAgentSelection, displays.length, displays, selection.length, selection);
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
        final List<AgentDisplay> agents = pickAgents(hull);
        for (final AgentDisplay disp : agents) {
            if (filter.acceptGeomType(disp.getAgent(), GeomType.FACE)) {
                if (filter.acceptPickObject(disp.getAgent())) {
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
        Pair<AgentDisplay, Double> agent = pickAgent(p, dir, p.distance(q));
        if (agent != null && filter.acceptGeomType(agent.v1.getAgent(), GeomType.FACE)) {
            if (filter.acceptPickObject(agent.v1.getAgent())) {
                final Point3d pt = Util3D.add(p, Util3D.scale(dir, agent.v2));
                // Face normal is always +Z
                collector.addFace(agent.v1.getAgent(), pt, null, () -> GeomConstants.VEC3D_ZPOS, IPrimProps.DEF);
            }
        }
    }

    private Pair<AgentDisplay, Double> pickAgent(Point3d p, Vector3d dir, double maxDist) {
        Pair<AAgentDisplay, Double> pick = exec(Methods.pickAgent, (writer) -> new Pair<>((AAgentDisplay) writer.read(), writer.readDouble()), p, dir, maxDist, d_getCamera.get());
        if (!(pick.v1 instanceof AgentDisplay)) return null;
        return new Pair<>((AgentDisplay)pick.v1, pick.v2);
    }

    private List<AgentDisplay> pickAgents(ConvexHull hull) {
        // Lock write buffer while the pick request is made
        Native.manager.lockWriteBuffer();
        try {
            // Build plane data buffer
            final double[] planeData = new double[4 * hull.getPlanes().length];
            int j = 0;
            for (Plane3d p : hull.getPlanes()) {
                planeData[j++] = p.x;
                planeData[j++] = p.y;
                planeData[j++] = p.z;
                planeData[j++] = p.w;
            }
            // Execute native method call then map results through the native manager
            return (List) pickAgentsBox(getKey(), d_getCamera.get().getKey(), planeData).toList(Native.manager).stream()
                    .filter(r -> r instanceof AgentDisplay).map(r -> (AgentDisplay) r).collect(Collectors.toList());
        } finally {
            Native.manager.unlockWriteBuffer();
        }
    }

    private native NativeArrayInfo pickAgentsBox(final int handle, final int camera, double[] planes);
}
