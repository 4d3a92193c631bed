package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.MerlinPrefs;
import merlin.data.INameGenerator;
import merlin.geom.GeomUtil;
import merlin.util.BitOptions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AreaUtil;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * A collection of utility methods for Rooms.
 */
public class RoomUtil {

	/** Option bit for the cleanup() method. */
	public static final int CLEANUP_EXTERNAL_EXTRA = 0x01;

	/** Option bit for the cleanup() method. */
	public static final int CLEANUP_INTERNAL_EXTRA = 0x02;

	/** Option bit for the cleanup() method. */
	public static final int CLEANUP_ADJ_FACES = 0x04;

	/** Option bit for the cleanup() method. */
	public static final int CLEANUP_ADJ_EDGES = 0x08;

	/** Option bit for the cleanup() method. */
	public static final int CLEANUP_FACE_ORIENTS = 0x10;

	/** Option bit for the cleanup() method. */
	public static final int CLEANUP_ALL = 0x1f;

	/** For the cleanup() method. Indicates whether the cleanup is forced even if the user preference specifies otherwise. */
	public static final boolean FORCE_CLEANUP_DEFAULT = false;

	/** The plane that equals the z=0 plane. */
	private static final Plane3d Z0_PLANE = new Plane3d(0.0, 0.0, 1.0, 0.0);

	/**
	 * Cleans up the internal structure of a room, using the default for forcing the cleanup.
	 * <p>
	 * The cleanup works on a copy of the model. The copy is returned only if something changed and every
	 * edge used by a face is still part of the model; otherwise the given model itself is returned.
	 *
	 * @param model  the model to clean up.
	 * @param cleanupOptions  options for the clean up (e.g. CLEANUP_ALL.)
	 * @param preserve  edges for which this returns true are never merged.
	 * @return the most appropriate model to use.
	 */
	public static Model cleanup(Model model, int cleanupOptions, Predicate<Edge> preserve) {
		return cleanup(model, cleanupOptions, preserve, FORCE_CLEANUP_DEFAULT);
	}

	/**
	 * Cleans up the internal structure of a room.
	 * <p>
	 * The cleanup works on a copy of the model. The copy is returned only if something changed and every
	 * edge used by a face is still part of the model; otherwise the given model itself is returned.
	 *
	 * @param model  the model to clean up.
	 * @param cleanupOptions  options for the clean up (e.g. CLEANUP_ALL.)
	 * @param preserve  edges for which this returns true are never merged.
	 * @param force  true to clean up even if the mesh optimization preference is off.
	 * @return the most appropriate model to use.
	 */
	public static Model cleanup(Model model, int cleanupOptions, Predicate<Edge> preserve, boolean force) {

		// nothing to do without options
		if (cleanupOptions == 0) {
			// Zero options return the same model even when force is true.
			return model;
		}

		// see if we should clean it up right now (based on the preference)
		boolean cleanNow = force || MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION);
		if (!cleanNow) {
			return model;
		}

