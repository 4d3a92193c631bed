/*
 * Builds rooms from selected imported line drawings on a Z level the user enters. extract flattens
 * the curves of the qualifying selection onto that plane, inside a model seeded by a large quad
 * (step 1). addRooms then makes an EgressRoom from each face, subtracts rooms from one another and
 * files them in a composite on the floor at that Z (step 2). Step 2 runs under the write lock as
 * one undo entry. d_step selects the progress text, and getStartModel is shared with the
 * pick-based extraction.
 */
package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class ExtractFloor2DSel extends AMerlinOp
{
  /**
   * Menu hook for this operation; the op starts disabled and the static block below enables it.
   */
  public static final UIHook UI_HOOK = new UIHook( new ExtractFloor2DSel()
    , Intl.intl( "Extract 2D Floor...,-,Make rooms of the floor drawn by the selected imported lines" ) );

  static
  {
    // Whenever imported geometry selection changes, the op is enabled only if the selection holds
    // qualifying geometry, hidden geometry included.
    SelectionObserver.add( events -> UI_HOOK.getOp().setEnabled(
      !getSelGeom( MerlinApp.getApp().getData(), true ).isEmpty() ), ImportedGeom.class );
  }

  private final TaskProgress d_progress = new TaskProgress();

  public TaskProgress getProgress()
  {
    return d_progress;
  }

  final private static int STEP_ADDING_CURVES = 0;

  final private static int STEP_ADDING_ROOMS = 1;

  /**
   * Current phase, either STEP_ADDING_CURVES or STEP_ADDING_ROOMS; it only changes which message
   * updateProgress shows.
   */
  private int d_step = 0;

  public ExtractFloor2DSel()
  {
    setEnabled( false );
  }

  /**
   * Sets the count, builds a message such as "Step 1: Adding curve 3 / 10" and checks for
   * cancellation, so every progress update is also a cancel point.
   */
  protected void updateProgress( int i ) throws CancelledException
  {
    TaskProgress prog = getProgress();

    prog.setProgress( i );

    int[] progress = prog.getProgress();

    String msg = "";

    // only update string if we have progress
    if ( progress != null )
    {
      switch ( d_step )
      {
      case STEP_ADDING_CURVES:
        msg =
          String.format( Intl.intl( "Step 1: Adding curve %d / %d" )
          , progress[0], progress[1] );
        break;

      case STEP_ADDING_ROOMS:
        msg =
          String.format( Intl.intl( "Step 2: Adding room %d / %d" )
          , progress[0], progress[1] );
        break;
      }
    }

    prog.setMessage( msg );

    super.checkCancelled( prog );
  }

  @Override
  public void run( MerlinApp app, MerlinData data )
  {
    final UnitDouble zval =
      guiInputDlg.getUnitDouble( app.getMainFrame()
      , Intl.intl( "Enter Z Location" )
      , Intl.intl( "Enter the z location on which to place the extracted rooms." )
      , new UnitDouble( 0, SI.METER ) );

    // A null value means the Z dialog was dismissed, so nothing runs.
    if ( zval == null )
    {
      return;
    }

    long dbgTimeStart = System.nanoTime();

    d_progress.reset();
    guiProgressMonitor dlg = new guiProgressMonitor( app.getMainFrame()
      , Intl.intl( "Extracting 2D Floor" ), true, d_progress );

    dlg.begin();
    try
    {
      // A cancellation is swallowed here. If it happens during addRooms, the write lock is still
      // released by that method's finally block.
      extract( app, data, zval );
    }
    catch ( CancelledException e )
    {
    }
    finally
    {
      dlg.end();
    }

    long dbgTimeEnd = System.nanoTime();

    double dt = 1e-9 * ( dbgTimeEnd - dbgTimeStart );

    // Elapsed time in seconds is printed to standard output whether the run finished or was
    // cancelled.
    System.out.println( "Extraction took " + dt + " s" );
  }

  /**
   * An empty selection is returned as is; otherwise the deep selection is narrowed by ObjFilter.
   */
  private static Collection<ImportedGeom> getSelGeom( MerlinData md, boolean searchHidden )
  {
    Set<ImportedGeom> geom = md.selection.getDeepSelected( ImportedGeom.class );

    if ( geom.isEmpty() )
      return geom;

    return theUtil.filter( geom, new ObjFilter( md, searchHidden ) );
  }

  /**
   * Rejects geometry flagged for exclusion, geometry whose getNumPrims(2) is zero, and invisible
   * geometry unless hidden geometry is searched.
   */
  private static class ObjFilter implements Predicate<ImportedGeom>
  {
    public final MerlinData d_md;

    public final boolean d_searchHidden;

    public ObjFilter( MerlinData md, boolean searchHidden )
    {
      d_md = md;
      d_searchHidden = searchHidden;
    }

    @Override
    public boolean test( ImportedGeom ig )
    {
      if ( ig.getOptions( ImportedGeom.OPT_EXCLUDE_FROM_ROOM_EXTRACTION ) )
        return false;

      return ig.getGeom().getNumPrims( 2 ) > 0
        && ( d_searchHidden || d_md.isVisible( ig ) );
    }
  }

  private void extract( MerlinApp app, MerlinData data, UnitDouble zval ) throws CancelledException
  {
    d_step = STEP_ADDING_CURVES;

    // Hidden selected geometry is included, so the visibility check in extractModel skips nothing
    // on this path.
    Model body = extractModel( data, getSelGeom( data, true ), true, zval );

    if ( body == null )
      return;

    d_step = STEP_ADDING_ROOMS;

    addRooms( app, data, body, zval );
  }

  /**
   * Returns a quad in the given group, enlarged by 5% of the xy diagonal on each side. For
   * example, extents (0,0) to (3,4) give diag 5, margin 0.25 and corners (-0.25,-0.25) to
   * (3.25,4.25) at z. Null for an invalid box or a zero xy diagonal.
   */
  public static Model getStartModel( AABox extents, double z, int group )
  {
    if ( !extents.isValid() )
      return null;

    Point3d min = extents.getMin();
    Point3d max = extents.getMax();

    double diag = new Point2d( min.x, min.y ).distance( new Point2d( max.x, max.y ) );

    if ( diag == 0 )
      return null;

    // find appropriate scale factor for the model so we get walls for sure that
    // completely enclose overlaping geometry
    double mod = 0.05;

    Quad q1 =
      new Quad( new Point3d( min.x - diag * mod, min.y - diag * mod, z ),
        new Point3d( max.x + diag * mod, min.y - diag * mod, z ),
        new Point3d( max.x + diag * mod, max.y + diag * mod, z ),
        new Point3d( min.x - diag * mod, max.y + diag * mod, z ) );

    Model body = new Model();

    GeomUtil.addFaceToModel( q1, body, group, 0, 0 );

    return body;
  }

  private Model extractModel( MerlinData data, Collection<ImportedGeom> geoms
    , boolean searchHidden, UnitDouble zval ) throws CancelledException
  {
    if ( geoms.isEmpty() )
      return null;

    // The entered Z is converted to the model's length unit before building the quad and
    // transform.
    double z = zval.getValue( Geometry.LENGTH_UNIT );

    // Get AABB of geometry
    AABox box = new AABox();

    for ( ImportedGeom ig : geoms )
      box.add( ig.getBounds() );

    // Make a single large quad using the corners of the bounding box

    final int group = 0;

    Model body = getStartModel( box, z, group );

    if ( body == null )
      return null;

    // create transform for xforming geom coord into model
    TransformInfo tf = TransformUtil.translate( 0, 0, z )
      .concatenate( TransformUtil.scale( 1, 1, 0 ) ).getInfo();

    // add any curve geometry belonging to selected objects into the model as group 0

    getProgress().setMax( geoms.size() );

    int num = 1;

    for ( ImportedGeom geom : geoms )
    {
      // 5b) For each ImportedGeom.

      updateProgress( num++ );

      // Progress is counted before this check, so skipped geometry still advances the counter.
      if ( !searchHidden && data.isVisible( geom ) == false )
        continue;

      // 5c) Get ImportedGeom curves for all curves in ImportedGeom

      IGeom igeom = geom.getGeom().flatten();

      // geom coords are in local coordinates so get local geom
      igeom = igeom.getLocalGeom();

      Collection<LineSeg> curves =
        thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs( data.simParams.edgeError, igeom );

      for ( LineSeg ls : curves )
      {
        // Curves go into group 0, the same group as the seed quad.
        GeomUtil.addCurveToModel( ls.transform( tf, 0 ), body, group, 0.0 );
      }
    }

    return body;
  }

  private void addRooms( MerlinApp app, MerlinData data, Model body, UnitDouble zval )
        throws CancelledException
  {
    // With no faces the method returns before taking the lock, so no undo entry is created.
    if ( body.getFaces().isEmpty() )
    {
      return;
    }

    data.beginWrite();
    try
    {
      Undo.begin( Intl.intl( "Extract Floor" ) );

      // set initial group classification for each of the edges

      int[] boundaryGroup = new int[] { 1 };
      int[] interiorGroup = new int[] { 0 };

      for ( Edge edge : (Collection<Edge>) (Collection) body.getEdges() )
      {
        // Uses the same rule as ExtractFloor2D: group 0 edges with a face, or other edges with
        // exactly one face, become group 1.
        edge.groups = isBoundaryEdge( edge )
          ? boundaryGroup
          : interiorGroup;
      }

      for ( Vertex vert : (Collection<Vertex>) (Collection) body.getVerts() )
      {
        vert.groups = interiorGroup;
      }

      // Keeps rooms in face order and compares them by identity, so distinct rooms that are equal
      // under equals are all kept.
      Set<EgressRoom> rooms = new LinkedIdentityHashSet( body.getFaces().size() );

      Composite composite = new GeomComposite<>( Intl.intl( "2D Floor Extraction" ) );

      getProgress().setMax( body.getFaces().size() );

      // create a room for each face of the model

      int num = 1;

      for ( Face face : (Collection<Face>) (Collection) body.getFaces() )
      {
        updateProgress( num++ );

        face.groups = interiorGroup;
        Model model = new Model();
        // Each face gets a model of its own, added with an empty group array.
        model.addFace( face, new int[] {} );

        EgressRoom room =
          new EgressRoom( data.roomNameGen.getCurrentName(), model );

        room.setColor( theUtil.newRandomColor() );

        data.roomNameGen.nextName();

        rooms.add( room );
      }

      // now that we have our set of rooms, subtract any room insides from any other rooms

      ArrayList<EgressRoom> newRooms = new ArrayList<>( rooms );

      // newRooms starts with every room and also receives rooms produced by subtract, so cleanup
      // covers both.
      SubtractAction.subtract( app, data, 0, newRooms::add, rooms );

      // insert the rooms into the floor
      composite.addAll( rooms );

      // The floor is looked up by the entered Z.
      Floor floor = data.floors.getFloor( zval );

      if ( floor == null )
      {
        floor = new Floor( zval );
        floor.add( composite );

        // The delete entry is recorded before adding, so undo removes the new floor.
        Undo.insertUndoEntry_delete( data, data.floors, floor );
        data.floors.add( floor );
      }
      else // floor already exists so insert the composite into it
      {
        // For an existing floor, only the composite is recorded for removal on undo.
        Undo.insertUndoEntry_delete( data, floor, composite );
        floor.add( composite );
      }

      EgressRoom.cleanup( data, newRooms );

      Undo.end( data );
    }
    finally
    {
      data.endWrite();
    }
  }

  private static boolean isBoundaryEdge( Edge edge )
  {
    return edge.partOfGroup( 0 ) && !edge.faces.isEmpty()
      || !edge.partOfGroup( 0 ) && edge.faces.size() == 1;
  }

  /**
   * Returns the model's edges that pass isBoundaryEdge, in the model's edge order.
   */
  private static Collection<Edge> getBoundaryEdges( Model body )
  {
    List<Edge> rval = new ArrayList<Edge>();

    for ( Edge edge : (Collection<Edge>) (Collection) body.getEdges() )
    {
      if ( isBoundaryEdge( edge ) )
      {
        rval.add( edge );
      }
    }

    return rval;
  }

  /**
   * Draws each edge as a red line of width 2 and adds the lines as one test composite.
   */
  private static void createEdgeTestGeom( MerlinData data, String text, Collection<Edge> edges )
  {
    List<ImportedGeom> geoms = new ArrayList<ImportedGeom>( edges.size() );

    for ( Edge e : edges )
    {
      LineSeg ls = new LineSeg( e.v1.loc, e.v2.loc );

      UniformProps up = new UniformProps( new IPrimProps.Edge( Color.RED, 2,
        IPrimProps.DEF_STIPPLE, 0 ) );

      DisplayGeom dg =
        new DisplayGeom( GeomNodeUtil.newNode( ls ), up );

      geoms.add( new ImportedGeom( "", dg ) );
    }

    addTestGeom( data, text, geoms );
  }

  // adds debug geometry to the scene
  private static void addTestGeom( MerlinData data, String text, Collection<? extends ImportedGeom> geoms )
  {
    if ( !geoms.isEmpty() )
    {
      GeomComposite composite = new GeomComposite<>( text );
      composite.addAll( geoms );

      // Each debug line is shifted 0.01 up in z; the lines are added under an undo entry of their
      // own.
      TransformInfo tf = TransformUtil.translate( 0, 0, 0.01 ).getInfo();

      for ( ImportedGeom geom : geoms )
        geom.transform( tf );

      Undo.begin( Intl.intl( "Extract Floor" ) );
      Undo.insertUndoEntry_delete( data, data.sceneGeom, composite );
      data.sceneGeom.add( composite );
      Undo.end( data );
    }
  }
}
