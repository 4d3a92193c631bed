/*
 * Fans each display-manager call out to a fixed, ordered list of type-specific managers, so
 * callers can treat the whole model view as one manager that accepts any object. The constructor
 * builds the list once and wires each child manager to the scene it draws into: most geometry
 * kinds go to the poly, mixed or elevator scenes, and images go to the raster scene. Calls that
 * take a collection, such as addDisplays, first narrow the incoming objects to each child's own
 * type and filter. Calls without objects, such as setTransform, update and updateAll, are passed
 * on unchanged. Children are always visited in registration order.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class GlobalDisplayMgr implements IMerlinDispMgr<Object>
{
    /**
     * Ordered list of child managers, each paired with the filter it reported when it was
     * registered; the list is filled only in the constructor.
     */
    private final List<Pair<IMerlinDispMgr<?>, Predicate<?>>> d_managers;

    public GlobalDisplayMgr(MerlinData md,
                            ModelView mv,
                            AgentRenderer agentRenderer,
                            ModelScene poly,
                            ModelScene raster,
                            ModelScene behaviorDisplay,
                            ModelScene elevatorScene,
                            ModelScene mixedScene)
    {
        // The order of registration here is the order in which every forwarded call reaches the
        // children, so moving a line changes which manager builds or updates its displays first.
        d_managers = new ArrayList<>();

        add(d_managers, new GeomDispMgr<ImportedGeom>(md, mv, ImportedGeom.class, new DefSceneFinder<ImportedGeom>(poly)));
        add(d_managers, new ImageDispMgr(md, mv, raster));
        // The two agent managers share the mixed scene and the renderer and differ only in agent
        // display type, one for humans and one for vehicles.
        add(d_managers, new AgentDispMgr(md, mixedScene, agentRenderer, AgentDisplayType.HUMAN));
        add(d_managers, new AgentDispMgr(md, mixedScene, agentRenderer, AgentDisplayType.VEHICLE));
        add(d_managers, new BehaviorActionDispMgr(md, mv, new DefSceneFinder<>(behaviorDisplay)));
        add(d_managers, new FloorDispMgr(md, poly, raster, elevatorScene));
        add(d_managers, new GeomDispMgr<EgressBlockage>(md, mv, EgressBlockage.class, new DefSceneFinder<EgressBlockage>(mixedScene)));
        // The custom finder below splits egress components between two scenes: elevator parts go
        // to the elevator scene and everything else goes to the mixed scene.
        add(d_managers, new GeomDispMgr<IEgressComp>(md, mv, IEgressComp.class, getEgressSceneFinder(mixedScene, elevatorScene)));
        add(d_managers, new GeomDispMgr<Elevator>(md, mv, Elevator.class, new DefSceneFinder<Elevator>(elevatorScene)));
        add(d_managers, new GeomDispMgr<ICameraObj>(md, mv, ICameraObj.class, new DefSceneFinder<ICameraObj>(poly)));
        add(d_managers, new GeomDispMgr<MeasurementRegionObj>(md, mv, MeasurementRegionObj.class, new DefSceneFinder<MeasurementRegionObj>(poly)));
        add(d_managers, new GeomDispMgr<OccSourceObj>(md, mv, OccSourceObj.class, new DefSceneFinder<OccSourceObj>(poly)));
    }

    /**
     * Asks the manager for its filter at registration, so the child must already be constructed;
     * the filter stored in the pair does not change after that.
     */
    private static void add(List<Pair<IMerlinDispMgr<?>, Predicate<?>>> l,
                            IMerlinDispMgr<?> disp)
    {
        l.add(new Pair<IMerlinDispMgr<?>, Predicate<?>>(disp, disp.getFilter()));
    }

    /**
     * Builds a finder that offers two scenes and gives each a complementary predicate, so a
     * component passes exactly one of them; for example, an IElevatorComp fails the egress-scene
     * test and passes the elevator-scene test.
     */
    private static ISceneFinder<IEgressComp> getEgressSceneFinder(final ModelScene egressScene,
                                                                  final ModelScene elevatorScene)
    {
        return new ISceneFinder<IEgressComp>()
        {
            @Override
            public Predicate<IEgressComp> getFilter(ModelScene scene)
            {
                // Scenes are compared by reference, so any scene other than egressScene, not only
                // elevatorScene, gets the elevator-only predicate.
                if (scene == egressScene) {
                    return new Predicate<IEgressComp>()
                    {
                        @Override
                        public boolean test(IEgressComp comp)
                        {
                            return !(comp instanceof IElevatorComp);
                        }
                    };
                }
                else {
                    return new Predicate<IEgressComp>()
                    {
                        @Override
                        public boolean test(IEgressComp comp)
                        {
                            return comp instanceof IElevatorComp;
                        }
                    };
                }
            }

            @Override
            public ModelScene[] getPossibleScenes()
            {
                // Returns a new array on each call, with the egress scene listed before the
                // elevator scene.
                return new ModelScene[] {egressScene, elevatorScene};
            }
        };
    }
    public Collection<IMerlinDispMgr<?>> getManagers()
    {
        // Returns only the manager half of each pair, in registration order.
        return theUtil.map(d_managers, p -> p.v1);
    }

    // ---------- IMerlinDispMgr methods ----------
    /**
     * Pass this manager all objects of all types.
     * It will then pass them down to its managing managers.
     */
    @Override
    public Predicate<Object> getFilter()
    {
        return Filters.acceptAll();
    }

    /**
     * Pass this manager all objects of all types.
     * It will then pass them down to its managing managers.
     */
    @Override
    public Class<Object> getType()
    {
        return Object.class;
    }

    /**
     * Clears every child's displays; no filtering is needed because no objects are passed in.
     */
    @Override
    public void removeAll()
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers)
            p.v1.removeAll();
    }

    /**
     * Narrows objs using the manager's type and its current filter, so each child receives only a
     * collection matching what it handles.
     */
    private static <T> Collection<T> filter(IMerlinDispMgr<T> m,
                                            Collection<?> objs)
    {
        return theUtil.filter(objs, m.getType(), m.getFilter());
    }
    /**
     * These generic helpers bind the wildcard IMerlinDispMgr<?> to a concrete T, so the filtered
     * Collection<T> can be passed to the child's typed method without an unchecked cast.
     */
    private static <T> void filterAddDisplays(IMerlinDispMgr<T> m,
                                              Collection<?> objs)
    {
        m.addDisplays(filter(m, objs));
    }
    private static <T> void filterUpdateDisplays(IMerlinDispMgr<T> m,
                                                 Collection<?> objs)
    {
        m.updateDisplays(filter(m, objs));
    }
    private static <T> void filterRemoveDisplays(IMerlinDispMgr<T> m,
                                                 Collection<?> objs)
    {
        m.removeDisplays(filter(m, objs));
    }
    private static <T> void filterRemoveFromScene(IMerlinDispMgr<T> m,
                                                  Collection<?> objs)
    {
        m.removeFromScene(filter(m, objs));
    }
    private static <T> void filterAddToScene(IMerlinDispMgr<T> m,
                                             Collection<?> objs)
    {
        m.addToScene(filter(m, objs));
    }

    /**
     * Each child receives its own filtered view of the same input, so an object that matches the
     * type and filter of several children gets a display from each of them.
     */
    @Override
    public void addDisplays(Collection<? extends Object> objs)
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers) {
            filterAddDisplays(p.v1, objs);
        }
    }

    @Override
    public void updateDisplays(Collection<? extends Object> objs)
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers)
            filterUpdateDisplays(p.v1, objs);
    }

    @Override
    public void removeDisplays(Collection<? extends Object> objs)
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers)
            filterRemoveDisplays(p.v1, objs);
    }

    @Override
    public void removeFromScene(Collection<? extends Object> objs)
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers)
            filterRemoveFromScene(p.v1, objs);
    }

    @Override
    public void addToScene(Collection<? extends Object> objs)
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers)
            filterAddToScene(p.v1, objs);
    }

    /**
     * The same matrix instance is handed to every child.
     */
    @Override
    public void setTransform(Matrix4d d)
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers)
            p.v1.setTransform(d);
    }

    /**
     * Every child sees the same batch of events, in registration order.
     */
    @Override
    public void update(Events events)
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers)
            p.v1.update(events);
    }

    @Override
    public void updateAll()
    {
        for (Pair<IMerlinDispMgr<?>, ?> p : d_managers)
            p.v1.updateAll();
    }
}