		// clean it up
		try {
			// All steps work on the clone, so a failed step or a rejected result leaves the
			// caller's model untouched.
			Model cleaned = (Model)model.clone();
			BitOptions fCleanupOptions = new BitOptions(cleanupOptions);
			boolean changed = false;
			// Steps run in this fixed order whatever the order of the bits, and each step sees the
			// result of the earlier ones.
			if (fCleanupOptions.get(CLEANUP_EXTERNAL_EXTRA)) {
				changed |= removeExternalExtraneous(cleaned);
			}
			if (fCleanupOptions.get(CLEANUP_ADJ_FACES)) {
				changed |= mergeFaces(cleaned);
			}
			if (fCleanupOptions.get(CLEANUP_INTERNAL_EXTRA)) {
				changed |= removeInternalExtraneous(cleaned);
			}
			if (fCleanupOptions.get(CLEANUP_ADJ_EDGES)) {
				changed |= mergeEdges(cleaned, preserve);
			}
			if (fCleanupOptions.get(CLEANUP_FACE_ORIENTS)) {
				changed |= ensureProperFaceOrient(cleaned);
			}
			if (!changed) {
				return model;
			}

			// make sure all edges of all faces exist in the edges collection, otherwise reject it
			for (Face f : cleaned.getFaces()) {
				for (FaceLoop loop : f.edgeLoops) {
					for (EdgeUse use : loop.edges) {
						if (!cleaned.getEdges().contains(use.edge)) {
							return model;
						}
					}
				}
			}
			return cleaned;
		} catch (Exception e) {
			// Any exception in a step is reported and the unchanged original is returned.
			e.printStackTrace();
			return model;
		}
	}

	/**
	 * Deletes vertices and edges that aren't used by any faces.
	 */
	private static boolean removeExternalExtraneous(Model model) {
		boolean changed = false;

		// edges first, in case it resolves some vertices
		List<Edge> removeEdges = new ArrayList<>();
		for (Edge edge : model.getEdges()) {
			if (edge.faces.isEmpty()) {
				removeEdges.add(edge);
			}
		}
		changed |= !removeEdges.isEmpty();
		for (Edge edge : removeEdges) {
			model.deleteEdge(edge, true);
		}

		// now the vertices
		List<Vertex> removeVerts = new ArrayList<>();
		for (Vertex vert : model.getVerts()) {
			if (vert.face == null && vert.edges.isEmpty()) {
				removeVerts.add(vert);
			}
		}
		changed |= !removeVerts.isEmpty();
		for (Vertex vert : removeVerts) {
			model.deleteVertex(vert);
		}
		return changed;
	}

	/**
	 * Merges two planar, coincident faces that share an edge and have the same group flags.
	 */
	private static boolean mergeFaces(Model model) {
		boolean changed = false;

		// Candidates are collected before any change, so the model's edge collection is not
		// modified while it is iterated.
		List<Edge> edges = new ArrayList<>();
		for (Edge edge : model.getEdges()) {
			if (edge.partOfGroup(1)) {
				continue;
			}
			// Only edges shared by exactly two faces qualify; an edge used by three or more faces
			// is never merged.
			if (edge.faces.size() == 2) {
				Face face1 = edge.faces.get(0);
				Face face2 = edge.faces.get(1);
				if (!NmtUtil.equal(face1.groups, face2.groups)) {
					continue;
				}
				// Planes facing opposite ways count as coincident as well.
				if (face1.plane.epsilonEquals(face2.plane, 1e-06) ||
						face1.plane.epsilonEquals(face2.plane.negate(), 1e-06)) {
					edges.add(edge);
				}
			}
		}
		changed |= !edges.isEmpty();
		for (Edge edge : edges) {
			model.removeEdgeFromFaces(edge);
		}
		return changed;
	}

	/**
	 * Removes non-boundary edges used by only one face, and face vertices without edges.
	 */
	private static boolean removeInternalExtraneous(Model model) {
		boolean changed = false;

		// remove edges first, in case it resolves some verts
		List<Edge> edges = new ArrayList<>();
		for (Edge edge : model.getEdges()) {
			if (edge.partOfGroup(1)) {
				continue;
			}
			// An edge used by a single face and not in group 1 lies inside that face.
			if (edge.faces.size() == 1) {
				edges.add(edge);
			}
		}
		changed |= !edges.isEmpty();
		for (Edge edge : edges) {
			model.removeEdgeFromFace(edge);
		}

		// remove verts
		List<Vertex> vertices = new ArrayList<>();
		for (Vertex vertex : model.getVerts()) {
			if (vertex.edges.isEmpty() && vertex.face != null) {
				vertices.add(vertex);
			}
		}
		changed |= !vertices.isEmpty();
		for (Vertex vertex : vertices) {
			model.removeVertexFromFace(vertex);
		}
		return changed;
	}

	/**
	 * Merges adjacent edges that are colinear.
	 */
	private static boolean mergeEdges(Model model, Predicate<Edge> preserve) {
		boolean changed = false;

		List<Vertex> vertices = new ArrayList<>();
		for (Vertex vertex : model.getVerts()) {
			// Only vertices joining exactly two edges are candidates; vertices where three or more
			// edges meet are kept.
			if (vertex.edges.size() == 2) {
				Edge edge1 = vertex.edges.get(0);
				Edge edge2 = vertex.edges.get(1);

				// tangents pointing in opposite directions away from the vertex?
				Vector3d t1 = edge1.curve.getTangent(0);
				t1.normalize();
				Vector3d t2 = edge2.curve.getTangent(0);
				t2.normalize();
				// Tangents are taken at parameter 0; an edge that ends at the vertex has its
				// tangent negated so both vectors point away from the vertex.
				if (vertex == edge1.v2) {
					t1.negate();
				}
				if (vertex == edge2.v2) {
					t2.negate();
				}
				// A dot product of -1 within 1e-6 means the edges continue in a straight line
				// through the vertex. Example: (1,0,0) and (-1,0,0) give -1 and merge; a
				// right-angle corner gives 0 and is kept.
				if (!theUtil.eq(t1.dot(t2), -1.0, 1e-06)) {
					continue;
				}

				// edges' boundary state must match
				if (isBoundary(edge1) != isBoundary(edge2)) {
					continue;
				}

				// skip edges that must be preserved
				if (preserve.test(edge1) || preserve.test(edge2)) {
					continue;
				}

				vertices.add(vertex);
			}
		}
		changed |= !vertices.isEmpty();
		for (Vertex vertex : vertices) {
			model.removeVertexFromEdges(vertex);
		}
		return changed;
	}

	/**
	 * Ensures that faces are properly oriented.
	 *
	 * @return true if changes were made.
	 */
	public static boolean ensureProperFaceOrient(Model model) {
		boolean changed = false;

		// ensure no faces point downwards
		Collection<Face> downward = findFlatFacesThatPointDown(model);
		// Downward faces are flipped before the anchor search, so every anchor near the vertical
		// axis then points up and can be treated as good by findInconsistentFaces.
		for (Face f : downward) {
			f.flipOrient();
			changed = true;
		}

		// now ensure all mesh is properly oriented
		Collection<Face> inconsistent = new LinkedHashSet<>();
		findInconsistentFaces(model, inconsistent, null);
		for (Face f : inconsistent) {
			f.flipOrient();
			changed = true;
		}
		return changed;
	}

	/**
	 * Finds flat faces that point downward.
	 */
	private static Collection<Face> findFlatFacesThatPointDown(Model model) {
		// The shared empty set is returned when no face points down; a collection is allocated,
		// and the message printed, only on the first match.
		Collection<Face> faces = Collections.emptySet();
		Vector3d angleOfInterest = new Vector3d(0, 0, -1);
		for (Face f : model.getFaces()) {
			// The angle is in radians; faces within this fixed angle of straight down count as
			// pointing down. The same threshold selects anchors in findInconsistentFaces.
			if (f.plane.getNormal().angle(angleOfInterest) <= 0.7766715171374766) {
				if (faces.isEmpty()) {
					faces = new ArrayDeque<>();
					System.err.println("Downward facing face detected.");
				}
				faces.add(f);
			}
		}
		return faces;
	}

	/**
	 * Finds faces that aren't oriented consistently with the rest of the mesh, starting from the
	 * faces that point roughly up or down.
	 *
	 * @param model  the model to analyze.
	 * @param inconsistent collection to populate with inconsistent faces, or null.
	 * @param consistent collection to populate with faces not reached from any anchor face, or null.
	 */
	private static void findInconsistentFaces(Model model, Collection<Face> inconsistent, Collection<Face> consistent) {

		// set of faces that still need to be processed
		Collection<Face> fFaces = new LinkedHashSet<>(model.getFaces());

		// set of faces that can be used as an anchor for orientation purposes
		Deque<Face> anchorFaces = new ArrayDeque<>();

		// set of faces that were oriented inconsistently with their neighbors
		Collection<Face> inconsistentFaces = new LinkedHashSet<>();

		// find all flat faces that point up or down -- start with those to establish
		// a consistent orientation
		Vector3d vup = new Vector3d(0, 0, 1);
		Vector3d vdown = new Vector3d(0, 0, -1);
		// Uses the same angle threshold as findFlatFacesThatPointDown, in both directions.
		for (Face f : fFaces) {
			if (f.plane.getNormal().angle(vup) <= 0.7766715171374766 ||
					f.plane.getNormal().angle(vdown) <= 0.7766715171374766) {
				anchorFaces.add(f);
			}
		}
		fFaces.removeAll(anchorFaces);

		// orient the rest of the faces by comparing with the anchor faces
		Collection<Face> processedFaces = new LinkedHashSet<>(anchorFaces);
		Deque<ConnectedFace> stack = new ArrayDeque<>();
		for (Face face : anchorFaces) {
			processedFaces.add(face);
			// Anchors are assumed correctly oriented; every other reached face is judged relative
			// to them.
			for (ConnectedFace neighbor : getNeighborFaces(face, true)) {
				if (!processedFaces.contains(neighbor.face)) {
					stack.add(neighbor);
				}
			}
		}
		ADD:
		while (!stack.isEmpty()) {
			// Taking from the front while adding at the back makes this a breadth-first walk. A
			// face may be queued several times, and only its first visit decides its state.
			ConnectedFace connectedFace = stack.removeFirst();
			if (processedFaces.contains(connectedFace.face)) {
				continue ADD;
			}

			// compare the orientation of the shared edge in both faces to see if it is oriented how we'd expect
			EdgeUse fEdgeUse = connectedFace.fromEdgeUse;
			// The neighbor came from this edge's face list, so it is expected to use the edge;
			// otherwise getEdgeUse throws and the exception reaches the caller.
			EdgeUse eEdgeUse = getEdgeUse(connectedFace.face, fEdgeUse.edge);
			boolean good;
			// Consistently oriented neighbors traverse their shared edge in opposite directions,
			// so differing orients keep the source face's state and equal orients invert it.
			// Example: the source is good and both uses have the same orient, so this face is
			// marked inconsistent.
			if (fEdgeUse.orient != eEdgeUse.orient) {
				good = connectedFace.fromFaceIsGood;
			} else {
				good = !connectedFace.fromFaceIsGood;
			}
			fFaces.remove(connectedFace.face);
			if (!good) {
				inconsistentFaces.add(connectedFace.face);
			}
			processedFaces.add(connectedFace.face);
			for (ConnectedFace neighbor : getNeighborFaces(connectedFace.face, good)) {
				if (!processedFaces.contains(neighbor.face)) {
					stack.add(neighbor);
				}
			}
		}

		// all remaining faces in fFaces weren't reached from any of the anchor faces
		if (inconsistent != null) {
			inconsistent.addAll(inconsistentFaces);
		}
		if (consistent != null) {
			consistent.addAll(fFaces);
		}
	}

	/**
	 * Gets the list of neighbors for the specified face.
	 */
	private static Collection<ConnectedFace> getNeighborFaces(Face face, boolean good) {
		Collection<ConnectedFace> connectedFaces = new LinkedHashSet<>();
		for (FaceLoop loop : face.edgeLoops) {
			for (EdgeUse use : loop.edges) {
				for (Face adjacentFace : use.edge.faces) {
					if (adjacentFace.equals(face)) {
						continue;
					}
					// Each shared edge yields its own entry, so a face adjacent through two edges
					// appears twice; the caller skips repeats once the face is processed.
					connectedFaces.add(new ConnectedFace(good, use, adjacentFace));
				}
			}
		}
		return connectedFaces;
	}

	/**
	 * Returns the edge use for a face and edge.
	 */
	private static EdgeUse getEdgeUse(Face face, Edge edge) {
		for (FaceLoop loop : face.edgeLoops) {
			for (EdgeUse use : loop.edges) {
				if (use.edge.equals(edge)) {
					return use;
				}
			}
		}
		throw new IllegalArgumentException("Face isn't using that edge.");
	}

	/**
	 * Returns the curves of the boundary edges of the room's model that pass the given test.
	 *
	 * @param room the room whose model is searched.
	 * @param test the test used to find edges.
	 */
	public static List<? extends ICurve> findBoundaries(IEgressOccupiable room, ITest<AABox> test) {
		Model model = room.getModel();
		List<ICurve> curves = new ArrayList<>();
		List<Edge> layerEdges = model.findEdge(test);
		for (Edge e : layerEdges) {
			// Only group 1 edges among those found by the test are returned; all others are
			// dropped.
			if (e.partOfGroup(1)) {
				curves.add(GeomUtil.toGeomCurve(e.curve));
			}
		}
		return curves;
	}

	/**
	 * Breaks up the mesh into separate models, each made of the faces that are connected
	 * across non-boundary edges.
	 */
	public static List<Model> separate(Model model) {
		List<Model> models = new ArrayList<>();

		// separate
		LinkedIdentityHashSet visited = new LinkedIdentityHashSet();
		for (Face face : model.getFaces()) {
			Set<Face> touchingFaces = findTouchingFaces(model, face, visited);
			if (touchingFaces.isEmpty()) {
				continue;
			}
			// When the first group holds every face, the input model itself is returned in a
			// fixed-size list, not a copy.
			if (touchingFaces.size() == model.getFaces().size()) {
				assert models.isEmpty();
				return Arrays.asList(model);
			}
			Model separated = model.clone(Predicates.alwaysFalse(), Predicates.alwaysFalse(),
						Filters.accept(touchingFaces));
			models.add(separated);
		}

		return models;
	}

	/**
	 * Finds all faces that are touching the given face.
	 *
	 * @param model the model into which the face lives.
	 * @param from  the face of interest.
	 * @param visited  faces that have already been visited by this method.
	 * @return set of faces that are touching; empty set if the face has been visited.
	 */
	private static Set<Face> findTouchingFaces(Model model, Face from, Set<Face> visited) {
		if (!visited.add(from)) {
			return Collections.emptySet();
		}

		Stack<Face> stack = new Stack<>();
		stack.push(from);
		Set<Face> touchingFaces = new LinkedIdentityHashSet();
		while (!stack.isEmpty()) {
			Face current = stack.pop();
			touchingFaces.add(current);
			for (FaceLoop loop : current.edgeLoops) {
				for (EdgeUse use : loop.edges) {
					// Edges in group 1 are boundaries and do not connect faces, so faces joined
					// only across them end up in different models.
					if (use.edge.partOfGroup(1)) {
						continue;
					}
					for (Face neighbor : use.edge.faces) {
						if (neighbor == current) {
							continue;
						}
						// Faces are marked visited when pushed, so each is pushed at most once.
						if (visited.add(neighbor)) {
							stack.push(neighbor);
						}
					}
				}
			}
		}

		return touchingFaces;
	}

	/**
	 * Assigns visual properties to the rooms from the list that were separated, so
	 * that the user might easily distinguish one room from another. Everything but
	 * the first room gets a random color and the next name from the name generator.
	 *
	 * @param rooms  rooms to adjust.
	 * @param nameGenerator  name generator to use.
	 */
	public static void assignSeparatedProps(List<EgressRoom> rooms, INameGenerator nameGenerator) {
		// The first room keeps its name and color; the generator advances once per renamed room.
		// Lists of size 0 or 1 are left unchanged.
		for (int i = 1; i < rooms.size(); i++) {
			EgressRoom room = rooms.get(i);
			room.setColor(theUtil.newRandomColor());
			room.setName(nameGenerator.getCurrentName());
			nameGenerator.nextName();
		}
	}

	/**
	 * Returns true if the edge is a boundary.
	 */
	private static boolean isBoundary(Edge edge) {
		return edge.partOfGroup(1);
	}

	/**
	 * Returns true if the mesh overlaps itself from different elevations.
	 */
	public static boolean overlapsSelf(Model model) {

		// shortcut: we never *can* overlap if we have 1 face
		if (model.getFaces().size() <= 1) {
			return false;
		}

		// search for area of overlap between the faces

		// pad the model a little -- we'll use this as the seed to look for overlapping faces
		AABox scaled = model.getBoundingBox().scale(1.2);
		double zmin = scaled.getMinZ();
		double zmax = scaled.getMaxZ();

		// check all faces
		Set<Face> visited = new LinkedIdentityHashSet();
		Map<Face, Area> areas = new IdentityHashMap<>();
		double area = 0.0;
		AABox box = new AABox();
		for (Face f : model.getFaces()) {

			// bypass visited faces and vertical surfaces
			if (!visited.add(f) || isVertical(f)) {
				continue;
			}

			// get faces that overlap this one (including this one) in the XY plane
			AABox bounds = f.getBounds();
			// The search box keeps the face's XY extent but spans the padded model height, so it
			// finds faces at any elevation above or below this one.
			box.set(bounds.getMinX(), bounds.getMinY(), zmin, bounds.getMaxX(), bounds.getMaxY(), zmax);
			List<Face> touchingFaces = model.findFaces(box);
			assert touchingFaces.contains(f);
			if (touchingFaces.size() <= 1) {
				continue;
			}

			// an overlapping face exists, so compare all other faces to see if there exists
			// two visible faces that overlap in the XY plane
			FACE:
			for (Face tf : touchingFaces) {

				// skip the same face, vertical faces, and faces already visited
				if (f == tf || isVertical(tf) || visited.contains(tf)) {
					continue;
				}

				// get area
				Area area1 = getArea(f, areas);
				if (area1 == null) {
					// Without a 2D area this face cannot be compared to anything, so its remaining
					// candidates are skipped.
					break FACE;
				}
				Area area2 = getArea(tf, areas);
				if (area2 == null) {
					continue;
				}
				double overlap = getOverlap(area1, area2);
				area += overlap;
				// Overlap is summed over all compared pairs, not per pair, so two pairs of 0.3
				// each give 0.6 and report an overlap. Faces that only share an edge add no area.
				if (theUtil.gt(area, 0.5, 1e-09)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gets a flattened area version of the given 3d face.
	 *
	 * @param face  3D face to get as 2D area.
	 * @param cache  where to store and get cached copies.
	 * @return the area or null if the face can't be represented in 2D.
	 */
	private static Area getArea(Face face, Map<Face, Area> cache) {
		Area area = cache.get(face);
		// Null results are cached too. containsKey tells a cached null apart from a face not yet
		// converted, so a face that cannot be flattened is not converted again.
		if (area == null && !cache.containsKey(face)) {
			area = GeomUtil.toArea(face, Z0_PLANE);
			cache.put(face, area);
		}
		return area;
	}

	/**
	 * Gets the overlap in XY plane between two 2D faces (e.g. areas).
	 *
	 * @return the size of the overlapping area.
	 */
	private static double getOverlap(Area area1, Area area2) {
		// Area.intersect modifies its receiver, and area1 is the cached area of the face, so it is
		// cloned first.
		Area overlap = (Area)area1.clone();
		overlap.intersect(area2);
		return AreaUtil.area(overlap, null, 0.0, 1e-09);
	}

	/**
	 * Returns true if the face is vertical.
	 */
	private static boolean isVertical(Face f) {
		// A plane whose z component is zero within 1e-9 has a horizontal normal; such a face has
		// no area when flattened to the XY plane.
		return theUtil.eq0(f.plane.z, 1e-09);
	}

	/**
	 * Class that collects information about a face that is attached to another face.
	 */
	private static final class ConnectedFace {

		/** Orientation of the other face. */
		public final boolean fromFaceIsGood;

		/** Edge use of the shared edge on the source face. */
		public final EdgeUse fromEdgeUse;

		/** The connected face. */
		public final Face face;

		/**
		 * Main and only constructor.
		 *
		 * @param fromFaceIsGood Orientation of the other face.
		 * @param fromEdgeUse Edge use of the shared edge on the source face.
		 * @param face the connected face.
		 */
		public ConnectedFace(boolean fromFaceIsGood, EdgeUse fromEdgeUse, Face face) {
			this.fromFaceIsGood = fromFaceIsGood;
			this.fromEdgeUse = fromEdgeUse;
			this.face = face;
		}
	}
}
