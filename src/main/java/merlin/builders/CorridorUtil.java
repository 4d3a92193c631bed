/*
 * Builds egress corridor geometry between edges of occupiable rooms, starting from points picked
 * near those edges. Each pick is first snapped to nearby room edges that are not too steep, using
 * a spatial locator query, and the candidates are sorted nearest first. Each candidate span is
 * then made into a boundary in one of two ways: a strut between two near-parallel edges, or a
 * sloped sweep that runs until an ITermCriteria plane or a touching room's face stops it. The
 * findCorr variants differ in how the picks define the spans. Some return the first candidate that
 * works, and others rank all candidates with a point-fit comparator. The class holds only
 * constants, so calls need no particular order.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.CorridorGeom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve.Orient;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class CorridorUtil {

	/**
	 * Steepest edge slope, measured from the horizontal reference plane, that still counts as a
	 * corridor start; callers convert it to radians before passing it on as maxEdgeAngle.
	 */
	public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(89, NonSI.DEGREE_ANGLE);
	
	/**
	 * Horizontal plane z = 0; only its orientation matters, since it is used to measure how steep
	 * an edge's tangent is.
	 */
	private static final Plane3d s_stairPlane = new Plane3d(0, 0, 1, 0);
	/**
	 * Transforms between world coordinates and the local frame of s_stairPlane, computed once when
	 * the class loads.
	 */
	private static final Matrix4d stairPlaneWLXform = Geometry.getWorldToLocalXform(s_stairPlane);
	private static final Matrix4d stairPlaneLWXform = Geometry.getLocalToWorldXform(s_stairPlane);
	
	/**
	 * Uses one height limit for both edges of the strut boundary.
	 */
	public static CorridorGeom findBoundaryCorr(IEgressOccupiable occ1, LineSeg edge1, double t1a, double t1b, IEgressOccupiable occ2, LineSeg edge2, Double l1, Double l2, double maxHeightFromEdge, double maxAngle, boolean avoidIntersection) {
		return findBoundaryCorr(occ1, edge1, t1a, t1b, occ2, edge2, l1, l2, maxHeightFromEdge, maxHeightFromEdge, maxAngle, avoidIntersection);
	}
	
	/**
	 * Builds a corridor between two edges using a strut boundary centred on the usable part of
	 * edge1's span [t1a, t1b]. The edges must be within maxAngle of parallel; a tangent at t = 0
	 * suffices because each edge is a straight segment. Every failing step returns null rather
	 * than throwing: a corridor endpoint, the angle check, no usable span, no strut boundary, or
	 * an invalid CorridorGeom.
	 */
	public static CorridorGeom findBoundaryCorr(IEgressOccupiable occ1, LineSeg edge1, double t1a, double t1b, IEgressOccupiable occ2, LineSeg edge2, Double l1, Double l2, double maxHeightFromEdge1, double maxHeightFromEdge2, double maxAngle, boolean avoidIntersection) {
		if (occ1 instanceof EgressCorridor || occ2 instanceof EgressCorridor)
			return null;	//don't allow corridors connected to corridors
		
		//angle check
		Vector3d tan1 = edge1.getTangent(0, Orient.POSITIVE, true);
		Vector3d tan2 = edge2.getTangent(0, Orient.POSITIVE, true);
		double ang = Util3D.lineAngle(tan1, tan2);
		if (ang > maxAngle)
			return null;	//edges too far from parallel
		
		//segment edge check
		double[] seg = Geometry.getEdgeSegment(edge1, t1a, t1b, 0, 1.0, 0, avoidIntersection);
		if (seg == null)
			return null;
		// Midpoint of the usable span; for example, seg = {0.2, 0.6} gives tm = 0.4, and the strut
		// is anchored there.
		double tm = 0.5 * (seg[0] + seg[1]);
		Point3d[] boundary = StrutUtil.calcStrutBoundary(edge1, edge2, tm, maxHeightFromEdge1, maxHeightFromEdge2);
		if (boundary == null)
			return null;
		CorridorGeom corr = new CorridorGeom(edge1, edge2, l1, l2, null, boundary);
		if (corr.isValid())
			return corr;
		else
			return null;
	}
	
	/**
	 * Like the midpoint version, but each edge has its own span, each passed through
	 * getEdgeSegment with the full 0 to 1 range. The strut boundary is then fitted to all four
	 * parameters instead of to one centre.
	 */
	public static CorridorGeom findBoundaryCorr(IEgressOccupiable occ1, LineSeg edge1, double t1a, double t1b, IEgressOccupiable occ2, LineSeg edge2, double t2a, double t2b, Double l1, Double l2, double maxAngle, boolean avoidIntersection) {
		if (occ1 instanceof EgressCorridor || occ2 instanceof EgressCorridor)
			return null;	//don't allow corridors connected to corridors
		
		//angle check
		Vector3d tan1 = edge1.getTangent(0, Orient.POSITIVE, true);
		Vector3d tan2 = edge2.getTangent(0, Orient.POSITIVE, true);
		double ang = Util3D.lineAngle(tan1, tan2);
		if (ang > maxAngle)
			return null;	//edges too far from parallel
		
		//segment edge check
		double[] seg1 = Geometry.getEdgeSegment(edge1, t1a, t1b, 0, 1.0, 0, avoidIntersection);
		if (seg1 == null)
			return null;
		double[] seg2 = Geometry.getEdgeSegment(edge2, t2a, t2b, 0, 1.0, 0, avoidIntersection);
		if (seg2 == null)
			return null;
		Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(edge1, edge2, seg1[0], seg1[1], seg2[0], seg2[1]);
		if (boundary == null)
			return null;
		CorridorGeom corr = new CorridorGeom(edge1, edge2, l1, l2, null, boundary);
		if (corr.isValid())
			return corr;
		else
			return null;
	}
	
	/**
	 * Spatial query for IEgressOccupiable objects within maxDist of srcPt, with flags steering the
	 * locator. Only the found objects (the result map's keys) are kept, and their edges are then
	 * ranked by the private overload.
	 */
	public static Collection<EdgeLoc> getPotentialEdgeLocs(MerlinData data, final Point3d srcPt, final double maxDist, final double maxEdgeAngle, final int flags) {
		PointGeomFinder finder = new PointGeomFinder<IEgressOccupiable>(srcPt, maxDist, IEgressOccupiable.class);
		data.geomLocation.getLocator().find(finder.test, finder.result, flags);
		return getPotentialEdgeLocs(finder.getResults().keySet(), srcPt, maxDist, maxEdgeAngle);
	}
	
	/**
	 * Returns the nearest qualifying edge location on occ, or null when none of its edges is both
	 * close enough and shallow enough.
	 */
	public static EdgeLoc getPotentialEdgeLoc(IEgressOccupiable occ, final Point3d srcPt, final double maxDist, final double maxEdgeAngle) {
		Collection<EdgeLoc> ret = getPotentialEdgeLocs(Arrays.asList(occ), srcPt, maxDist, maxEdgeAngle);
		if (ret.isEmpty())
			return null;
		else
			return ret.iterator().next();
	}
	
	//collection must be of instance occupiable
	private static Collection<EdgeLoc> getPotentialEdgeLocs(Collection<? extends IEgressOccupiable> occs, final Point3d srcPt, 
																		final double maxDist, final double maxEdgeAngle) {
		List<Pair<Double, EdgeLoc>> toSearch = new ArrayList<>();
		for (IEgressOccupiable occ : occs) {
			List<LineSeg> segs = (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0, occ.getGeom().flatten().getLocalGeom());
			for (LineSeg seg : segs) {
				if (seg.p1.epsilonEquals(seg.p2, 1.0E-6))
					continue;	//null edge
				Vector3d tangent = seg.getTangent(0, Orient.POSITIVE, false);
				if (theUtil.gt(Util3D.angleWithPlane(s_stairPlane, tangent, 1.0E-6), maxEdgeAngle, 1.0E-6))
					continue;	//edge can't be too steep
				// The same tangent feeds this nearest-t search and linePoint below, so t and
				// edgePt refer to one parametrisation.
				double t = Inter3D.nearestTOnLine(seg.p1, tangent, srcPt);
				t = Util.clampTIfValid(t, 0, 1, 1.0E-6);
				if (Double.isNaN(t))
					continue;	//no valid parameter on the edge
				Point3d edgePt = Util3D.linePoint(seg.p1, tangent, t);
				double dist = edgePt.distance(srcPt);
				// Strict test: a point exactly maxDist away is rejected, so maxDist must be
				// positive for anything to pass.
				if (dist >= maxDist)
					continue;	//point too far away
				toSearch.add(new Pair<Double, EdgeLoc>(dist, new EdgeLoc(occ, seg, t)));
			}
		}
		Collections.sort(toSearch, (p1, p2) -> p1.v1.compareTo(p2.v1));
		return theUtil.map(toSearch, p -> p.v2);
	}
	
	/**
	 * Tries each edge near startP, nearest first, with a span that starts at the snapped point and
	 * runs corrWidth along the edge. For example, width 1.2 on a 6-long edge at t = 0.25 gives
	 * tEnd = 0.45. The first span that yields a result wins; null comes back when no edge is near
	 * or none works.
	 */
	public static SearchResult findCorr(MerlinData data, final Point3d startP, UnitDouble corrWidth, 
											double tolerance, ITermCriteria termCriteria, IBoundaryGen boundaryGen,
											int flags) {
		Collection<EdgeLoc> potentialEdgeLocs = getPotentialEdgeLocs(data, startP, tolerance, DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), flags);
		if (potentialEdgeLocs.isEmpty())
			return null;
		double width = corrWidth.getValue(Geometry.LENGTH_UNIT);
		for (EdgeLoc mark : potentialEdgeLocs) {
			double tEnd = width / mark.edge.length();
			tEnd += mark.t;
			SearchResult result = findBoundaryCorr(data, mark.room, mark.edge, mark.t, tEnd, termCriteria, boundaryGen, true, flags);
			if (result != null)
				return result;
		}
		return null;
	}
	
	/**
	 * Uses startP and endP to mark the span directly: only an edge that both points lie near (same
	 * room, same edge) qualifies. The first such span that yields a result is returned.
	 */
	public static SearchResult findCorr(MerlinData data, final Point3d startP, Point3d endP, 
											double tolerance, ITermCriteria termCriteria, IBoundaryGen boundaryGen,
											int flags) {
		Collection<EdgeSeg> potentialEdgeLocs = getValidStartingSegs(data, startP, endP, tolerance, flags);
		if (potentialEdgeLocs.isEmpty())
			return null;
		for (EdgeSeg mark : potentialEdgeLocs) {
			SearchResult result = findBoundaryCorr(data, mark.room, mark.edge, mark.t1, mark.t2, termCriteria, boundaryGen, false, flags);
			if (result != null)
				return result;
		}
		return null;
	}
	
	/**
	 * Sweeps the span [t1a, t1b] of edge1 into a boundary with boundaryGen and termCriteria, then
	 * tries to shorten it against faces of other rooms the boundary touches. Each face polygon, or
	 * each triangle of a non-polygon face, serves as a stop plane. The shortest non-zero sweep
	 * found is kept, together with that face's room as the second room. If no face shortens it,
	 * the second edge is the far side of the original boundary and room2 is null.
	 */
	public static SearchResult findBoundaryCorr(MerlinData data, IEgressOccupiable occ1, LineSeg edge1, 
			double t1a, double t1b, ITermCriteria termCriteria, IBoundaryGen boundaryGen,
			boolean increasingT, int flags) {
		// The span is rebuilt around its midpoint with its original length; for example, t1a = 0.2
		// and t1b = 0.5 on a 10-long edge give tm = 0.35 and len = 3.
		double tm = (t1a + t1b) * 0.5;
		double len = Math.abs(t1a - t1b) * edge1.length();
		Point3d[] boundaryPts = getBeginningStairPointsFromMid(edge1, tm, len, increasingT, 0.0, 1.0);
		if (boundaryPts == null)
			return null;
		
		Point3d[] boundary = boundaryGen.getBoundary(edge1, boundaryPts[0], boundaryPts[1], termCriteria);
		if (boundary == null)
			return null;
		
		//find distance of highest point of boundary, the highest point is the opposing side of the edge
		double highestDistSq = boundary[0].distanceSquared(boundary[3]);
		LineSeg side2Seg = new LineSeg(boundary[3], boundary[2]);
		IEgressOccupiable side2Room = null;
		// Candidates are rooms whose locator boxes intersect the full-length boundary, so only
		// rooms within the original sweep can shorten it.
		Collection<IEgressOccupiable> touching = getPotentialTouchingRooms(data, boundary, flags);
		for (IEgressOccupiable occ : touching)
			if (occ == occ1)
				continue;
			else {
				for (IFace face : (List<IFace>) (List) GeomUtil.explode(occ.getGeom().flatten().getLocalGeom(), IFace.class)) {
					List<IPolygon> planes;
					if (face instanceof IPolygon)
						planes = Arrays.asList((IPolygon)face);
					else
						planes = (List<IPolygon>) (List) GeomUtil.getTriangles(0, face);
					for (IPolygon plane : planes) {
						// Each polygon's plane stops the same sweep from the same two start
						// points, giving boundary2 with the same index layout as boundary.
						Plane3d local = plane.getPlane(true);
						CustomTermCrit termCrit2 = new CustomTermCrit(local);
						Point3d[] boundary2 = boundaryGen.getBoundary(edge1, boundaryPts[0], boundaryPts[1], termCrit2);
						if (boundary2 == null)
							continue;
						Point3d b0 = boundary2[0];
						Point3d maxBound = boundary2[3];
						Point3d minEx = boundary2[2];
						if (!(plane.classify(minEx, 1.0E-6).positive || plane.classify(maxBound, 1.0E-6).positive))
							continue;	//segment doesn't touch plane
						double distSq = b0.distanceSquared(maxBound);
						// Zero-length sweeps, where the plane passes through the start edge, are
						// ignored. theUtil.le allows a 1e-6 tolerance, so a later face giving an
						// equal length replaces an earlier one.
						if (distSq > 1.0E-6 && theUtil.le(distSq, highestDistSq, 1.0E-6)) {
							highestDistSq = distSq;
							side2Room = occ;
							side2Seg = new LineSeg(maxBound, minEx);
						}
					}
				}
			}
		if (side2Seg != null) {
			CorridorGeom corrGeom = new CorridorGeom(edge1, side2Seg, null, null, null, boundary);
			return new SearchResult(corrGeom, occ1, side2Room);
		}
		return null;
	}
	
	/**
	 * Collects, through a second locator query, every non-corridor occupiable whose box intersects
	 * the boundary polygon. The identity set drops repeats and keeps the order in which rooms are
	 * found.
	 */
	private static Collection<IEgressOccupiable> getPotentialTouchingRooms(MerlinData data, final Point3d[] boundary, int flags) {
		final LinkedIdentityHashSet<IEgressOccupiable> rooms = new LinkedIdentityHashSet<>();
		ITest test = new ITest<AABox>() {
			@Override
			public Containment test(AABox in) {
				return Inter3D.faceAABoxIsect(1.0E-6, in, boundary) ? Containment.INTERSECTS : Containment.OUTSIDE;
			}	
		};
		IResult result = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc data, Containment result) {
				if ((data instanceof IEgressOccupiable) && !(data instanceof EgressCorridor))
					rooms.add((IEgressOccupiable)data);
			}
		};
		data.geomLocation.getLocator().find(test, result, flags);
		return rooms;
	}
	
	/**
	 * Pairs every edge near start with every edge near end, and keeps only the pairs that are the
	 * same edge of the same room. Each kept pair becomes a span from start's parameter to end's,
	 * taken from the raw points rather than the snapped ones. t1 exceeds t2 when end lies before
	 * start along the edge. The result is empty if either point has no nearby edge.
	 */
	public static Collection<EdgeSeg> getValidStartingSegs(MerlinData data, final Point3d start, Point3d end, final double tolerance, int flags) {
		double angTolerance = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
		Collection<EdgeLoc> s1 = CorridorUtil.getPotentialEdgeLocs(data, start, tolerance, angTolerance, flags);
		if (s1.isEmpty())
			return Collections.emptyList();
		Collection<EdgeLoc> e2 = CorridorUtil.getPotentialEdgeLocs(data, end, tolerance, angTolerance, flags);
		if (e2.isEmpty())
			return Collections.emptyList();
		
		Collection<EdgeSeg> segs = new ArrayList<>();
		for (EdgeLoc s : s1)
			for (EdgeLoc e : e2) {
				LineSeg seg1 = s.edge;
				LineSeg seg2 = e.edge;
				if (s.room == e.room && seg1.equals(seg2, false)) {//both points on same edge 
					double t1 = seg1.getT(start);
					double t2 = seg1.getT(end);
					segs.add(new EdgeSeg(s.room, s.edge, t1, t2));
				}
			}
		return segs;
	}
	
	/*
	 * searches pot edge locs from point1 and point2 and returns the best if best exists. avoids corridors as well
	 */
	public static SearchResult findCorr(MerlinData data, Point3d srcP1, Point3d srcP2, Point3d endP1, Point3d endP2,
			double maxAngle, double tolerance, int flags, Predicate<SearchResult> test) {
		
		// Spans come from srcP1/srcP2 sharing an edge and from endP1/endP2 sharing an edge. Every
		// start span is tried against every end span with the four-parameter strut boundary, and
		// the best-ranked survivor of test is returned.
		BiFunction<Point3d, Point3d, Collection<EdgeSeg>> segFinder = (srcP, endP) -> CorridorUtil.getValidStartingSegs(data, srcP, endP, tolerance, flags);
		Collection<EdgeSeg> startSegs = segFinder.apply(srcP1, srcP2);
		if (startSegs.isEmpty())
			return null;
		Collection<EdgeSeg> endSegs = segFinder.apply(endP1, endP2);
		if (endSegs.isEmpty())
			return null;
		
		// A TreeSet keeps only the first of any results its comparator rates as equal, because add
		// ignores an element that compares as 0 to one already held.
		TreeSet<SearchResult> results = new TreeSet<>(getCorridorComp4Pt(srcP1, srcP2, endP1, endP2));
		
		for (EdgeSeg startSeg : startSegs)
			for (EdgeSeg endSeg : endSegs) {
				CorridorGeom geom = findBoundaryCorr(startSeg.room, startSeg.edge, startSeg.t1, startSeg.t2, 
										endSeg.room, endSeg.edge, endSeg.t1, endSeg.t2, null, null, maxAngle, true);
				if (geom != null) {
					SearchResult res = new SearchResult(geom, startSeg.room, endSeg.room);
					if (test.test(res))
						results.add(res);
				}
			}
		if (results.isEmpty())
			return null;
		else
			return results.first();
	}
	
	/**
	 * Orders results by fit error within 1e-6. On a tie, results joining two different rooms come
	 * before same-room ones. After that, results whose two edges differ come before those whose
	 * edges are equal.
	 */
	private static Comparator<SearchResult> getCorridorComp4Pt(Point3d pSrc1, Point3d pSrc2, Point3d pEnd1, Point3d pEnd2) {		
		Point3d[] src = {pSrc1, pSrc2};
		Point3d[] end = {pEnd1, pEnd2};
		return new Comparator<SearchResult>() {
			@Override
			public int compare(SearchResult o1, SearchResult o2) {
				int errorComp = theUtil.compare(getError(o1.geom), getError(o2.geom), 1.0E-6);
				if (errorComp != 0)
					return errorComp;
				boolean same1 = o1.room1 == o1.room2;
				boolean same2 = o2.room1 == o2.room2;
				if (same1 && !same2)
					return 1;
				else if (!same1 && same2)
					return -1;
				
				boolean straight1 = o1.geom.edge1.equals(o1.geom.edge2, true);
				boolean straight2 = o2.geom.edge1.equals(o2.geom.edge2, true);
				if (straight1 && !straight2)
					return 1;
				else if (!straight1 && straight2)
					return -1;
				
				return 0;
			}
			
			private double getError(CorridorGeom geom) {
				LineSeg start = null;
				Point3d[] edge1, edge2;
				double s;
				if (Inter3D.distSqToNearestPtOnLine(src[0], Util3D.vector(src[0], src[1]), pSrc1) < Inter3D.distSqToNearestPtOnLine(end[0], Util3D.vector(end[0], end[1]), pSrc1)) { 
					edge1 = src;
					edge2 = end;
				} else {
					edge1 = end;
					edge2 = src;
				}
				s = 0;
				s += getError(edge1, pSrc1, pSrc2);
				s += getError(edge2, pEnd1, pEnd2);
				return s;
			}
			
			// Matches the two line ends to the two points in whichever pairing is cheaper. For
			// ends A, B and points P, Q the score is min(|PA|+|QB|, |PB|+|QA|), so a reversed line
			// is not penalised.
			private double getError(Point3d[] line, Point3d pSrc, Point3d pEnd) {
				return Math.min(getError(pSrc, line[0]) + getError(pEnd, line[1]), getError(pSrc, line[1]) + getError(pEnd, line[0]));
			}
			
			private double getError(Point3d pSrc, Point3d pLine) {
				return pSrc.distance(pLine);
			}
		};
	}
	
	/**
	 * Start spans come from srcP1/srcP2 lying on one shared edge; end edges are any edges near
	 * pEnd. maxAngle limits both how steep an end edge may be and how far from parallel the two
	 * edges may be. The distance between the source points is passed as the maximum height from
	 * the edge.
	 */
	public static SearchResult findCorr(MerlinData data, Point3d pSrc1, Point3d pSrc2,  
			Point3d pEnd, double maxAngle, double tolerance, boolean useSrcLine, int flags, Predicate<SearchResult> test) {
		Collection<EdgeSeg> startSegs = CorridorUtil.getValidStartingSegs(data, pSrc1, pSrc2, tolerance, flags);
		if (startSegs.isEmpty())
			return null;
		Collection<EdgeLoc> endSegs = CorridorUtil.getPotentialEdgeLocs(data, pEnd, tolerance, maxAngle, flags);
		if (endSegs.isEmpty())
			return null;
		// Keyed by CorridorGeom under the 2-point comparator, so a later result with the same
		// error replaces the stored value and ties go to the last one put.
		TreeMap<CorridorGeom, SearchResult> results = new TreeMap<>(getCorridorComp2Pt(pSrc1, pSrc2, pEnd));
		
		double maxWidth = pSrc1.distance(pSrc2);
		for (EdgeSeg startSeg : startSegs)
			for (EdgeLoc endSeg : endSegs) {
				CorridorGeom geom = findBoundaryCorr(startSeg.room, startSeg.edge, startSeg.t1, startSeg.t2, 
										endSeg.room, endSeg.edge, null, null, maxWidth, maxAngle, useSrcLine);
				if (geom != null) {
					SearchResult res = new SearchResult(geom, startSeg.room, endSeg.room);
					if (test.test(res))
						results.put(geom, res);
				}
			}
		if (results.isEmpty())
			return null;
		else
			return results.firstEntry().getValue();
	}
	
	/**
	 * Scores a corridor by how well it fits the picks; lower is better. The edge nearer pt1 is the
	 * start, and its ends are matched to pt1 and pt2 in the cheaper pairing. Added to that are the
	 * distance from pt3 to the other edge and the difference in the two edges' lengths. For
	 * example, start ends exactly at pt1 and pt2, pt3 on the end edge, and a 3-long end edge
	 * against a 2-long start give 0 + 0 + 1 = 1.
	 */
	private static Comparator<CorridorGeom> getCorridorComp2Pt(Point3d pt1, Point3d pt2, Point3d pt3) {	
		return new Comparator<CorridorGeom>() {
			@Override
			public int compare(CorridorGeom o1, CorridorGeom o2) {
				double error1 = getError(o1);
				double error2 = getError(o2);
				return Double.compare(error1, error2);
			}
			
			private double getError(CorridorGeom o1) {
				LineSeg start = null;
				LineSeg end = null;
				if (Inter3D.distSqToNearestPtOnLineSeg(o1.edge1.p1, o1.edge1.p2, pt1) < Inter3D.distSqToNearestPtOnLineSeg(o1.edge2.p1, o1.edge2.p2, pt1)) { 
					start = o1.edge1;
					end = o1.edge2;
				} else {
					start = o1.edge2;
					end = o1.edge1;
				}
				double s = 0;
				s += Math.min(getError(pt1, start.p1) + getError(pt2, start.p2), getError(pt1, start.p2) + getError(pt2, start.p1));
				s += Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(end.p1, end.p2, pt3));
				s += Math.abs(start.length() - end.length());
				return s;
			}
			
			private double getError(Point3d pt, Point3d lPt) {
				return pt.distance(lPt);
			}
		};
	}
	
	/**
	 * Snaps srcP1 and srcP2 separately to nearby edges and tries each pair in nearest-first order.
	 * The start span runs wid along the start edge from the snapped point, and wid is also the
	 * height limit. Returns the first candidate that passes test, without ranking.
	 */
	public static SearchResult findCorr(MerlinData data, Point3d srcP1, Point3d srcP2, UnitDouble initWidth, 
			double maxAngle, double tolerance, boolean useSrcLine, int flags, Predicate<SearchResult> test) {
		double wid = initWidth.getValue(Geometry.LENGTH_UNIT);
		Collection<EdgeLoc> s1 = CorridorUtil.getPotentialEdgeLocs(data, srcP1, tolerance, maxAngle, flags);
		if (s1.isEmpty())
			return null;
		Collection<EdgeLoc> e2 = CorridorUtil.getPotentialEdgeLocs(data, srcP2, tolerance, maxAngle, flags);
		if (e2.isEmpty())
			return null;
		
		for (EdgeLoc start : s1)
			for (EdgeLoc end : e2) {
				double tEnd = wid / start.edge.length();
				tEnd += start.t;
				CorridorGeom geom = findBoundaryCorr(start.room, start.edge, start.t, tEnd, end.room, end.edge, null, null, wid, maxAngle, useSrcLine);
				if (geom != null) {
					SearchResult res = new SearchResult(geom, start.room, end.room);
					if (test.test(res))
						return res;
				}					
			}
		return null;
	}
	
	/**
	 * calculate starting segment to fit stairs centered at tm, will return null if there is not enough space to fit stairs
	 * @param edge edge the stairs start on
	 * @param tm point in "middle" of stairs
	 * @param stairWidth length of stairs in geom units
	 * @return seg1 and seg2 boundary points
	 */
	public static Point3d[] getBeginningStairPointsFromMid(LineSeg edge, double tm, double stairWidth, boolean increasingT, double tBegin, double tEnd) {
		//make stairs
		double halfT = 0.5 * stairWidth / edge.length();
		// Half the width in parameter units; for example, width 2 on a 10-long edge at tm = 0.5
		// gives t1 = 0.4 and t2 = 0.6. These go to getEdgeSegment limited by tBegin and tEnd,
		// whose null result means no fit and propagates out.
		double t1 = tm - halfT;
		double t2 = tm + halfT;
		double[] toStairs = Geometry.getEdgeSegment(edge, t1, t2, tBegin, tEnd, 0, increasingT);
		return getPoints(edge, toStairs);
	}
	
	/**
	 * Like the mid version, but the span starts at t1 and extends stairWidth along the edge; for
	 * example, t1 = 0.3 with width 2 on a 10-long edge gives tEnd = 0.5.
	 */
	private static Point3d[] getBeginningStairPointsFromSide(LineSeg edge, double t1, double stairWidth, boolean increasingT) {
		double tEnd = t1 + stairWidth / edge.length();
		double[] toStairs = Geometry.getEdgeSegment(edge, t1, tEnd, 0, 1.0, 0, increasingT);
		return getPoints(edge, toStairs);
	}
	
	/**
	 * Evaluates each edge parameter into a point, one point per entry; a null input gives null, so
	 * a failed fit passes straight through to callers.
	 */
	private static Point3d[] getPoints(LineSeg edge, double[] toStairs) {
		if (toStairs == null)
			return null;
		Point3d[] boundary = new Point3d[toStairs.length];
		for (int i=0; i<toStairs.length; ++i)
			boundary[i] = edge.evaluate(toStairs[i]);
		return boundary;
	}
	
	/**
	 * The 1e-6 search radius means pt must lie on an edge. The first nearby edge that fits width
	 * from that point supplies the points.
	 */
	public static Point3d[] getBeginningPointsFromSide(MerlinData data, Point3d pt, double width, boolean increasingT, int flags) {
		for (EdgeLoc mark : CorridorUtil.getPotentialEdgeLocs(data, pt, 1.0E-6, DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), flags)) {
			Point3d[] ret = getBeginningStairPointsFromSide(mark.edge, mark.t, width, increasingT);
			if (ret != null)
				return ret;
		}
		return null;
	}
	
	/**
	 * Converts the angle to radians whatever its stored unit, and uses its tangent as rise per
	 * unit of horizontal run; for example, 45 degrees gives 1.0.
	 */
	public static IBoundaryGen getSlopedBoundaryGenDeg(UnitDouble slope) {
		double val = slope.getValue(SI.RADIAN);
		double tan = Math.tan(val);
		return new SlopedBoundaryGen(tan);
	}
	
	/**
	 * Gives the plane where a sweep from the start points along slope must stop; an implementation
	 * may ignore any argument.
	 */
	public interface ITermCriteria {
		public Plane3d getTermPlane(Point3d startPt, Point3d endPt, Vector3d slope);
	}
	
	/**
	 * Produces a corridor outline from a start edge, two points on it and a stop rule, or null
	 * when no outline fits; findBoundaryCorr reads indices 0, 2 and 3 of it.
	 */
	public interface IBoundaryGen {
		public Point3d[] getBoundary(LineSeg startSeg, Point3d biPt1, Point3d biPt2, ITermCriteria termCriteria);
	}
	
	/**
	 * A span [t1, t2] of one room's edge; t1 can be larger than t2.
	 */
	public static class EdgeSeg {
		public final IEgressOccupiable room;
		public final LineSeg edge;
		public final double t1;
		public final double t2;
		
		public EdgeSeg(IEgressOccupiable room, LineSeg edge, double t1, double t2) {
			this.room = room;
			this.edge = edge;
			this.t1 = t1;
			this.t2 = t2;
		}
	}
	
	/**
	 * One point on a room edge, given by the parameter t after it has been clamped to the edge.
	 */
	public static class EdgeLoc {		
		public final IEgressOccupiable room;
		public final LineSeg edge;
		public final double t;
		
		public EdgeLoc(IEgressOccupiable room, LineSeg edge, double t) {
			this.room = room;
			this.edge = edge;
			this.t = t;
		}
	}
	
	
	/**
	 * Stops every sweep at one fixed plane, ignoring the start points and slope; findBoundaryCorr
	 * builds one for each face of a touching room.
	 */
	public static class CustomTermCrit implements ITermCriteria {
		public final Plane3d d_plane;
		
		public CustomTermCrit(Plane3d plane) {
			d_plane = plane;
		}
		
		@Override
		public Plane3d getTermPlane(Point3d startPt, Point3d endPt, Vector3d slope) {
			return d_plane;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof CustomTermCrit) && d_plane.equals(((CustomTermCrit)o).d_plane);
		}
	}
	
	/**
	 * Stops the sweep at a horizontal plane d_rise above or below the start point, chosen by the
	 * sign of the slope's z. For example, start z = 3, rise 1.5 and a rising slope give the plane
	 * z = 4.5. The positive check is an assertion, so it runs only when assertions are enabled.
	 */
	public static class RiseTermCrit implements ITermCriteria {
		public final double d_rise;
		
		public RiseTermCrit(double rise) {
			assert (rise > 0);
			d_rise = rise;
		}

		@Override
		public Plane3d getTermPlane(Point3d startPt, Point3d endPt, Vector3d slope) {
			double zVal = (slope.z < 0) ? startPt.z - d_rise : startPt.z + d_rise; 	//find desired elevation given slope
			return new Plane3d(0, 0, 1, -zVal);
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof RiseTermCrit) && d_rise == ((RiseTermCrit)o).d_rise;
		}
	}
	
	/**
	 * Stops the sweep at a vertical plane facing the slope's horizontal direction, d_maxRun away
	 * from startPt measured horizontally.
	 */
	public static class RunTermCrit implements ITermCriteria {
		public final double d_maxRun;
		
		public RunTermCrit(double run) {
			assert (run > 0);
			d_maxRun = run;
		}

		@Override
		public Plane3d getTermPlane(Point3d startPt, Point3d endPt, Vector3d slope) {
			Vector3d dir = new Vector3d(slope.x, slope.y, 0);
			dir.normalize();
			Point3d p = Util3D.add(startPt, Util3D.scale(dir, d_maxRun));
			return new Plane3d(dir, p);
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof RunTermCrit) && d_maxRun == ((RunTermCrit)o).d_maxRun;
		}
	}
	
	/**
	 * Stops the sweep at a plane perpendicular to the full 3D slope, d_maxLength along it from
	 * startPt. For example, slope (1, 0, 1) and length 2 put the plane through startPt + (1.414,
	 * 0, 1.414).
	 */
	public static class LengthTermCrit implements ITermCriteria {
		public final double d_maxLength;
		
		public LengthTermCrit(double length) {
			assert (length > 0);
			d_maxLength = length;
		}

		@Override
		public Plane3d getTermPlane(Point3d startPt, Point3d endPt, Vector3d slope) {
			Vector3d dir = new Vector3d(slope);
			dir.normalize();
			Point3d p = Util3D.add(startPt, Util3D.scale(dir, d_maxLength));
			return new Plane3d(dir, p);
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof LengthTermCrit) && d_maxLength == ((LengthTermCrit)o).d_maxLength;
		}
	}
	
	/**
	 * Sweeps the two start points sideways off the edge at a fixed grade until they hit the stop
	 * plane. The result is the quad {biPt2, biPt1, tPt1, tPt2}: the start edge, then the far edge
	 * in reverse.
	 */
	public static class SlopedBoundaryGen implements IBoundaryGen {
		private final double d_slope;
		
		public SlopedBoundaryGen(double slope) {
			d_slope = slope;
		}

		@Override
		public Point3d[] getBoundary(LineSeg startSeg, Point3d biPt1, Point3d biPt2, ITermCriteria termCriteria) {
			Vector3d dir = getDir(startSeg);
			Plane3d planeCrit = termCriteria.getTermPlane(biPt1, biPt2, dir);
			// The stop plane must run parallel to the start edge; otherwise the two rays would
			// travel different lengths and the far edge would be skewed.
			if (!Util3D.areParallel(planeCrit, Util3D.vector(startSeg.p1, startSeg.p2), 1.0E-6))
				return null;
			Point3d tPt1 = Inter3D.rayPlaneIntersection(biPt1, dir, planeCrit, 1.0E-6);
			Point3d tPt2 = Inter3D.rayPlaneIntersection(biPt2, dir, planeCrit, 1.0E-6);
			if (tPt1 == null || tPt2 == null)
				return null;
			Point3d[] boundary = {biPt2, biPt1, tPt1, tPt2};
			return boundary;
		}
		
		/**
		 * The direction is the edge's horizontal right-hand perpendicular, looking from above
		 * along p1 to p2, so reversing the edge flips the side the corridor grows on. With a
		 * horizontal length of 1, z equals the rise per unit of run.
		 */
		private Vector3d getDir(LineSeg startSeg) {
			Vector3d dir = Util3D.vector(startSeg.p1, startSeg.p2);
			Vector3d nSlope = new Vector3d(dir.y, -dir.x, 0);		//horizontal perpendicular of the edge: (y, -x)
			nSlope.normalize();		//make length 1
			nSlope.z = d_slope;		//set the z component to the slope
			return nSlope;
		}
	}
	
	/**
	 * Outcome of a search: the corridor geometry, the room it starts from, and the room on its far
	 * side. room2 is null when findBoundaryCorr found no face of a touching room that shortened
	 * the sweep.
	 */
	public static class SearchResult {
		public final CorridorGeom geom;
		public final IEgressOccupiable room1;
		public final IEgressOccupiable room2;
		
		public SearchResult(CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
			this.geom = geom;
			this.room1 = room1;
			this.room2 = room2;
		}
	}
	
}
