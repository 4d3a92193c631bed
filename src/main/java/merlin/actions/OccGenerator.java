package merlin.actions;

import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.IUrnSampler;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class OccGenerator
{
	// Seed used for randomly generating the next behavior.
	public static final long BEHAVIOR_SEED = -37831743867739398L;
	// Seed used for randomly generating the next type (profile).
	public static final long PROFILE_SEED = -6149906044434231366L;


	// Tells us if we allow any overlap whatsover. Allows higher density
	// population.
	public static final int OPT_OVERLAP          = 0x0001;

	// If set, runs population from agents defined in the 'distrib data'.
	public static final int OPT_FROM_EXISTING    = 0x0002;

	// The default search timeout.
	public static final UnitDouble DEF_SEARCH_TIMEOUT = new UnitDouble(0.125, SI.SECOND);

	// The maximum number of randomized search attempts to make before we give
	// up the search.
	public static final int DEF_MAX_NUM_TRIES = 200;


	// Model data, used for location lookup, overlap detection and naming.
	private final MerlinData d_data;

	// The random number generator to be used.
	private final Random d_rgen;

	// The set of Model objects describing the *exact* surfaces that agents
	// can 'walk' on.
	private final Collection<Model> d_pgeoms;

	// The maximum occupant diameter, used for grid spacing and overlap tests.
	private final double d_maxDiam;

	// The number of milliseconds allotted to search.
	private final long d_searchTimeoutMS;

	// The maximum number of randomized search tries we will attempt before
	// giving up the search.
	private final int d_maxNumTries;

	// The urn of occupant profiles to sample from.
	private final IUrn<OccProfile> d_profiles;

	// The urn of behaviors to sample from.
	private final IUrn<Behavior> d_behaviors;

	// Preprocessed triangulation data to be used in the random search
	// algorithm.
	private final List<Tri> d_tris;

	// Total area coverage of the above triangles. We normalize triangle areas
	// with this so our total chance for choosing any triangle adds to 1.
	private final double d_totalArea;

	// Agents placed so far, keyed by their location.
	private Map<OccLocation, EgressAgent> d_agents;


	/**
	 * Sole constructor.
	 * 
	 * @param d_data Lets us acquire Room objects and associated geometry, and
	 *        other data.
	 * @param d_rgen The random number generator to be used.
	 * @param pgeoms The set of Model objects describing the *exact* surfaces that agents
	 *        can 'walk' on.
	 * @param maxDiam The maximum occupant diameter.
	 * @param search The time allotted to search.
	 * @param maxNumTries The maximum number of randomized search tries we will attempt before
	 *        giving up the search.
	 * @param profiles The urn of occupant profiles to sample from.
	 * @param behaviors The urn of behaviors to sample from.
	 */
	public OccGenerator(MerlinData d_data, Random d_rgen, Collection<Model> pgeoms, UnitDouble maxDiam, UnitDouble search,
						int maxNumTries, IUrn<OccProfile> profiles, IUrn<Behavior> behaviors)
	{
		this.d_data = d_data;
		this.d_rgen = d_rgen;
		this.d_pgeoms = pgeoms;
		this.d_maxDiam = maxDiam.getValue(Geometry.LENGTH_UNIT);
		this.d_searchTimeoutMS = (long)search.getValue(SI.MILLI(SI.SECOND));
		this.d_maxNumTries = maxNumTries;
		this.d_behaviors = behaviors;
		this.d_profiles = profiles;

		// Triangulate every face of every model and sum up the total area.
		List<Tri> tris = new ArrayList<Tri>();
		double totalArea = 0.0f;

		for (Model pgeom : pgeoms)
		for (Face pface : pgeom.getFaces())
		{
			TriSet ts = getTris(pface);
			totalArea += ts.area;
			tris.addAll(ts.tris);
		}

		this.d_tris = tris;
		this.d_totalArea = totalArea;

		// Insertion order is kept, so finalizeData names agents in placement order.
		this.d_agents = new LinkedHashMap<OccLocation, EgressAgent>();
	}

	// Returns the total surface coverage of this set of model objects.
	public double getTotalArea()
	{
		return d_totalArea;
	}

	// Returns a list of all Model objects from the given collection of
	// IEgressOccupiable objects.
	public static Collection<Model> getModels(Collection<? extends IEgressOccupiable> collection)
	{
		List<Model> models = new ArrayList<Model>(collection.size());
		for (IEgressOccupiable o : collection) models.add(o.getModel());
		return models;
	}

	// Triangulates a face for our random search and sums the triangle areas.
	private static TriSet getTris(Face pface)
	{
		TriSet ts = new TriSet();
		Tri tri;

		// Gather triangulation information.
		Plane3d plane = pface.plane;
		Triangulation triangulation = pface.triangulate(0.0);

		// Extract points as 2D.
		for (int i = 0; i < triangulation.tris.length; i += 3)
		{
			tri = new Tri(plane, triangulation, i);
			ts.tris.add(tri);
			ts.area += tri.area;
		}

		return ts;
	}

	// Utility function to distribute names to a list of agents.
	private static void distributeNames(Collection<EgressAgent> agents, IOccNameGen nameGen)
	{
		if (agents.isEmpty()) return;

		boolean unique = false;

		for (EgressAgent agent : agents)
			agent.setName(nameGen.nextName(unique));
	}

	// Cleans our map of agent placements.
	public void reset()
	{
		d_agents.clear();
	}

	/**
	 * Places agents without existing agents to distribute.
	 * 
	 * @param num Number of agents to place.
	 * @param method 0 for uniform placement, otherwise random placement.
	 * @param options OPT_ flags.
	 */
	public boolean generate(int num, int method, int options)
	{
		return generate(num, method, options, null);
	}
	
	/**
	 * Places agents on the walkable surfaces.
	 * 
	 * @param num Number of agents to place.
	 * @param method 0 for uniform placement, otherwise random placement.
	 * @param options OPT_ flags.
	 * @param distrib Existing agents to place when OPT_FROM_EXISTING is set.
	 * @return True if the full count of 'num' agents were able to be
	 *         properly placed through the method/options combinations allowed.
	 */
	public boolean generate(int num, int method, int options, Collection<EgressAgent> distrib)
	{
		if (num == 0) return true;

		// Nothing to place agents on.
		if (d_pgeoms.isEmpty() || d_tris.isEmpty()) return false;

		int prevTotal = d_agents.size();

		if (method == 0)
		{
			populateUniformly(num, options, distrib);
		}
		else
		{
			populateRandomly(num, options, distrib);
		}

		int newAgents = d_agents.size() - prevTotal;
		return (newAgents == num);
	}

	// Total agents within the generator.
	public int getNumOccupants()
	{
		return d_agents.size();
	}

	// Distributes names and returns all of our generated agents.
	public Collection<EgressAgent> finalizeData()
	{
		// Placed agents carry the placeholder name until this call.
		distributeNames(d_agents.values(), d_data.occNameGen);

		return d_agents.values();
	}

	/**
	 * Random spawn algorithm. Repeatedly picks a triangle weighted by its
	 * area, picks a random point inside it and tries to place an agent
	 * there. Gives up after d_maxNumTries failures in a row.
	 * 
	 * @param num The number of agents to place.
	 * @param options OPT_ flags.
	 * @param distrib Existing agents to place when OPT_FROM_EXISTING is set.
	 */
	private void populateRandomly(int num, int options, Collection<EgressAgent> distrib)
	{
		if (d_tris.size() == 0) return;

		TriChoice[] listChoices = new TriChoice[d_tris.size()];

		// Running sums of the normalized triangle areas, so a uniform random
		// value in [0, 1) selects a triangle weighted by its area.
		double runningRatio = 0.0;

		for (int i = 0; i < d_tris.size(); ++i)
		{
			Tri tri = d_tris.get(i);
			listChoices[i] = new TriChoice(tri, runningRatio);
			// Example: triangle areas 3, 5 and 2 out of 10 give starts 0.0, 0.3 and 0.8.
			runningRatio += tri.area / d_totalArea;
		}

		AgentOverlapDetector detect = new AgentOverlapDetector(d_data);
		boolean isDistrib = test(options, OPT_FROM_EXISTING);
		Iterator<EgressAgent> agents = null;
		Set<EgressAgent> remainDistrib = new LinkedHashSet<>();

		IUrnSampler<OccProfile> pSampler = null;
		IUrnSampler<Behavior> bSampler = null;

		/*
		 * Instantiate our profile and behavior samplers if we're not
		 * copying existing assignments.
		 */
		if (!isDistrib)
		{
			// Fixed seeds make the profile and behavior sequences the same on every run,
			// independent of d_rgen. The samplers advance only on success, so a failed location
			// does not use up a profile or behavior.
			pSampler = UrnUtil.makeInfinite(d_profiles).getSampler(new Random(PROFILE_SEED));
			bSampler = UrnUtil.makeInfinite(d_behaviors).getSampler(new Random(BEHAVIOR_SEED));
		}
		else
		{
			agents = distrib.iterator();
			remainDistrib.addAll(distrib);
		}

		int triesLeft = d_maxNumTries;

		TriChoice testPos = new TriChoice(null, 0.0);
		Tri tri = null;
		EgressAgent distribAgent = null;

		while (num > 0)
		{
			// Pick a triangle with probability proportional to its area.
			testPos.listPos = +d_rgen.nextDouble();
			int pos = Arrays.binarySearch(listChoices, testPos);

			// Without an exact match, take the entry just before the
			// insertion point.
			if (pos < 0)
			{
				// Arrays.binarySearch returns -(insertion point) - 1 on a miss, so -2 - pos is the
				// index just before the insertion point. Example: starts {0.0, 0.3, 0.8} and a
				// draw of 0.5 give -3, so pos = 1. The first start is always 0.0 and nextDouble
				// never returns less, so pos never drops below 0.
				pos = -2 - pos;
			}

			tri = listChoices[pos].tri;

			// If we're supposed to use the existing occupants' assignments,
			// move to the next one after each success.
			if (agents != null && triesLeft == d_maxNumTries)
			{
				distribAgent = agents.next();
			}

			// Run one agent sample test.
			if (populateRandomly(d_agents, tri, detect,
								 isDistrib ? distribAgent.getProfile() : pSampler.getCurrentSample(),
								 isDistrib ? distribAgent.getBehavior() : bSampler.getCurrentSample(),
								 options, distribAgent, Filters.accept(remainDistrib)))
			{
				// It's a successful assignment, sample the next rnd pair.
				if (!isDistrib)
				{
					pSampler.sampleNext();
					bSampler.sampleNext();
				}
				else
				{
					remainDistrib.remove(distribAgent);
				}
				--num;
				// The try budget resets on each success, so the search stops only after
				// d_maxNumTries failures in a row.
				triesLeft = d_maxNumTries;
			}
			else if (--triesLeft < 1)
			{
				break;
			}
		}
	}

	/*
	 * Picks a uniformly random point inside the given triangle and tries to
	 * place an agent there.
	 * 
	 * Returns true if the placement was successful.
	 */
	private boolean populateRandomly(Map<OccLocation, EgressAgent> agents, Tri tri, AgentOverlapDetector overlapDetect,
									 OccProfile profile, Behavior behavior, int options, EgressAgent agentTo,
									 Predicate<EgressAgent> agentToFilter)
	{
		if (tri.isEmpty()) return false;

		Matrix4d xform = Geometry.getLocalToWorldXform(tri.plane);
		Point3d point = new Point3d();

		double r1 = d_rgen.nextDouble();
		double r2 = d_rgen.nextDouble();

		// The regular 'point inside triangle' generation algorithm, using
		// barycentric weights.
		double dx = 1 - Math.sqrt(r1);
		double dy = Math.sqrt(r1) * (1 - r2);
		double dz = Math.sqrt(r1) * r2;

		// The triangle points are in the plane's local 2D space, so z is 0 before mapping back.
		point.set(dx * tri.p1.x + dy * tri.p2.x + dz * tri.p3.x, dx * tri.p1.y + dy * tri.p2.y + dz * tri.p3.y, 0.0f);

		// Transform it back into the plane.
		xform.transform(point);

		return addOccupant(agents, overlapDetect, profile, behavior, point, options, agentTo, agentToFilter);
	}

	// Floor area per occupant when circles of maxDiam are packed without
	// overlap.
	private static double calcMinOccDensityNoOverlap(double maxDiam)
	{
		double radius = 0.5 * maxDiam;

		// For equilateral triangle packing.
		return radius * radius * Math.sqrt(12.0);
	}

	/*
	 * Returns the no-overlap floor area per occupant for maxDiam.
	 */
	public UnitDouble getMaxDensity()
	{
		double density = calcMinOccDensityNoOverlap(d_maxDiam);
		return new UnitDouble(density, SIUS.unit(2));
	}

	/**
	 * Uses the max density to estimate a conservative maximum value for the
	 * number of occupants we should put into the level.
	 * 
	 * @return The estimated maximum number of occupants.
	 */
	public int getMaxNumOccs()
	{
		// Example: total area 100 with 0.2165 per occupant gives floor(461.9) = 461. The long is
		// clamped before the cast to int.
		long maxNum = (long)Math.floor(1.0 / getMaxDensity().get(SIUS.unit(2)) * d_totalArea);
		maxNum = Math.min(maxNum, Integer.MAX_VALUE);
		return (int)maxNum;
	}

	// Given a current set of options and a value we'd like to test, returns
	// true if option is set.
	private static boolean test(int options, int option)
	{
		return ((options & option) == option);
	}

	/**
	 * Populate uniformly setup function.
	 * 
	 * @param populate N desired uniformly distributed agents.
	 * @param options OPT_ flags.
	 * @param distrib Existing agents to place when OPT_FROM_EXISTING is set.
	 */
	private void populateUniformly(long populate, int options, Collection<EgressAgent> distrib)
	{

		double radius = 0.5 * d_maxDiam;

		List<FacePopulateInfo> popInfoList = new ArrayList<FacePopulateInfo>(d_pgeoms.size());

		double targetDensity;

		for (Model pgeom : d_pgeoms)
		for (Face pface : pgeom.getFaces())
		{
			popInfoList.add(calcFacePopInfo(pgeom, pface, radius));
		}

		// Area per occupant needed to reach the desired population.
		double totalArea = d_totalArea;
		// populate is never 0 here, because generate returns early for num == 0.
		targetDensity = totalArea / populate;

		// The densest spacing we allow.
		double maxDensity = calcMinOccDensityNoOverlap(d_maxDiam);

		// Using an iterative strategy.
		int maxTries;

		if (test(options, OPT_OVERLAP))
		{
			maxDensity = 0.000001;
			maxTries = 20;
		}
		else
		{
			maxTries = 10;
		}

		// A larger value means sparser spacing, so max() keeps the spacing from going denser than
		// the no-overlap limit.
		targetDensity = Math.max(targetDensity, maxDensity);

		// If the target is already the densest spacing, one pass is enough.
		if (theUtil.eq(targetDensity, maxDensity, 0.0)) maxTries = 1;

		Map<OccLocation, EgressAgent> newAgents = new LinkedHashMap<>(d_agents);

		for (int i = 0; i < maxTries; ++i)
		{
			// Start out at the target density, then adjust it right down to
			// the maximum density until the desired number is hit.
			double density = maxTries == 1 ? targetDensity : theUtil.lerp(targetDensity, maxDensity, (double)i
					/ (double)(maxTries - 1));

			// Each pass starts from an empty map, so d_agents is replaced by only the last pass's
			// agents, even when that pass fell short.
			newAgents.clear();
			populateUniformly(newAgents, popInfoList, density, (int)populate, options, distrib);

			if (newAgents.size() == (int)populate) break;
		}

		d_agents = newAgents;
	}


	// Builds the grid-to-world transform for a face, aligned with its longest
	// edge, and the face bounds in grid space.
	private static FacePopulateInfo calcFacePopInfo(Model model, Face face, double radius)
	{
		// Find our longest edge.
		FaceLoop loop = face.outerLoop();
		// Starting at 0 means zero-length edges are never chosen. With no edge longer than 0, or
		// no outer loop, the plane transform is used instead.
		double maxEdgeLen = 0.0f;
		EdgeUse maxEdgeUse = null;

		if (loop != null)
		{
			for (EdgeUse edgeUse : loop.edges)
			{
				double len = edgeUse.edge.curve.length();
				if (len > maxEdgeLen)
				{
					maxEdgeLen = len;
					maxEdgeUse = edgeUse;
				}
			}
		}

		// Our alignment matrix lays the grid rows along the longest edge.
		Matrix4d toFace2d = null;

		if (maxEdgeUse == null)
		{
			toFace2d = Geometry.getLocalToWorldXform(face.plane);
		}
		else
		{
			Vector3d xAxis = maxEdgeUse.getTangent(0.0f); // Unit vector in the direction of the longest edge.
			xAxis.normalize();

			Vector3d zAxis = Util3D.normalize(face.plane.getNormal());

			// Plot out a 'y axis' for our 2D alignment pattern.
			Vector3d yAxis = Util3D.cross(zAxis, xAxis);

			// Grid origin: the middle of the edge, moved back along the edge
			// by radius and inward by radius plus a small epsilon.
			Point3d o = maxEdgeUse.curve().get(0.5);

			final double offsetX = radius;
			final double offsetY = radius;
			// The epsilon moves grid rows just off the edge line.
			final double surfaceBoost = 1e-6;

			o.sub(Util3D.scale(xAxis, offsetX));
			o.add(Util3D.scale(yAxis, offsetY + surfaceBoost));

			Matrix4d translate = new Matrix4d(//
					1, 0, 0, +o.x,//
					0, 1, 0, +o.y,//
					0, 0, 1, +o.z,//
					0, 0, 0, 1);

			Matrix4d align = new Matrix4d(//
					+xAxis.x, +yAxis.x, +zAxis.x, 0,//
					+xAxis.y, +yAxis.y, +zAxis.y, 0,//
					+xAxis.z, +yAxis.z, +zAxis.z, 0,//
					0f, 0f, 0f, 1f);

			// Rotate first, then translate.
			translate.mul(align);

			toFace2d = translate;
		}

		Matrix4d fromFace2d = new Matrix4d();
		// The inverse maps face vertices into grid space for the bounds below.
		fromFace2d.invert(toFace2d);

		AABox faceLocalBounds = new AABox();

		// Project the outer loop vertices into grid space to get the bounds.
		if (loop != null)
		{
			for (EdgeUse edgeUse : loop.edges)
			{
				// Each edge use contributes its start vertex, which covers every vertex of the
				// closed loop.
				Point3d p = edgeUse.v1().loc;
				p = Util3D.xform(fromFace2d, p);
				faceLocalBounds.add(p);
			}
		}

		// Generate bounding rectangle in local coordinate space.
		Rectangle2D.Double compressedBounds = new Rectangle2D.Double(faceLocalBounds.getMinX(),
				faceLocalBounds.getMinY(), faceLocalBounds.getWidth(), faceLocalBounds.getDepth());

		return new FacePopulateInfo(model, face, toFace2d, compressedBounds);
	}

	// Scale from the area per occupant to the hexagonal grid spacing.
	private static final double kd = 2.0f / Math.pow(12.0f, 1.0f / 4.0f);
	// Row height of the equilateral triangle forms in the hex pattern.
	private static final double kh = Math.sqrt(3.0f) / 2.0f;


	/**
	 * Face placement data: the face, its grid-to-face transform and its
	 * bounds in grid space.
	 */
	private static class FacePopulateInfo
	{
		public final Model model;
		public final Face face;

		public final Matrix4d gridToFaceXform;

		// Face bounds in grid space.
		public final Rectangle2D localFaceBounds;

		public FacePopulateInfo(Model model, Face face, Matrix4d gridToFaceXform, Rectangle2D localFaceBounds)
		{
			this.model = model;
			this.face = face;
			this.gridToFaceXform = gridToFaceXform;
			this.localFaceBounds = localFaceBounds;
		}
	}


	/*
	 * Walks a hexagonal grid over each face, tests each grid point on the
	 * face for every profile, and returns a shuffled queue of valid
	 * locations (with their orientation seeds) per profile.
	 */
	private Map<OccProfile, Deque<Pair<OccLocation, Long>>> queuePotentialUniformLocations(List<FacePopulateInfo> floorInfoList,
																							double ks, Set<OccProfile> profiles,
																							int genOptions,
																							Predicate<EgressAgent> agentToFilter)
	{
		double dxUniform = kd * Math.sqrt(ks);
		double dxHex = dxUniform * kh;

		double dx = dxUniform;
		double dy = dxHex; // Step displacement in the y axis.

		Map<OccProfile, List<Pair<OccLocation, Long>>> assignments =
				new LinkedIdentityHashMap<OccProfile, List<Pair<OccLocation, Long>>>();

		// Odd rows are shifted by half a step.
		double xRowShift = 0.5f * dxUniform;

		Point3d p = new Point3d();

		for (FacePopulateInfo floorInfo : floorInfoList)
		{
			Rectangle2D r = floorInfo.localFaceBounds;

			// Grid index range covering the bounds.
			long ix1 = (long)Math.floor(r.getMinX() / dx), ix2;
			long iy1 = (long)Math.floor(r.getMinY() / dy), iy2;
			ix2 = (long)Math.ceil(r.getMaxX() / dx);
			iy2 = (long)Math.ceil(r.getMaxY() / dy);

			// Safety.
			if (ix1 > ix2 || iy1 > iy2) continue;

			Matrix4d m = floorInfo.gridToFaceXform;

			// Iterate over the local grid points.
			for (long yi = iy1; yi <= iy2; ++yi)
			{
				double castX = 0.0f;

				// Shift every other row.
				if (yi % 2l != 0l) castX += xRowShift;

				double castY = dy * yi;

				for (long xi = ix1; xi <= ix2; ++xi)
				{
					p.set(castX + dx * xi, castY, 0.0f);
					m.transform(p);

					if (floorInfo.model.testPointOnFace(floorInfo.face, p).outside)
					{
						continue;
					}

					for (OccProfile profile : profiles)
					{
						// The seed is stored with the location, so the agent later placed there is
						// handed the same seed that was tested.
						long seed = OccProfile.newSeed();
						UnitDouble orient =
								(UnitDouble)profile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), seed);

						OccLocation floorOcc = testLocation(profile, p, orient.getValue(Geometry.ANGLE_UNIT),
								genOptions, agentToFilter);

						if (null == floorOcc) continue;

						List<Pair<OccLocation, Long>> assignmentBucket = assignments.get(profile);
						if (null == assignmentBucket)
						{
							assignmentBucket = new ArrayList<Pair<OccLocation, Long>>();
							assignments.put(profile, assignmentBucket);
						}

						assignmentBucket.add(new Pair<OccLocation, Long>(floorOcc, seed));
					}
				}
			}
		}

		// Shuffle each profile's locations into a queue.
		Map<OccProfile, Deque<Pair<OccLocation, Long>>> queueMap =
				new IdentityHashMap<OccProfile, Deque<Pair<OccLocation, Long>>>();

		Random rgen = new Random();
		for (Map.Entry<OccProfile, List<Pair<OccLocation, Long>>> e : assignments.entrySet())
		{
			// Shuffling keeps a pass that stops at the population from filling faces in grid
			// order. The generator here is unseeded, so the order differs between runs.
			Collections.shuffle(e.getValue(), rgen);

			Deque<Pair<OccLocation, Long>> cached =
					new ArrayDeque<Pair<OccLocation, Long>>(e.getValue());
			queueMap.put(e.getKey(), cached);
		}

		return queueMap;
	}

	/**
	 * Places agents at the queued grid locations for the given spacing until
	 * the locations run out or the desired population is reached.
	 * 
	 * @param newMap Receives the placed agents.
	 * @param floorInfoList Placement data for every face.
	 * @param ks Area per occupant.
	 * @param populate Desired number of agents.
	 * @param options OPT_ flags.
	 * @param distrib Existing agents to place when OPT_FROM_EXISTING is set.
	 */
	private void populateUniformly(Map<OccLocation, EgressAgent> newMap, List<FacePopulateInfo> floorInfoList,
									double ks, int populate, int options, Collection<EgressAgent> distrib)
	{
		Set<OccProfile> profiles_present = new LinkedIdentityHashSet<OccProfile>();
		Map<OccProfile, Deque<EgressAgent>> agentAssignments = new LinkedHashMap<OccProfile, Deque<EgressAgent>>();

		// Adds an agent to the queue of its profile.
		BiConsumer<EgressAgent, OccProfile> addAgent = (a, p) -> {
			Deque<EgressAgent> bucket = agentAssignments.get(p);
			if (null == bucket)
			{
				bucket = new ArrayDeque<EgressAgent>();
			}
			bucket.add(a);
			agentAssignments.put(p, bucket);
		};

		Behavior behavior = null;
		IUrnSampler<OccProfile> pSampler = null;
		IUrnSampler<Behavior> bSampler = null;
		Iterator<OccProfile> iter = null;
		Set<EgressAgent> remainAgents = new LinkedHashSet<>();
		EgressAgent agentTo = null;

		// The present profile we're working with.
		OccProfile agentFrom = null;

		boolean isDistrib = test(options, OPT_FROM_EXISTING);

		if (isDistrib)
		{
			final OccProfile.IsLocalProp<?> IS_LOCAL_ORIENTATION = new OccProfile.IsLocalProp<>(
					OccProfile.PROP_INIT_ORIENT);

			for (EgressAgent agent : distrib)
			{
				OccProfile agentProfile = agent.getProfile();

				// Agents with a local orientation keep their own profile,
				// the others are grouped under the parent profile.
				Boolean isLocal = (Boolean)agent.getProperty(IS_LOCAL_ORIENTATION);

				if (isLocal == true)
				{
					profiles_present.add(agentProfile);
					addAgent.accept(agent, agentProfile);
				}
				else
				{
					OccProfile agentProfileParent = agentProfile.getProfParent();
					profiles_present.add(agentProfileParent);
					addAgent.accept(agent, agentProfileParent);
				}
			}

			// distrib must not be empty here, since next() is called on the profile iterator
			// without a check.
			iter = profiles_present.iterator();
			agentFrom = iter.next();
			agentTo = agentAssignments.get(agentFrom).poll();

			remainAgents.addAll(distrib);
		}
		else
		{
			d_profiles.getUnique(profiles_present);

			pSampler = UrnUtil.makeInfinite(d_profiles).getSampler(new Random(PROFILE_SEED));
			bSampler = UrnUtil.makeInfinite(d_behaviors).getSampler(new Random(BEHAVIOR_SEED));
		}

		// Candidate spawn points per profile.
		Map<OccProfile, Deque<Pair<OccLocation, Long>>> openSpawnPoints_grouped =
				queuePotentialUniformLocations(floorInfoList, ks, profiles_present, options,
						Filters.accept(remainAgents));

		Map<OccLocation, EgressAgent> agents = newMap;

		AgentOverlapDetector overlapDetect = new AgentOverlapDetector(d_data);

		// Moves on to the next profile once the current one has no agents left.
		BiFunction<OccProfile, Iterator<OccProfile>, OccProfile> randomNextProfile = (oldProfile, iterator) -> {
			// The code moves to the next profile, in insertion order, only after the current
			// profile's agents are used up.
			if (agentAssignments.get(oldProfile).isEmpty() && iterator.hasNext())
			{
				return iterator.next();
			}
			else
			{
				return oldProfile;
			}
		};

		while (!openSpawnPoints_grouped.isEmpty() && newMap.size() < populate)
		{
			OccProfile nextProfile = isDistrib ? agentFrom : pSampler.getCurrentSample();
			Deque<Pair<OccLocation, Long>> readyBucket = openSpawnPoints_grouped.get(nextProfile);
			// A profile with no valid location left ends the whole pass, even while other profiles
			// still have points.
			if (null == readyBucket) break;

			// The location is popped before the attempt, so a rejected location is never retried.
			// This guarantees that the loop ends.
			Pair<OccLocation, Long> assignment = readyBucket.pop();
			OccLocation openSpawn = assignment.v1;
			Long orientSeed = assignment.v2;

			// Dropping emptied buckets lets the isEmpty() test in the loop condition end the pass.
			if (readyBucket.isEmpty())
			{
				openSpawnPoints_grouped.remove(nextProfile);
			}

			behavior = isDistrib ? agentTo.getBehavior() : bSampler.getCurrentSample();

			if (addOccupant(agents, overlapDetect, nextProfile, behavior, openSpawn, options, orientSeed, agentTo,
					Filters.accept(remainAgents)))
			{
				if (!isDistrib)
				{
					pSampler.sampleNext();
					bSampler.sampleNext();
				}
				else
				{
					remainAgents.remove(agentTo);
					agentFrom = randomNextProfile.apply(nextProfile, iter);
					agentTo = agentAssignments.get(agentFrom).poll();
				}
			}
		}
	}

	// Looks up a valid occupant location at the given point. Returns null if
	// it has no room, overlaps walls, fails the filter or, when overlap is
	// not allowed, overlaps other agents.
	private OccLocation testLocation(OccProfile profile, Point3d location, double orient, int options,
										Predicate<EgressAgent> agentToFilter)
	{
		boolean testOverlap = !test(options, OPT_OVERLAP);
		int flags = 0;

		Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(profile);
		// Flag 1 is passed when overlapping agents is allowed.
		if (!testOverlap) flags |= MerlinData.FOPT_SUPPRESS_OCCS;

		OccLocation occLoc = d_data.findValidOccLocation(profile.getProperty(OccProfile.PROP_SHAPE), location,
				new UnitDouble(d_maxDiam, Geometry.LENGTH_UNIT), orient, flags, roomFilter, agentToFilter);

		// A null room means the point lies in no room.
		if (null == occLoc.room || occLoc.overlapsWalls || occLoc.failsFilter || (testOverlap ? occLoc.isOverlappingAgents() : false))
		{
			return null;
		}

		return occLoc;
	}

	/**
	 * Tests the location at the given point with a new orientation seed and
	 * adds an occupant there if it is valid.
	 * 
	 * @param overlapDetect Detector holding the agents placed so far.
	 * @param flags OPT_ flags.
	 */
	private boolean addOccupant(Map<OccLocation, EgressAgent> occOutput, AgentOverlapDetector overlapDetect,
								OccProfile profile, Behavior behavior, Point3d location, int flags,
								EgressAgent refAgent, Predicate<EgressAgent> agentToFilter)
	{
		// Each random attempt gets a fresh orientation seed.
		long orientSeed = OccProfile.newSeed();
		OccLocation occupantLoc =
				testLocation(profile, location, ((UnitDouble)profile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), orientSeed)).getValue(Geometry.ANGLE_UNIT),
						flags, agentToFilter);
		if (null == occupantLoc) return false;
		return addOccupant(occOutput, overlapDetect, profile, behavior, occupantLoc, flags, orientSeed, refAgent, agentToFilter);
	}

	// Attempt to place the next occupant and update the overlap detector on
	// success.
	private boolean addOccupant(Map<OccLocation, EgressAgent> occOutput, AgentOverlapDetector overlapDetect,
								OccProfile profile, Behavior behavior, OccLocation lc, int flags, long orientSeed,
								EgressAgent refAgent, Predicate<EgressAgent> agentToFilter)
	{
		// Every profile is tested with the largest diameter, not its own.
		double radius = d_maxDiam * 0.5f;

		boolean testOverlap = !test(flags, OPT_OVERLAP);
		double angle = ((UnitDouble)profile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), orientSeed)).getValue(Geometry.ANGLE_UNIT);

		// Reject overlaps with placed agents (when not allowed) and taken
		// locations.
		if ((testOverlap && !overlapDetect.detectOverlap(profile.getProperty(OccProfile.PROP_SHAPE), lc.point, radius,
				angle, true, agentToFilter).isEmpty()) || occOutput.containsKey(lc)) return false;

		EgressAgent addedOccupant;

		boolean useDistrib = test(flags, OPT_FROM_EXISTING);
		addedOccupant =
				useDistrib ? refAgent : new EgressAgent(new OccProfile(profile), behavior, orientSeed);

		String name = Intl.intl("Occupant");
		// Existing agents keep their names.
		if (!useDistrib) addedOccupant.setName(name);


		if (useDistrib)
		{
			// Existing agents take the tested seed so their orientation matches the location they
			// were checked at.
			addedOccupant.setOrientSeed(orientSeed);
		}

		addedOccupant.setLocation(lc);
		occOutput.put(lc, addedOccupant);

		// The agent is registered only after placement, so later overlap tests in this run see it.
		overlapDetect.add(addedOccupant);

		return true;
	}

	/**
	 * Groups the given occupants into a new component, adds it to the model
	 * with an undo entry and selects it.
	 * 
	 * @param data The model data.
	 * @param occupants The occupants to add.
	 * @param name The name of the new component.
	 */
	public static void distributeAgents(MerlinData data, Collection<EgressAgent> occupants, String name)
	{
		if (occupants.isEmpty()) return;

		EgressAgentComp comp = new EgressAgentComp(name);
		comp.addAll(occupants);
		Undo.insertUndoEntry_delete(data, data.agents, comp);
		data.agents.add(comp);

		data.selection.set(comp);
	}

	// Assigns behaviors sampled from the urn to the given occupants.
	public static void distributeBehavior(MerlinData data, Collection<EgressAgent> populatedOccupants,
										  IUrn<Behavior> behavior, boolean insertUndoEntry)
	{
		if (insertUndoEntry)
			Undo.insertUndoEntry_propRestore(data, populatedOccupants, EgressAgent.BEHAVIOR);

		// The sampler is reseeded on every call, so the same occupant order gets the same
		// behaviors.
		IUrnSampler bSampler = UrnUtil.makeInfinite(behavior).getSampler(new Random(BEHAVIOR_SEED));

		for (EgressAgent agent : populatedOccupants)
		{
			Behavior assignment = (Behavior)bSampler.sampleNext();
			agent.setProperty(EgressAgent.BEHAVIOR, assignment);
		}

	}

	/**
	 * Generates a one-to-one assignment of profiles to occupants, honoring
	 * each profile's room filter. Profiles with a room filter are assigned
	 * first. Tries several shuffles of the occupants.
	 * 
	 * @return A map from agents to their profile, or null if no shuffle
	 *         assigned every agent.
	 */
	public static Map<EgressAgent, OccProfile> calcProfileDistribution(MerlinData data, Collection<EgressAgent> occupants,
																		IUrn<OccProfile> profiles,
																		boolean allowRelaxFilters)
	{
		Urn<OccProfile> fixedAsg = UrnUtil.makeFinite(profiles, occupants.size());
		List<OccProfile> remainingProfiles = new ArrayList<OccProfile>(fixedAsg.getValues());

		// We want to prioritize our special profiles.
		Collections.sort(remainingProfiles, new Comparator<OccProfile>() {
			@Override
			public int compare(OccProfile p1, OccProfile p2)
			{
				// Filters are compared by reference, so only the exact instance returned by
				// Filters.acceptAll counts as unfiltered.
				boolean g1 = EgressAgent.getRoomFilter(p1) != Filters.acceptAll(IEgressOccupiable.class);
				boolean g2 = EgressAgent.getRoomFilter(p2) != Filters.acceptAll(IEgressOccupiable.class);

				if (g1 && !g2) return -1;
				if (!g1 && g2) return +1;

				return 0;
			}
		});

		int maxAttempts = 10;

		// The seeded generator makes the shuffle sequence repeat from call to call.
		Random rgen = new Random(PROFILE_SEED);
		List<EgressAgent> remainingAgents = new ArrayList<EgressAgent>(occupants);

		for (int attempt = 0; attempt < maxAttempts; ++attempt)
		{
			Collections.shuffle(remainingAgents, rgen);

			Map<EgressAgent, OccProfile> bipartiteMap =
					new LinkedIdentityHashMap<EgressAgent, OccProfile>();

			// Pop from the front of the list.
			Deque<EgressAgent> unassigned = new ArrayDeque<EgressAgent>(remainingAgents);

			assignLoop:
			for (int i = 0; i < remainingProfiles.size(); ++i)
			{
				OccProfile profile = remainingProfiles.get(i);
				Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(profile);

				// Find the first agent whose room passes the filter, cycling
				// the others to the back.
				int maxLimit = unassigned.size();
				for (int j = 0; j < maxLimit; ++j)
				{
					EgressAgent agent = unassigned.removeFirst();
					OccLocation location = agent.getLocInfo();
					// Agents with no room accept any profile.
					if (location.room == null || roomFilter.test(location.room))
					{
						bipartiteMap.put(agent, profile);
						continue assignLoop;
					}

					unassigned.addLast(agent);
				}

				// No agent matched the filter.
				if (unassigned.size() == maxLimit)
				{
					// This leaves agents unassigned, so the attempt fails and the next shuffle is
					// tried.
					if (!allowRelaxFilters) break assignLoop;

					// Ignore the filter and take the first agent.
					bipartiteMap.put(unassigned.removeFirst(), profile);
				}
			}

			// Every agent got a profile.
			if (unassigned.isEmpty()) return bipartiteMap;
		}

		// All shuffle retries failed.
		return null;
	}

	// Returns the largest maximum diameter among the urn's unique profiles.
	public static UnitDouble getMaxDiam(IUrn<OccProfile> profiles)
	{
		LinkedIdentityHashSet<OccProfile> enumeratedProfiles = new LinkedIdentityHashSet<>();
		profiles.getUnique(enumeratedProfiles);
		return getMaxDiam(enumeratedProfiles);
	}

	public static UnitDouble getMaxDiam(Collection<OccProfile> unique)
	{
		UnitDouble maxDiam = null;

		for (OccProfile profile : unique)
		{
			ICurve diamRange = (ICurve)profile.getProperty(OccProfile.PROP_DIAMETER);
			UnitDouble candidate = diamRange.getMax();

			// The result is null when the collection is empty.
			if (null == maxDiam || candidate.compareTo(maxDiam) > 0) maxDiam = candidate;
		}

		return maxDiam;
	}


	/**
	 * The triangles of a face and their total area.
	 */
	private static class TriSet
	{
		public List<Tri> tris = new ArrayList<Tri>();
		public double area = 0.0;
	}

	private static class Tri
	{
		private final Plane3d plane;
		private final Point2d p1;
		private final Point2d p2;
		private final Point2d p3;
		private final double area;
		private final Rectangle2D bounds;

		public Tri(Plane3d plane, Triangulation triangulation, int offset)
		{
			// Each Tri keeps its own Plane3d instance.
			this.plane = new Plane3d(plane);

			// Pull our triangle pts into the local plane coordinate space.
			Matrix4d xform = Util.getWorldToLocalXform(plane);
			p1 = Util3D.xform2d(xform, triangulation.verts[triangulation.tris[offset + 0]]);
			p2 = Util3D.xform2d(xform, triangulation.verts[triangulation.tris[offset + 1]]);
			p3 = Util3D.xform2d(xform, triangulation.verts[triangulation.tris[offset + 2]]);

			area = Geometry.triArea(p1, p2, p3);

			// 2D bounds of the triangle.
			double minx1, maxx1, miny1, maxy1;
			maxx1 = minx1 = p1.x;
			maxy1 = miny1 = p1.y;

			// The else branch is safe because min never exceeds max, so a value cannot be below
			// min and above max at once.
			if (p2.x < minx1) minx1 = p2.x;
			else if (p2.x > maxx1) maxx1 = p2.x;
			if (p2.y < miny1) miny1 = p2.y;
			else if (p2.y > maxy1) maxy1 = p2.y;

			if (p3.x < minx1) minx1 = p3.x;
			else if (p3.x > maxx1) maxx1 = p3.x;
			if (p3.y < miny1) miny1 = p3.y;
			else if (p3.y > maxy1) maxy1 = p3.y;

			bounds = new Rectangle2D.Double(minx1, miny1, maxx1 - minx1, maxy1 - miny1);
		}

		public boolean isEmpty()
		{
			// A triangle whose bounds have zero width or height has no area to sample.
			return bounds.getWidth() == 0.0f || bounds.getHeight() == 0.0f;
		}

		// The point is inside if it is on the same side of all three edges.
		public boolean contains(double x, double y)
		{
			Point2d p = new Point2d(x, y);

			double s1 = Geometry.cross(p1, p2, p);
			double s2 = Geometry.cross(p2, p3, p);

			// Opposite signs mean the point is outside.
			if ((s1 > 0.0f && s2 < 0.0f) || (s1 < 0.0f && s2 > 0.0f)) return false;

			double s3 = Geometry.cross(p3, p1, p);

			if ((s2 > 0.0f && s3 < 0.0f) || (s2 < 0.0f && s3 > 0.0f)) return false;

			if ((s3 > 0.0f && s1 < 0.0f) || (s3 < 0.0f && s1 > 0.0f)) return false;

			return true;
		}
	}


	/**
	 * A triangle and the running sum of normalized area before it, used to
	 * pick a triangle by area with Arrays.binarySearch.
	 */
	private static class TriChoice implements Comparable<TriChoice>
	{
		public final Tri tri;
		public double listPos;

		public TriChoice(Tri tri, double listPos)
		{
			this.tri = tri;
			this.listPos = listPos;
		}

		@Override
		public int compareTo(TriChoice other)
		{
			return Double.compare(listPos, other.listPos);
		}
	}
}
