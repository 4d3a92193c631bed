/*
 * Wraps a non-manifold Model as geometry that can be picked, searched, exploded and manipulated,
 * with predicates choosing which faces and edges take part. When exploded, it yields either one
 * combined EgressModelFace (if OPT_OPTIMIZE_FOR_DISPLAY is set) or one face per accepted Face. It
 * then adds the accepted edges: linear ones are packed into a single line Mesh, and other curves
 * are added one by one. transform and optimize return new instances built around a transformed or
 * cloned model, except that an identity transform returns the same object. Picking always goes
 * through the combined EgressModelFace. When OPT_MANIP is set, each vertex gets a VertHandle that
 * clones the model in begin, rebuilds it on each modify and cleans it up in end.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.AFace;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.legacy.v1.util.LinkedIdentityHashMap;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.picking.PointConstraint;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class EgressModelGeom implements IGeom, IManipulatable {
    private static final long serialVersionUID = 1L;

    /**
     * Bit flags meant to be ORed together into options; opt and test check that every bit of the
     * asked flag is set.
     */
    public static final int OPT_SNAP_TO_CREASES = 1;
    public static final int OPT_MANIP = 2;
    public static final int OPT_OPTIMIZE_FOR_DISPLAY = 4;

    public final Model model;
    /**
     * inUseEdgeFilter is not used for picking or exploding here; it is only passed on to new
     * instances and to RoomUtil.cleanup when a manipulation ends.
     */
    public final Predicate<Edge> inUseEdgeFilter;
    public final Predicate<Edge> edgeFilter;
    public final Predicate<Face> faceFilter;
    public final int options;
    /**
     * Cached at construction from edgeFilter, so it reflects the model as it was then and is not
     * recomputed afterwards.
     */
    private final int d_numEdges;

    public EgressModelGeom(final Model model) {
        // The default setup accepts every face and edge for display and picking, and rejects every
        // edge as in use.
        this(model, Filters.rejectAll(Edge.class), Filters.acceptAll(Face.class), Filters.acceptAll(Edge.class), 0);
    }

    public EgressModelGeom(final Model model, final Predicate<Edge> inUseEdgeFilter, final Predicate<Face> faceFilter,
            final Predicate<Edge> edgeFilter, final int options) {
        this.model = model;
        this.inUseEdgeFilter = inUseEdgeFilter;
        this.faceFilter = faceFilter;
        this.edgeFilter = edgeFilter;
        this.options = options;
        d_numEdges = countEdges(model, edgeFilter);
    }

    protected boolean opt(final int option) {
        return test(options, option);
    }

    /**
     * All bits of test must be present, not just one: with options 5, test 4 gives 5&4=4 and is
     * true, while test 6 gives 5&6=4, which is not 6, so it is false.
     */
    protected static boolean test(final int options, final int test) {
        return (options & test) == test;
    }

    /**
     * Counts edge uses in face loops, not distinct edges: an edge shared by two faces is counted
     * once per loop it appears in. This matches getEdgeGeom, which also emits one entry per edge
     * use.
     */
    private static int countEdges(final Model model, final Predicate<Edge> filter) {
        int n = 0;
        for (final Face face : model.getFaces()) {
            for (final FaceLoop loop : face.edgeLoops) {
                for (final EdgeUse edgeUse : loop.edges) {
                    if (filter.test(edgeUse.edge)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    public boolean isAxisAlignedBlock(final TransformInfo xform) {
        return false;
    }

    public boolean isShell() {
        return true;
    }

    @Override
    public IGeom optimize(final IPointOptimizer optimizer) {
        final Model opt = optimize(optimizer, model);
        return new EgressModelGeom(opt, inUseEdgeFilter, faceFilter, edgeFilter, options);
    }

    protected Collection<Face> getFaces() {
        return theUtil.filter(model.getFaces(), faceFilter);
    }

    protected Collection<Face> findFaces(final ITest<AABox> test) {
        return theUtil.filter(model.findFaces(test), faceFilter);
    }

    protected Collection<Edge> getEdges() {
        return theUtil.filter(model.getEdges(), edgeFilter);
    }

    protected Collection<Edge> findEdges(final ITest<AABox> test) {
        return theUtil.filter(model.findEdge(test), edgeFilter);
    }

    @Override
    public AABox getBoundingBox(final AABox dst) {
        // Adds the box of the whole model, ignoring faceFilter, and grows whatever dst already
        // holds instead of replacing it.
        dst.add(model.getBoundingBox());
        return dst;
    }

    /**
     * Mask bit 1 counts faces and bit 2 counts edges; both bits can be asked for at once and the
     * counts add up.
     */
    @Override
    public int getNumPrims(final int mask) {
        int n = 0;
        if ((mask & 1) != 0) {
            if (opt(OPT_OPTIMIZE_FOR_DISPLAY)) {
                n++; // just one for all the faces
            } else {
                n += getFaces().size();
            }
        }
        if ((mask & 2) != 0) {
            n += d_numEdges;
        }
        return n;
    }

    public boolean canExplode() {
        return true;
    }

    /**
     * Faces come first and edges after, in both display modes; null face conversions are skipped.
     */
    public Collection<IGeom> explode(final Collection<IGeom> dst) {
        if (opt(OPT_OPTIMIZE_FOR_DISPLAY)) {
            dst.add(getSingleFace());
        } else {
            for (final Face face : getFaces()) {
                final IFace geom = GeomUtil.toGeomFace(face);
                if (geom == null) { continue; }
                dst.add(geom);
            }
        }
        getEdgeGeom(model, edgeFilter, dst);
        return dst;
    }

    /**
     * Linear edge uses are gathered into one line Mesh, while each non-linear curve becomes its
     * own geometry. Endpoints are numbered through an identity map, so only the very same Point3d
     * object is shared, not equal coordinates. For example, a first edge A-B gets indices 0,1; if
     * the next edge starts at that same B object and ends at C, the indices become [0,1,1,2].
     */
    private static Collection<IGeom> getEdgeGeom(final Model model, final Predicate<Edge> filter,
            final Collection<IGeom> dst) {
        final LinkedIdentityHashMap<Point3d, Integer> index = new LinkedIdentityHashMap<>();
        final List<Integer> indices = new ArrayList<>();

        for (final Face face : model.getFaces()) {
            for (final FaceLoop loop : face.edgeLoops) {
                for (final EdgeUse edgeUse : loop.edges) {
                    if (!filter.test(edgeUse.edge)) {
                        continue;
                    }

                    final IParametric3D curve = edgeUse.curve();
                    if (curve.isLinear()) {
                        final Point3d v1 = curve.get(0.0);
                        final Point3d v2 = curve.get(1.0);
                        final int i1 = indexOf(v1, index);
                        final int i2 = indexOf(v2, index);
                        indices.add(i1);
                        indices.add(i2);
                    } else {
                        dst.add(GeomUtil.toGeomCurve(curve));
                    }
                }
            }
        }
        // With no linear edges no Mesh is added, so dst may end up holding only curves or nothing.
        if (!indices.isEmpty()) {
            // The array position must equal the index that indexOf assigned, which relies on the
            // map returning keys in the order they were inserted.
            final Point3d[] pts = index.keySet().toArray(new Point3d[index.size()]);
            dst.add(new Mesh(pts, theUtil.toIntArray(indices), (byte) 1));
        }

        return dst;
    }

    /**
     * Flattens the edge Mesh and curves from getEdgeGeom into individual ICurve objects;
     * EgressModelFace.getBoundary uses it.
     */
    private static void getEdges(final Model model, final Predicate<Edge> filter, final Collection<? super ICurve> dst) {
        final Collection<IGeom> edges = getEdgeGeom(model, filter, new ArrayList<>());
        for (final IGeom edge : edges) {
            dst.addAll(thunderheadeng.geometry.objs.GeomUtil.explode(edge, ICurve.class));
        }
    }

    /**
     * A new point gets the current map size as its index, so indices run 0, 1, 2 in first-seen
     * order.
     */
    private static int indexOf(final Point3d v, final Map<Point3d, Integer> dst) {
        Integer i = dst.get(v);
        if (i == null) {
            i = dst.size();
            dst.put(v, i);
        }
        return i;
    }

    public IDOF getDOF() {
        return IDOF.INVERTIBLE;
    }

    public IDOF getRetainingDOF() {
        return IDOF.INVERTIBLE;
    }

    @Override
    public IGeom transform(final TransformInfo xform, final int newOptions) {
        // For an identity transform, newOptions is ignored and the existing options are kept.
        if (xform.isIdentity()) {
            return this;
        }
        final Model m = GeomUtil.transform(model, xform.xform, xform.getMatrix());
        return new EgressModelGeom(m, inUseEdgeFilter, faceFilter, edgeFilter, newOptions);
    }

    @Override
    public void pickBox(final Object srcobj, final IIsectFilter filter, final ConvexHull hull,
            final IBoxCollector collector) throws CancelledException {
        // Box picking always uses the combined face, whatever OPT_OPTIMIZE_FOR_DISPLAY says, so
        // faces, edges and vertices are all tested there.
        getSingleFace().pickBox(srcobj, filter, hull, collector);
    }

    @Override
    public void pickPoints(final IIsectCollector collector, final IIsectFilter filter, final Object srcobj,
            final Point3d start, final Point3d end, final Vector3d dir, final ITest<AABox> frustumNodeTest) {
        getSingleFace().pickPoints(collector, filter, srcobj, start, end, dir, frustumNodeTest);
    }

    /**
     * In display mode the single face is marked INTERSECTS without being tested. Otherwise only
     * faces whose boxes pass the test are marked. The edge geometry is rebuilt on every call and
     * each piece runs the test itself.
     */
    @Override
    public void find(final ITest<AABox> test, final IResult<? super IPrimitive> mark) {
        if (opt(OPT_OPTIMIZE_FOR_DISPLAY)) {
            mark.mark(getSingleFace(), Containment.INTERSECTS);
        } else {
            for (final Face face : findFaces(test)) {
                final IFace geom = GeomUtil.toGeomFace(face);
                if (geom == null) { continue; }
                mark.mark(geom, Containment.INTERSECTS);
            }
        }
        final Collection<IGeom> edges = getEdgeGeom(model, edgeFilter, new ArrayList<>());
        for (final IGeom edge : edges) {
            edge.find(test, mark);
        }
    }

    @Override
    public void getAll(final IResult<? super IPrimitive> dst) {
        // Reuses explode, so the primitives it reports follow the same display mode and filters.
        final Collection<IGeom> geoms = explode(new ArrayList<>());
        for (final IGeom geom : geoms) {
            geom.getAll(dst);
        }
    }

    /**
     * Builds a new wrapper on each call; it shares this model, the filters and the options.
     */
    private EgressModelFace getSingleFace() {
        return new EgressModelFace(model, faceFilter, edgeFilter, options);
    }

    /**
     * Works on a clone. After model.optimize, each vertex location is replaced by what the point
     * optimizer returns for it.
     */
    private static Model optimize(final IPointOptimizer opt, final Model src) {
        final Model model = (Model) src.clone();
        model.optimize();

        for (final Vertex v : model.getVerts()) {
            v.loc = (Point3d) opt.getExisting(v.loc);
        }

        return model;
    }

    /**
     * One handle is made per vertex of the full model; faceFilter and edgeFilter play no part in
     * this.
     */
    public Collection<? extends IHandle> generateManipHandles() {
        if (!opt(OPT_MANIP)) {
            return Collections.emptyList();
        }

        final List<VertHandle> handles = new ArrayList<>();
        for (final Vertex vert : model.getVerts()) {
            handles.add(new VertHandle(this, vert));
        }
        return handles;
    }

    //..........................................................................

    private static class VertHandle implements IHandle {
        /**
         * d_geom is replaced by each modify and end result, while d_origGeom and d_origVert keep
         * pointing at the model the handle was created for.
         */
        private EgressModelGeom d_geom;
        private Model d_origGeom;
        private Vertex d_origVert;

        /**
         * Set by begin and cleared by end; modify needs them to be set.
         */
        private Model d_modGeom;
        private Vertex d_modVert;

        private ISnapConstraint d_constraint;

        public VertHandle(final EgressModelGeom modelGeom, final Vertex vert) {
            d_geom = modelGeom;
            d_origGeom = modelGeom.model;
            d_origVert = vert;

            d_modGeom = null;
            d_modVert = null;
            d_constraint = null;
        }

        /**
         * Two handles count as equal when their current vertex positions agree within 1e-6 on each
         * coordinate, even if they belong to different models.
         */
        @Override
        public boolean equals(final Object that) {
            return (that == this)
                    || (((that instanceof VertHandle)) && ((VertHandle) that).getVertGeom().loc.epsilonEquals(
                            getVertGeom().loc, 0.000001));
        }

        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return null;
        }

        @Override
        public IGeomNode getGeom() {
            return GeomNodeUtil.newNode(getVertGeom());
        }

        /**
         * Once begin has found the cloned vertex, the moved position is reported; before that, the
         * original one.
         */
        public Point getVertGeom() {
            final Point3d p1 = (d_modVert != null) ? d_modVert.loc : d_origVert.loc;
            return new Point(p1);
        }

        /**
         * The constraint is computed once from the original vertex and kept until end clears it,
         * so later drags reuse it.
         */
        public ISnapConstraint getConstraint(final Point3d start) {
            // Never need the start pt, just the vertex to generate orig
            // constraint
            if (d_constraint == null) {
                d_constraint = generateConstraint(d_origVert);
            }
            return d_constraint;
        }

        /**
         * Looks only at crease edges, meaning edges with at least two faces where some face is not
         * coplanar with the first. The first crease tangent found becomes the drag direction. A
         * later crease must be parallel or antiparallel to it, otherwise the vertex is pinned with
         * a PointConstraint. For example, a vertex in the middle of a straight fold gets a
         * LineConstraint along the fold, while a box corner with three crease directions gets a
         * PointConstraint. With no creases, the vertex slides in a plane.
         */
        private ISnapConstraint generateConstraint(final Vertex vert) {
            Vector3d edgeDir = null;
            for (final Edge edge : vert.edges) {
                // only look at internal edges
                if (edge.faces.size() < 2) {
                    continue;
                }

                // if faces are in same plane, then it's useless
                final Plane3d p1 = edge.faces.get(0).plane;
                // Including the negated plane means that a face with the opposite orientation on
                // the same plane still counts as coplanar.
                final Plane3d p2 = p1.negate();
                for (int i = 1; i < edge.faces.size(); ++i) {
                    final Plane3d p3 = edge.faces.get(i).plane;
                    if (p1.epsilonEquals(p3, 0.000001) || p2.epsilonEquals(p3, 0.000001)) {
                        continue;
                    }

                    // they are not coplanar, add edge's tan at this pt
                    final Vector3d ctan = edge.curve.getTangent(0.0);
                    ctan.normalize();
                    if (edgeDir == null) {
                        edgeDir = ctan;
                        // Only the first non-coplanar face of the first crease is needed to set
                        // the direction.
                        break;
                    }

                    // if all edges dot start off with +/- the first one,
                    // then we keep it.
                    if (!theUtil.eq(Math.abs(edgeDir.dot(ctan)), 1.0, 1e-6)) {
                        // give up, any other case, allow any loc on vert.
                        return new PointConstraint(vert.loc);
                    }
                    // Each later crease is checked against only its first non-coplanar face.
                    break;
                }
            }
            if (edgeDir != null) { return new LineConstraint(vert.loc, edgeDir); }

            // A vertex with no edges is expected to carry its own face, whose plane is used.
            if (vert.edges.isEmpty()) {
                assert (vert.face != null);
                return new PlanarConstraint(vert.face.plane);
            }

            // Otherwise the plane of the first face on the first edge is used.
            assert (!vert.edges.get(0).faces.isEmpty());
            return new PlanarConstraint(vert.edges.get(0).faces.get(0).plane);
        }

        /**
         * Clones the original model and finds the matching vertex by exact coordinate equality;
         * the start point and constraint arguments are not used.
         */
        public void begin(final Point3d start, final ISnapConstraint constraint) {
            d_modGeom = (Model) d_origGeom.clone();
            for (final Vertex vert : d_modGeom.getVerts()) {
                if (vert.loc.equals(d_origVert.loc)) {
                    d_modVert = vert;
                    break;
                }
            }
        }

        @Override
        public EgressModelGeom modify(final Point3d end) throws ManipException {
            // Each call starts again from the clone made in begin, so repeated drags move the
            // vertex but do not build on earlier rebuilt models.
            d_modVert.loc = end;

            // Rebuilds every face as straight segments between consecutive loop vertices, so that
            // the moved vertex shows up in its neighbouring faces.
            final Model model = new Model();
            for (final Face face : d_modGeom.getFaces()) {
                final List<LineSeg3D> edges = new ArrayList<>();
                final List<int[]> edgeGroups = new ArrayList<>();
                for (final FaceLoop loop : face.edgeLoops) {
                    if (loop.edges.isEmpty()) {
                        continue;
                    }

                    // Starting from the last use's end vertex closes the loop: for uses A→B, B→C,
                    // C→A, the segments are A-B, B-C and C-A.
                    Vertex last = loop.edges.get(loop.edges.size() - 1).v2();
                    for (final EdgeUse edgeUse : loop.edges) {
                        edges.add(new LineSeg3D(last.loc, edgeUse.v2().loc)); // lines
                        // edgeGroups runs in step with edges, one group array per segment.
                        edgeGroups.add(edgeUse.edge.groups);
                        last = edgeUse.v2();
                    }
                }
                // The face keeps the plane and groups of the cloned face.
                model.addFace(face.plane, edges, face.groups, edgeGroups);
            }

            // this will set all external edges it finds back to 1 group id, and
            // leave the internal ones as they are
            final int[] interiorEdgeGroups = new int[] { 1 };
            // One shared array instance is assigned to every edge that isInternal rejects.
            for (final Edge edge : model.getEdges()) {
                if (!isInternal(edge)) {
                    edge.groups = interiorEdgeGroups;
                }
            }

            // The new instance carries the same filters and options; end then cleans up whatever
            // d_geom holds.
            d_geom = new EgressModelGeom(model, d_geom.inUseEdgeFilter, d_geom.faceFilter, d_geom.edgeFilter,
                    d_geom.options);
            return d_geom;
        }

        @Override
        public EgressModelGeom end() {
            d_modGeom = null;
            d_modVert = null;
            d_constraint = null;

            d_geom = new EgressModelGeom(
                    RoomUtil.cleanup(d_geom.model, RoomUtil.CLEANUP_ALL,
                            d_geom.inUseEdgeFilter), d_geom.inUseEdgeFilter, d_geom.faceFilter, d_geom.edgeFilter,
                    d_geom.options);
            return d_geom;
        }

        /**
         * An edge with two or more faces is internal and one with none is not; for a single face,
         * that face decides.
         */
        private static boolean isInternal(final Edge edge) {
            if (edge.faces.size() > 1) {
                return true;
            }
            if (edge.faces.isEmpty()) {
                return false;
            }

            // else just the one face, check type of edge it is
            return edge.faces.get(0).isInternalEdge(edge);
        }
    }

    //..........................................................................

    public static class EgressModelFace extends AFace {
        private static final long serialVersionUID = 1L;

        public final Model model;
        public final Predicate<Face> faceFilter;
        public final Predicate<Edge> edgeFilter;
        public final int options;

        public EgressModelFace(final Model model, final Predicate<Face> faceFilter, final Predicate<Edge> edgeFilter,
                final int options) {
            this.model = model;
            this.faceFilter = faceFilter;
            this.edgeFilter = edgeFilter;
            this.options = options;
        }

        public Point3d project(final Point3d p) {
            return null;
        }

        @Override
        public EgressModelFace flipOrient() {
            return this;
        }

        /**
         * Gives the same edges as the edge part of EgressModelGeom.explode, flattened into curves.
         */
        public void getBoundary(final List<ICurve> dst) {
            EgressModelGeom.getEdges(model, edgeFilter, dst);
        }

        @Override
        public IFace optimize(final IPointOptimizer opt) {
            final Model opted = EgressModelGeom.optimize(opt, model);
            return new EgressModelFace(opted, faceFilter, edgeFilter, options);
        }

        public IDOF getDOF() {
            return IDOF.FREE;
        }

        public IDOF getRetainingDOF() {
            return IDOF.FREE;
        }

        @Override
        public IFace transform(final TransformInfo xform, final int newOptions) {
            // For an identity transform, newOptions is ignored, just as in
            // EgressModelGeom.transform.
            if (xform.isIdentity()) {
                return this;
            }
            final Model m = GeomUtil.transform(model, xform.xform, xform.getMatrix());
            return new EgressModelFace(m, faceFilter, edgeFilter, newOptions);
        }

        @Override
        public AABox getBoundingBox(final AABox dst) {
            dst.add(model.getBoundingBox());
            return dst;
        }

        protected Collection<Face> getFaces() {
            return theUtil.filter(model.getFaces(), faceFilter);
        }

        protected Collection<Face> findFaces(final ITest<AABox> test) {
            return theUtil.filter(model.findFaces(test), faceFilter);
        }

        protected Collection<Edge> getEdges() {
            return theUtil.filter(model.getEdges(), edgeFilter);
        }

        protected Collection<Edge> findEdges(final ITest<AABox> test) {
            return theUtil.filter(model.findEdge(test), edgeFilter);
        }

        /**
         * The tolerance argument is not used: each face is triangulated with 0.0. The faces share
         * a LinkedHashMap keyed by value, so equal coordinates from adjacent faces merge into one
         * vertex, and key order matches the assigned indices.
         */
        @Override
        public Mesh triangulate(final double tolerance) {
            final Map<Point3d, Integer> dst = new LinkedHashMap<>();
            final ArrayList<Integer> indices = new ArrayList<>();

            for (final Face face : getFaces()) {
                face.triangulate(0.0, dst, indices);
            }

            return new Mesh(dst.keySet().toArray(new Point3d[dst.size()]), theUtil.toIntArray(indices),
                    (byte) 2);
        }

        /**
         * Runs three independent passes, for faces, edges and vertices, each only if the filter
         * accepts that geometry type.
         */
        @Override
        public void pickBox(final Object srcObj, final IIsectFilter f, final ConvexHull hull,
                final IBoxCollector dst) throws CancelledException {
            if (f.acceptGeomType(srcObj, GeomType.FACE)) {
                for (final Face face : findFaces(hull)) {
                    face.toGeomFace().pickBox(srcObj, f, hull, dst);
                }
            }

            if (f.acceptGeomType(srcObj, GeomType.FACE_EDGE)) {
                for (final Edge edge : model.findEdge(hull)) {
                    // An edge is picked when edgeFilter accepts it or, with OPT_SNAP_TO_CREASES
                    // set, when it is a crease. It is tested as the straight segment between its
                    // endpoints.
                    final boolean accept = edgeFilter.test(edge) || (EgressModelGeom.test(options, OPT_SNAP_TO_CREASES) && isCrease(edge));
                    if (accept) {
                        final LineSeg seg = new LineSeg(edge.v1.loc, edge.v2.loc);
                        seg.pickBox(srcObj, f, hull, dst);
                    }
                }
            }

            if (f.acceptGeomType(srcObj, GeomType.FACE_VERTEX)) {
                // addNonFace is called once for each accepted edge at a vertex inside the hull, so
                // a vertex with three accepted edges reports three times.
                for (final Vertex vert : model.findVerts(hull)) {
                    for (final Edge edge : vert.edges) {
                        if (edgeFilter.test(edge) && hull.contains(vert.loc)) {
                            dst.addNonFace(srcObj);
                        }
                    }
                }
            }
        }

        @Override
        public void pickPoints(final IIsectCollector dst, final IIsectFilter filter, final Object srcObj,
                final Point3d ray0, final Point3d ray1, final Vector3d rayDirNormal,
                final ITest<AABox> frustumNodeTest) {
            // faces
            if (filter.acceptGeomType(srcObj, GeomType.FACE)) {
                // The ray segment is parameterised so that the first hit parameter from
                // model.isect can be compared across faces and turned back into a point with
                // seg.get.
                final LineSeg3D seg = new LineSeg3D(ray0, ray1);
                double dmin = Double.MAX_VALUE;
                Plane3d iplane = null;
                final int geomidx = 0;
                // Keeps the nearest hit over all faces in the frustum; only that hit and its face
                // normal are reported, always with geometry index 0.
                for (final Face face : findFaces(frustumNodeTest)) {
                    final Pair<Double, Point3d>[] isect = model.isect(seg, face, NmtUtil.acceptPointsOnFace(), 1e-6);
                    if (isect.length > 0) {
                        if (isect[0].v1 < dmin) {
                            dmin = isect[0].v1;
                            iplane = face.plane;
                        }
                    }
                }

                if (dmin != Double.MAX_VALUE) {
                    // The normal is captured once so the lambda passed to addFace returns a fixed
                    // value.
                    final Vector3d n = iplane.getNormal();
                    dst.addFace(srcObj, seg.get(dmin), geomidx, () -> EgressModelFace.this, () -> n);
                }
            }

            // non face
            if (filter.acceptGeomType(srcObj, GeomType.FACE_EDGE)) {
                // Scratch point reused for every edge, which is why a copy is passed to
                // addNonFace.
                final Point3d isect = new Point3d();
                for (final Edge edge : model.findEdge(frustumNodeTest)) {
                    final boolean accept = edgeFilter.test(edge) || (EgressModelGeom.test(options, OPT_SNAP_TO_CREASES) && isCrease(edge));
                    if (accept) {
                        if (Inter3D.lineLineSegProximity(null, isect, ray0, rayDirNormal, edge.v1.loc, edge.v2.loc,
                                Util3D.vector(edge.v1.loc, edge.v2.loc))) {
                            dst.addNonFace(srcObj, new Point3d(isect), GeomType.FACE_EDGE);
                        }
                    }
                }
            }

            // vertex
            if (filter.acceptGeomType(srcObj, GeomType.FACE_VERTEX)) {
                // Each vertex is reported at most once, as soon as one incident edge passes
                // edgeFilter; crease snapping does not apply to vertices.
                for (final Vertex vert : model.findVerts(frustumNodeTest)) {
                    for (final Edge edge : vert.edges) {
                        if (edgeFilter.test(edge)) {
                            dst.addNonFace(srcObj, vert.loc, GeomType.FACE_VERTEX);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * True when any face plane differs from the first face's plane, with the opposite
         * orientation counting as the same plane; edges with zero or one face are never creases.
         */
        private static boolean isCrease(final Edge edge) {
            if (edge.faces.size() == 0) {
                return false;
            }

            final Plane3d p = edge.faces.get(0).plane;
            for (int i = 1; i < edge.faces.size(); ++i) {
                final Plane3d p2 = edge.faces.get(i).plane;
                if (p.epsilonEquals(p2, 1e-6) || p.epsilonEquals(p2.negate(), 1e-6)) {
                    continue;
                }
                return true;
            }

            return false;
        }

	/**
	 * The eps argument is not used. A point counts only if the face found for it passes
	 * faceFilter: INSIDE maps to INSIDE, ON_EDGE to ON_BOUNDARY, and any other result or no face
	 * gives OUTSIDE.
	 */
	public PointClassify classify(Point3d loc, double eps) {
	    Model.FaceClassify r;

	    final Pair<Face,Model.FaceClassify> found = model.findFace(loc, NmtUtil.acceptPointsOnFace());
	    if (found != null && faceFilter.test(found.v1)) {
		r = found.v2;
	    } else {
		r = null;
	    }

	    if (r != null) {
		switch (r) {
		case INSIDE:
		    return PointClassify.INSIDE;
		case ON_EDGE:
		    return PointClassify.ON_BOUNDARY;
		default:
		    break;
		}
	    }

	    return PointClassify.OUTSIDE;
	}

    }
}
