/*
 * Turns the closed floor region around a picked point into an egress room. run extracts a face
 * under the read lock, then commits the room under the write lock as one undo step: it adds the
 * room, subtracts the rooms beneath it, and selects the result. extract seeds a planar model with
 * a large quad at the pick's Z. Over 100 steps it widens a square window around the pick,
 * projecting nearby imported geometry onto that plane. It stops once the face holding the pick no
 * longer touches the seed quad. completeFace then adds the rest of the geometry over that face,
 * and closeGaps bridges small openings.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.GeomLocator;
import merlin.geom.GeomUtil;
import merlin.geom.ModelConstrictor;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class ExtractFloor2D extends AMerlinOp
{
  /**
   * Progress shared with the monitor dialog that run opens; checkCancelled polls it between units
   * of work.
   */
  private final TaskProgress d_progress = new TaskProgress();

  public TaskProgress getProgress()
  {
    return d_progress;
  }

  /**
   * Shorthand for {@code checkCancelled( d_progress )}
   * 
   * @see AMerlinOp#checkCancelled(TaskProgress)
   */
  protected void checkCancelled() throws CancelledException
  {
    super.checkCancelled( d_progress );
  }

  /**
   * Pick location; its x and y locate the start face and its z is the plane that all geometry is
   * projected onto.
   */
  private Point3d d_pickLoc = null;

  /**
   * When false, the scene box and locator searches skip geometry that data reports as not visible.
   */
  private boolean d_searchHidden = false;

  /**
   * Gap size for closeGaps, one inch in meters by default, replaced by the constructor argument.
   */
  private double d_closeGapSize = Util.inchesToMeters( 1 );

  /**
   * 
   * @param p location to use for finding the start model
   * @param cgs close gaps model constrictor size to use
   */
  public ExtractFloor2D( Point3d p, double cgs )
  {
    d_pickLoc = p;
    d_closeGapSize = cgs;
  }

  @Override
  public void run( MerlinApp app, MerlinData data )
  {
    // Without a pick point there is nothing to search from, so no dialog or undo entry is created.
    if ( d_pickLoc == null )
      return;

    d_progress.reset();
    guiProgressMonitor dlg = new guiProgressMonitor( app.getMainFrame(),
      Intl.intl( "Extracting 2D Floor" ), true, d_progress );
    dlg.begin();
    try
    {
      // extract room outside of write lock
      EgressRoom newRoom = null;

      // Extraction runs under the read lock only. A cancellation is swallowed, leaving newRoom
      // null, so run returns without taking the write lock.
      data.beginRead();
      try
      {
        newRoom = extractRoom( data );
      }
      catch ( CancelledException e )
      {
      }
      finally
      {
        data.endRead();
      }

      if ( newRoom == null )
        return;

      data.beginWrite();
      try
      {
        // Everything up to Undo.end is recorded as a single undo entry.
        Undo.begin( Intl.intl( "Extract Floor" ) );

        final EgressRoom room = newRoom;

        // extractRoom already named the room with getCurrentName; nextName advances the generator
        // so the next room gets a different name.
        room.setColor( theUtil.newRandomColor() );

        data.roomNameGen.nextName();

        // Collects the new room plus every room that subtract reports through rooms::add, so
        // cleanup sees all of them.
        final List rooms = new ArrayList();
        rooms.add( room );

        final ArrayList subRooms = new ArrayList();
        // Records only the pieces split from the new room; these become the selection if the room
        // itself was removed.
        final BiConsumer subRoomConv =
          ( parent, subRoom ) ->
          {
            if ( parent.equals( room ) )
              subRooms.add( subRoom );
          };

        // add room before the subtract op
        NewCompUtil.addEgressComp( data, false, new IEgressComp[] { room } );

        // split room with rooms underneath
        SubtractAction.subtract( app, data, 0, rooms::add, subRoomConv, room );

        // new room was retained
        if ( room.getDomain() == data )
          data.selection.set( newRoom );
        else
          data.selection.set( subRooms );

        // Cleanup runs over the new room and every room subtract produced.
        EgressRoom.cleanup( data, rooms );

        Undo.end( data );
      }
      finally
      {
        data.endWrite();
      }

    }
    finally
    {
      dlg.end();
    }

  }

  /**
   * An edge in group 0 is a boundary if it borders at least one face; any other edge is a boundary
   * only if it borders exactly one face.
   */
  private static boolean isBoundaryEdge( Edge edge )
  {
    return edge.partOfGroup( 0 ) && !edge.faces.isEmpty()
      || !edge.partOfGroup( 0 ) && edge.faces.size() == 1;
  }

  /**
   * Returns null when extract finds no face. Otherwise it wraps the face in a fresh model,
   * reclassifies edges into group 1 (boundary) or 0, puts all vertices in group 0 and names the
   * room with the current generator name.
   */
  private EgressRoom extractRoom( MerlinData data ) throws CancelledException
  {
    Face face = extract( data );

    if ( face == null )
      return null;

    Model body = new Model();
    body.addFace( face, new int[] { 0 } );

    int[] boundaryGroup = new int[] { 1 };
    int[] interiorGroup = new int[] { 0 };

    // isBoundaryEdge reads each edge's groups before they are overwritten. The two arrays are
    // shared by every edge, so mutating one changes all of them.
    for ( Edge edge : (Collection<Edge>) (Collection) body.getEdges() )
    {
      edge.groups = isBoundaryEdge( edge )
        ? boundaryGroup
        : interiorGroup;
    }

    for ( Vertex vert : (Collection<Vertex>) (Collection) body.getVerts() )
    {
      vert.groups = interiorGroup;
    }

    return new EgressRoom( data.roomNameGen.getCurrentName(), body );
  }

  /**
   * The classifier marks group 1 edges as boundary, allows splitting any edge and reports none as
   * internal. The result is the face containing the pick after gap closing, which may be null.
   */
  private Face closeGaps( Model body )
  {
    ModelConstrictor.IEdgeClassifier classifier = new ModelConstrictor.IEdgeClassifier()
    {
      @Override
      public boolean isBoundary( Edge edge )
      {
        return edge.partOfGroup( 1 );
      }

      @Override
      public boolean canSplit( Edge edge )
      {
        return true;
      }

      @Override
      public boolean isInternal( Edge edge )
      {
        return false;
      }
    };

    return CloseGapsAction.closeGaps( body, d_closeGapSize, classifier ).findFace( d_pickLoc );
  }

  private Face extract( MerlinData data ) throws CancelledException
  {
    // 1) Build scene AABB.
    AABox sceneBox = new AABox();

    // The scene box only grows for geometry whose getNumPrims(2) is nonzero and that passes the
    // visibility rule; if none qualifies, getStartModel gets an invalid box and returns null.
    for ( ImportedGeom ig : data.sceneGeom.getDeepMembers( ImportedGeom.class ) )
    {
      checkCancelled();

      IGeom igeom = ig.getGeom();

      if ( igeom.getNumPrims( 2 ) > 0 && ( d_searchHidden || data.isVisible( ig ) ) )
        sceneBox.add( ig.getBounds() );
    }

    // 2) Create start model

    int searchGroup = 0;

    // Edges of the seed quad carry searchGroup, which isOuterFace later tests to tell whether the
    // pick's face is still open.
    Model searchBody =
            ExtractFloor2DSel.getStartModel( sceneBox, d_pickLoc.z, searchGroup );

    // Null when the scene box is invalid or has zero extent in x and y.
    if ( searchBody == null )
      return null;

    // find the initial face
    Face face = searchBody.findFace( d_pickLoc );

    if ( face == null )
      return null;

    // 3) Make AABB box with local extents of face, but scene's Z extents.

    AABox localExtents = face.getBounds();

    // The start face is the enlarged seed quad, so this box spans slightly beyond the scene in x
    // and y and exactly the scene's Z range.
    AABox searchBox =
      new AABox( localExtents.getMinX(), localExtents.getMinY(), sceneBox.getMinZ(),
        localExtents.getMaxX(), localExtents.getMaxY(), sceneBox.getMaxZ() );

    // 4) Create P
    // P( d_pickLoc.z ) = [ 1 0 0 0
    // 0 1 0 0
    // 0 0 0 pickLoc.z
    // 0 0 0 1 ]

    Matrix4d matz = new Matrix4d( 1, 0, 0, 0,
      0, 1, 0, 0, 0, 0, 0, d_pickLoc.z, 0, 0, 0, 1 );

    // Models use curve group 1, searchBody near clipping geom is 0
    {
      int curveGroup = 1;

      // Identity set of geometry already projected into searchBody, shared with getSearchSet and
      // completeFace so no geometry is added twice.
      Set<ImportedGeom> closedGeom = new IdentityHashSet();

      // The window's half-size grows linearly with n. For example, with a 20 by 10 search box at n
      // = 25, fract is 0.25 and the half-size is max(5, 2.5) = 5, giving a 10 by 10 square around
      // the pick.
      int numSteps = 100;

      // 5) For n = 1 to numSteps
      for ( int n = 1; n <= numSteps; ++n )
      {
        // 5a) Get list of geom within smallest circle around pick loc that
        // intersects bounding box.
        // smallestRadius( searchBodyExtents, pickLoc.x, pickLoc.y ) * ( n / numSteps )
        // Sort from closest to pick loc to furthest from pick loc.
        for ( ImportedGeom geom : sortGeoms( data, getSearchSet( data, searchBox, n,
          numSteps, closedGeom ) ) )
        {
          checkCancelled();

          // add returns false for geometry already handled, which is then skipped.
          if ( !closedGeom.add( geom ) )
            continue;

          // 5b) For each ImportedGeom
          // 5d) Project ImportedGeom curves onto P
          // This keeps curves on current Z plane until face is closed.

          List<LineSeg> projCurves = getProjCurves( data, geom, matz );

          // 5e) Add projected curves to searchBody

          for ( LineSeg ls : projCurves )
          {
            // Projected curves go in as group 1, distinct from the seed quad's group 0.
            GeomUtil.addCurveToModel( ls, searchBody, curveGroup, 0.0 );
          }

          // Re-queried after each geometry because adding curves can split the face that held the
          // pick.
          face = searchBody.findFace( d_pickLoc );

          // The outer face's loop is still made of seed quad edges, so the region is open. Any
          // other face means curves now enclose the pick.
          if ( !isOuterFace( face, searchGroup ) )
          {
            // 5f) If face contains pick loc and is not outer face... goto 6)
            return completeFace( data, searchBody, face, curveGroup, searchGroup, matz,
              searchBox, closedGeom );
          }
          else if ( searchBody.getFaces().size() > 1 )
          {
            // keep only the face containing the pick location
            for ( Face f : new ArrayList<>( searchBody.getFaces() ) )
            {
              // Deleting the other faces leaves a single face around the pick, so later curves
              // outside it do not create faces that need tracking.
              if ( f != face )
                searchBody.deleteFace( f, true, true );
            }
          }
        }
      }

      // Reached when all 100 steps pass without enclosing the pick; gap closing is then tried on
      // the accumulated model.
      return closeGaps( searchBody );
    }
  }

  /**
   * Geometry is filtered when flagged for exclusion, or when its bounds, scaled by 1.000001, lie
   * in no visible floor's clipping region. With no visible floor, every geometry is filtered.
   */
  public static boolean isFiltered( MerlinData md, ImportedGeom ig )
  {
    if ( ig.getOptions( ImportedGeom.OPT_EXCLUDE_FROM_ROOM_EXTRACTION ) )
      return true;

    AABox bbox = null;

    for ( Floor floor : md.floors.getMembers( Floor.class ) )
    {
      if ( floor.isVisible() )
      {
        ConvexHull clippingRegion = md.floors.getClippingRegion( floor );

        // The scaled box is computed at most once and only if a visible floor exists.
        if ( bbox == null )
          bbox = ig.getBounds().scale( 1.000001 );

        if ( clippingRegion.containsAtLeastPart( bbox ) )
          return false;
      }
    }

    return true;
  }

  /**
   * Runs the locator test with the given visibility flag, keeps ImportedGeom that isFiltered
   * rejects, and returns the matches in a new list.
   */
  public static Collection<ImportedGeom> findSceneGeom( MerlinData md, ITest<AABox> test, boolean searchHidden )
  {
    Predicate<ImportedGeom> filter = new Predicate<ImportedGeom>()
    {
      @Override
      public boolean test( ImportedGeom ig )
      {
        return isFiltered( md, ig ) == false;
      }
    };

    CollResult result = new CollResult( ImportedGeom.class, filter );

    md.geomLocation.getLocator().find( test, result
      , searchHidden
        ? GeomLocator.INCLUDE_INVISIBLE
        : 0 );

    return new ArrayList<ImportedGeom>( result.coll );
  }

  /**
   * Only the first edge use of the outer loop is checked; an empty outer loop counts as not outer.
   */
  private static boolean isOuterFace( Face face, int group )
  {
    FaceLoop outerLoop = face.outerLoop();

    return !outerLoop.edges.isEmpty() && ( (EdgeUse)outerLoop.edges.get( 0 ) ).edge.partOfGroup( group );
  }

  /**
   * The modified min and max points are passed back through set, so the box takes the new Z range.
   */
  private static void setZExtents( AABox box, double minz, double maxz )
  {
    Point3d min = box.getMin();
    Point3d max = box.getMax();

    min.z = minz;
    max.z = maxz;

    box.set( min, max );
  }

  /**
   * Add all geometry intersecting the face's bounds (with smallestBox's Z extents) to
   * searchBody so that face containing d_pickLoc can be found.
   */
  private Face completeFace( MerlinData data, Model searchBody, Face face, int curveGroup
    , int searchGroup, Matrix4d matz, final AABox smallestBox, Set<ImportedGeom> closedGeom ) throws CancelledException
  {
    // Starts from the enclosed face's footprint in x and y, then takes the search box's Z range so
    // geometry at any height above or below is found.
    AABox aabb = new AABox( face.getBounds() );

    setZExtents( aabb, smallestBox.getMinZ(), smallestBox.getMaxZ() );

    Collection<ImportedGeom> geoms = findSceneGeom( data, (ITest)new AABoxTest( aabb,
      1e-06 ), d_searchHidden );

    for ( ImportedGeom geom : geoms )
    {
      // Geometry projected during the stepped search is already in searchBody.
      if ( closedGeom.contains( geom ) )
        continue;

      for ( LineSeg ls : getProjCurves( data, geom, matz ) )
        GeomUtil.addCurveToModel( ls, searchBody, curveGroup, 0.0 );

      // keep only the face containing the pick location
      if ( searchBody.getFaces().size() > 1 )
      {
        // After each geometry the model is trimmed back to the face holding the pick, as in the
        // stepped search.
        Face f = searchBody.findFace( d_pickLoc );

        for ( Face f2 : new ArrayList<>( searchBody.getFaces() ) )
        {
          if ( f2 != f )
            searchBody.deleteFace( f2, true, true );
        }
      }
    }

    // Gap closing runs on the trimmed model even when the face is already enclosed.
    return closeGaps( searchBody );
  }

  /**
   * matz keeps x and y and replaces z with the pick's z. For example, with a pick at z = 2, point
   * (3, 4, 7) becomes (3, 4, 2).
   */
  private static List<LineSeg> getProjCurves( MerlinData data, ImportedGeom geom, Matrix4d matz )
  {
    Collection<LineSeg> curves = getCurves( data, geom );

    List<LineSeg> projCurves = new ArrayList<LineSeg>( curves.size() );

    TransformInfo tf = new TransformInfo( matz );

    for ( LineSeg ls : curves )
    {
      projCurves.add( (LineSeg)ls.transform( tf, 0 ) );
    }

    return projCurves;
  }

  /**
   * Uses a square, not a circle, centred on the pick, whose half-size is the larger scaled extent
   * of the search box. Results exclude non-ImportedGeom sources, geometry already closed and
   * filtered geometry.
   */
  private Collection<ImportedGeom> getSearchSet( final MerlinData md, AABox searchBox, int n
    , int numSteps, final Set<ImportedGeom> closedGeom ) throws CancelledException
  {
    // 5a) Get list of geom within smallest circle around pick loc that
    // intersects bounding box.
    double fract = (double)n / (double)numSteps;
    double width = searchBox.getWidth();
    double depth = searchBox.getDepth();
    double maxWH = Math.max( width * fract, depth * fract );

    AABox searchCircle =
      new AABox( d_pickLoc.x - maxWH, d_pickLoc.y - maxWH, searchBox.getMinZ(),
        d_pickLoc.x + maxWH, d_pickLoc.y + maxWH, searchBox.getMaxZ() );

    AABoxTest test =
            new AABoxTest( searchCircle, 1e-06 );

    final List<ImportedGeom> geoms = new ArrayList<ImportedGeom>();

    IResult<IDisplayableGeomSrc> result =
      new IResult<IDisplayableGeomSrc>()
      {
        @Override
        public void mark( IDisplayableGeomSrc igeom, Containment containment )
        {
          if ( igeom instanceof ImportedGeom && !closedGeom.contains( igeom )
            && !isFiltered( md, (ImportedGeom)igeom ) )
          {
            geoms.add( (ImportedGeom)igeom );
          }
        }
      };

    md.geomLocation.getLocator().find( (ITest)test, result, d_searchHidden
      ? GeomLocator.INCLUDE_INVISIBLE
      : 0 );

    if ( geoms.isEmpty() )
      return Collections.EMPTY_LIST;
    else
      return geoms;
  }

  /**
   * Flattens the geometry, takes its local form and converts every curve into line segments within
   * the model's edge error tolerance.
   */
  private static Collection<LineSeg> getCurves( MerlinData data, ImportedGeom geom )
  {
    IGeom igeom = geom.getGeom().flatten();

    // 5b) For each ImportedGeom.
    // 5c) Get ImportedGeom curves for all curves in ImportedGeom
    // geom coords are in local coordinates so get local geom
    igeom = igeom.getLocalGeom();

    return thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs( data.simParams.edgeError, igeom );
  }

  /**
   * Orders geometry by squared distance from the vertical line through the pick to its nearest
   * segment. A geometry whose segments give no proximity result is dropped. Two geometries at
   * exactly equal distance share a TreeMap key, and the later one replaces the earlier.
   */
  private Collection<ImportedGeom> sortGeoms( MerlinData data, Collection<ImportedGeom> geoms )
        throws CancelledException
  {
    TreeMap<Double, ImportedGeom> byDistance = new TreeMap<Double, ImportedGeom>();

    Point3d origin = d_pickLoc;
    Vector3d dir = new Vector3d( 0, 0, 1 ); // origin at d_pickLoc, traveling in z+

    // reused vars
    Point3d ptA = new Point3d();
    Point3d ptB = new Point3d();

    for ( ImportedGeom geom : geoms )
    {
      // Stays at MAX_VALUE if lineLineSegProximity succeeds for no segment, which keeps the
      // geometry out of the map.
      double minDist = Double.MAX_VALUE;

      for ( LineSeg ls : getCurves( data, geom ) )
      {
        checkCancelled();

        // find the distance from the pickloc to the closest point on the geom
        if ( Inter3D.lineLineSegProximity( ptA, ptB, origin, dir,
          ls.evaluate( 0 ), ls.evaluate( 1 ) ) )
        {
          double sq = ptA.distanceSquared( ptB );

          if ( sq < minDist )
            minDist = sq;
        }
      }

      if ( minDist != Double.MAX_VALUE )
        byDistance.put( minDist, geom );
    }

    return byDistance.values();
  }
}
