package merlin.util;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class MerlinUtil extends theUtil
{
    /**
     * While this is false, isConnected always runs the depth-first search, and the A* code is
     * reached only if this is set to true.
     */
    public static final boolean USE_ASTAR_SEARCH = false;


    /**
     * Converts a geometry point ({@link Geometry#LENGTH_UNIT}) to a unit point
     * ({@link UnitSystem#getLength()}).
     */
    public static UnitPoint3D getUPoint3D(Point3d pt)
    {
        // Geometry points are stored in Geometry.LENGTH_UNIT. This returns them in whatever length
        // unit the app's unit system currently uses.
        Unit uLen = MerlinApp.getApp().getUnitSystem().getLength();
        return UnitPoint3D.convert(pt, Geometry.LENGTH_UNIT, uLen);
    }

    /**
     * Converts value from unit <code>from</code> to unit <code>to</code> and
     * then formats the value (without actually including the unit string).
     */
    public static String format(double val, Unit from, Unit to)
    {
        return Global.format(UnitDouble.convert(val, from, to), to);
    }


    /**
     * Converts value from unit <code>from</code> to unit <code>to</code> and
     * then formats the value (without actually including the unit string).
     */
    public static String format(double val, Unit from, IUnitSrc toSrc)
    {
        return format(val, from, toSrc.getUnit());
    }


    /**
     * Converts value from unit <code>from</code> to unit <code>to</code> and
     * then formats the value (without actually including the unit string).
     */
    public static String format(double val, Unit from, int uIdx)
    {
        return format(val, from, MerlinApp.getApp().getUnitSystem().getUnit(uIdx));
    }


    /**
     * Converts value from unit <code>from</code> to unit <code>to</code> and
     * then formats the value (without actually including the unit string).
     */
    public static String format(UnitDouble val, Unit to)
    {
        return format(val.getValueNoUnit(), val.getUnit(), to);
    }


    /**
     * Converts value from unit <code>from</code> to unit <code>to</code> and
     * then formats the value (without actually including the unit string).
     */
    public static String format(UnitDouble val, IUnitSrc toSrc)
    {
        return format(val.getValueNoUnit(), val.getUnit(), toSrc.getUnit());
    }


    /**
     * Converts value from unit <code>from</code> to unit <code>to</code> and
     * then formats the value (without actually including the unit string).
     */
    public static String format(UnitDouble val, int uIdx)
    {
        return format(val.getValueNoUnit(), val.getUnit(), uIdx);
    }


    /**
     * Builds <installDir>/lib/models/<type>, for example <installDir>/lib/models/md5. Nothing
     * checks that the folder exists.
     */
    private static File getModelFolder(String type)
    {
        File dir = new File(MerlinApp.getApp().getInstallDir());
        dir = new File(dir, "lib"); //$NON-NLS-1$
        dir = new File(dir, "models"); //$NON-NLS-1$
        dir = new File(dir, type);
        return dir;
    }


    /**
     * Returns the directory where the occupant avatars are stored.
     */
    public static File getOccAvatarDir()
    {
        return getModelFolder("md5"); //$NON-NLS-1$
    }


    /**
     * Returns the directory where the building prop avatars are stored.
     */
    public static File getPropAvatarDir()
    {
        return getModelFolder("props"); //$NON-NLS-1$
    }


    /**
     * Convenience method for getting a simple string name of an object (for
     * example, usable as the title for a branch in a tree view).
     */
    public static String getName(IMerlinObj obj)
    {
        MerlinApp app = MerlinApp.getApp();
        // The name comes from the object's tree-view entry point, so it matches the title shown in
        // the tree.
        return EntryPointFactory.get(obj).tvEntryPoint.getName(app.getData(), obj);
    }


    /**
     * Returns a "deep" collection containing all {@link IMerlinObj}s of type
     * <code>T</code> in the given collection, plus recursively all of their
     * children.
     */
    public static <T> Collection<T> flatten(Collection<? extends IMerlinObj> objs,
        Class<T> type)
    {
        return new DeepCollection<T>(objs, type, Filters.acceptAll());
    }


    /**
     * Returns a "deep" collection containing all {@link IMerlinObj}s of type
     * <code>T</code> in the given collection, plus recursively all of their
     * children.
     */
    public static <T> Collection<T> flatten(
        Collection<? extends IMerlinObj> objs, Class<T> type,
        Predicate<? super T> filter)
    {
        return new DeepCollection<T>(objs, type, filter);
    }


    /**
     * Returns a "deep" collection containing all {@link ICompElement}s in the
     * given collection, plus recursively all of their children. Composite's
     * will not be returned. Each returned component is guaranteed to be an
     * instance of {@link ICompElement}.
     */
    public static Collection<ICompElement> flattenComposites(
        Collection<? extends IMerlinObj> objs)
    {
        // Composites are dropped from the result, but DeepIterator still descends into them, so
        // their child elements are returned.
        return flatten(objs, ICompElement.class, CompositeFilter.INSTANCE);
    }


    /**
     * Returns true if the flag passed in <code>flags</code> must contain the
     * flag passed in <code>mask</code>.
     */
    public static boolean test(int flags, int mask)
    {
        // Every bit of mask must be set in flags. For flags 0b0110, mask 0b0100 gives true and
        // mask 0b0101 gives false. A zero mask always gives true.
        return (flags & mask) == mask;
    }

    public static boolean isConnected(IEgressObj me, IEgressObj... others)
    {
        return isConnected(me, Arrays.asList(others));
    }


    /**
     * Answers the question: is me connected to any of those? To be clear, this
     * answers whether there is a path along components between me and any of
     * the others.
     */
    public static boolean isConnected(IEgressObj me,
        Collection<? extends IEgressObj> others)
    {
        if (USE_ASTAR_SEARCH) {
            return isConnectedAStar(me, others);
        } else {
            return isConnectedBruteForce(me, others);
        }
    }


    /**
     * Each target is searched on its own with a singleton goal set, so the heuristic measures the
     * distance to that single target only.
     */
    private static boolean isConnectedAStar(IEgressObj me,
        Collection<? extends IEgressObj> others)
    {
        for (IEgressObj obj : others) {
            if (isConnectedAStarImpl(me, Collections.singleton(obj))) {
                return true;
            }
        }
        return false;
    }


    private static boolean isConnectedAStarImpl(IEgressObj me,
        Collection<? extends IEgressObj> others)
    {
        Set<? extends IEgressObj> oSet = toSet(others);
        // The search starts at me's test point. Each later node sits at the point shared with the
        // object it was reached from.
        AStarNode src = new AStarNode(me, me.astarGetTestPoint());
        Object res = AStar.getPath(src,

        node -> {
            // Neighbours are the current object's connections. Disabled components are skipped,
            // while objects that are not components always pass.
            return map(
                filter(node.v1.getConnections(),
                    // if the thing the occupant would transition to is a comp,
                    // then it must be enabled. However, if it's not a comp,
                    // then it doesn't matter
                    obj -> {
                        return !(obj instanceof AEgressComp) ||
                            ((AEgressComp)obj).isEnabled();
                    }),
                obj -> new AStarNode(obj, obj.astarGetSharedPt(node.v1)));
        },

        node -> {
            // lower bound is minimum distance the any other to the point at
            // node
            double minDistSq = Double.POSITIVE_INFINITY;
            // The heuristic is the smallest distance to any target's projection of the node's
            // point. Comparing squared distances keeps the square root to one call, applied to the
            // minimum.
            for (IEgressObj other : others) {
                Point3d projectedPt = other.astarProject(node.v1, node.v2);
                double distSq = node.v2.distanceSquared(projectedPt);
                if (distSq < minDistSq) {
                    minDistSq = distSq;
                }
            }

            // With no targets the minimum stays infinite, and that value is returned unchanged.
            return Double.isInfinite(minDistSq) ? minDistSq : Math.sqrt(minDistSq);
        },

        (node1, node2) -> {
            // cost of going from node1 into node2
            return node1.v2.distance(node2.v2);
        },

        node -> {
            return oSet.contains(node.v1);
        });

        // Only an AStarSuccess result counts as connected. Any other result means not connected.
        return res instanceof AStar.AStarSuccess;
    }


    private static Set<? extends IEgressObj> toSet(
        Collection<? extends IEgressObj> objs)
    {
        // A Set argument is used as-is, with its own membership rules. A collection of two or more
        // elements is copied into an identity set, so membership is by reference.
        if (objs instanceof Set) {
            return (Set<? extends IEgressObj>)objs;
        } else if (objs.isEmpty()) {
            return Collections.emptySet();
        } else if (objs.size() == 1) {
            return Collections.singleton(objs.iterator().next());
        } else {
            return new IdentityHashSet<IEgressObj>(objs);
        }
    }


    private static boolean isConnectedBruteForce(IEgressObj me,
        Collection<? extends IEgressObj> others)
    {
        for (IEgressObj obj : others) {
            if (isConnectedBruteForce(me, obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search, since push and pop both use the head of the deque. The disabled check
     * runs before the target check, so a disabled target is reachable only when me == target.
     */
    private static boolean isConnectedBruteForce(IEgressObj me, IEgressObj target)
    {
        if (me == target) {
            return true;
        }

        Set<IEgressObj> seen = new IdentityHashSet<>();
        Deque<IEgressObj> queue = new ArrayDeque<>();
        queue.push(me);
        // Objects are marked seen before they are expanded, so each one is expanded at most once
        // and cycles in the connection graph terminate. Seen uses identity, so two equal but
        // distinct objects are both visited.
        seen.add(me);

        while (!queue.isEmpty()) {
            IEgressObj obj = queue.pop();
            for (IEgressObj oConn : obj.getConnections()) {
                // don't include disabled comps or the comps they lead to
                if (oConn instanceof AEgressComp &&
                    !((AEgressComp)oConn).isEnabled()) {
                    continue;
                }

                if (oConn == target) {
                    return true;
                }

                // The target check comes before the seen check, so reaching the target again
                // through another path still succeeds.
                if (!seen.add(oConn)) {
                    continue;
                }

                queue.push(oConn);
            }
        }
        return false;
    }


    /**
     * Two nodes are equal whenever they hold the same object, whatever their points are. The
     * search therefore treats each object as one node. hashCode ignores the point for the same
     * reason, to stay consistent with equals.
     */
    private static class AStarNode extends Pair<IEgressObj, Point3d>
    {
        public AStarNode(IEgressObj obj, Point3d pt)
        {
            super(obj, pt);
        }


        @Override
        public int hashCode()
        {
            // We're already using A* to search for node.v1 so we don't care
            // about testing v2 in this case.
            return 0x3298fa ^ v1.hashCode();
        }


        @Override
        public boolean equals(Object obj)
        {
            return obj == this || obj instanceof AStarNode &&
                ((AStarNode)obj).v1.equals(v1);
        }
    }


    /**
     * Predicate that passes iff the given {@link IMerlinObj} is not a
     * {@link Composite}.
     */
    public static class CompositeFilter<T> implements Predicate<T>
    {
        /**
         * Singleton instance (usually we don't care about the specific type
         * being guarded against).
         */
        public static final CompositeFilter<Object> INSTANCE = new CompositeFilter<>();


        @Override
        public boolean test(T obj)
        {
            return !(obj instanceof Composite);
        }
    }


    /**
     * Pre-order traversal: a parent is returned before its children. Invariant: the stack is
     * non-empty exactly when d_nextObj holds a pending match.
     */
    private static class DeepIterator<T> implements Iterator<T>
    {
        private final Class<T> d_typeFilter;
        private final Predicate<? super T> d_filter;
        private final Stack<Iterator<? extends IMerlinObj>> d_iteratorStack;
        private T d_nextObj;


        public DeepIterator(Collection<? extends IMerlinObj> objs,
            Class<T> typeFilter, Predicate<? super T> filter)
        {
            d_typeFilter = typeFilter;
            d_filter = filter;
            d_iteratorStack = new Stack<>();
            d_iteratorStack.push(objs.iterator());
            prefetchNext();
        }


        @SuppressWarnings("unchecked")
        private void prefetchNext()
        {
            while (!d_iteratorStack.isEmpty()) {
                Iterator<? extends IMerlinObj> it = d_iteratorStack.peek();
                while (it.hasNext()) {
                    boolean matchesFilters = false;
                    IMerlinObj obj = it.next();
                    if (d_typeFilter.isInstance(obj) &&
                        d_filter.test((T)obj)) {
                        d_nextObj = (T)obj;
                        matchesFilters = true;
                    }
                    Collection<? extends IMerlinObj> children = obj.getChildren();
                    // Children are pushed even when obj does not match, so descendants of
                    // filtered-out objects are still visited.
                    if (!children.isEmpty()) {
                        it = children.iterator();
                        d_iteratorStack.push(it);
                    }

                    // Returning only after the children were pushed makes the next prefetch start
                    // inside them.
                    if (matchesFilters) {
                        return;
                    }
                }
                // This iterator is exhausted, so the traversal resumes in the parent's iterator.
                d_iteratorStack.pop();
            }
        }


        @Override
        public boolean hasNext()
        {
            return !d_iteratorStack.isEmpty();
        }


        @Override
        public T next()
        {
            T tmp = d_nextObj;
            prefetchNext();
            return tmp;
        }


        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Collection that includes all components (plus their children,
     * recursively) in a given starting set, excluding those that are not
     * instances of another type. Useful for answering questions like "which
     * doors in this floor?".
     */
    public static class DeepCollection<T> extends AbstractCollection<T>
    {
        /**
         * -1 means the size has not been counted yet. The count walks the whole tree once and is
         * then cached, so later changes to the objects do not update it, although new iterators do
         * see them.
         */
        private int d_size = -1;
        private final Class<T> d_typeFilter;
        private final Predicate<? super T> d_filter;
        private final Collection<? extends IMerlinObj> d_objs;


        public DeepCollection(IMerlinObj obj, Class<T> typeFilter,
            Predicate<? super T> filter)
        {
            this(Arrays.asList(obj), typeFilter, filter);
        }


        public DeepCollection(Collection<? extends IMerlinObj> objs,
            Class<T> typeFilter, Predicate<? super T> filter)
        {
            d_typeFilter = typeFilter;
            d_filter = filter;
            d_objs = objs;
        }


        @Override
        public Iterator<T> iterator()
        {
            return new DeepIterator<>(d_objs, d_typeFilter, d_filter);
        }


        @Override
        public int size()
        {
            if (d_size == -1) {
                d_size = 0;
                for (Iterator<T> it = iterator(); it.hasNext();) {
                    d_size++;
                    it.next();
                }
            }
            return d_size;
        }


        @Override
        public boolean isEmpty()
        {
            // Builds an iterator, which prefetches the first match. When nothing matches, this
            // walks the whole tree.
            return !iterator().hasNext();
        }
    }
}
