/*
 * Provides a menu action that closes small gaps in the selected egress rooms by adding boundary
 * edges across narrow constrictions, then splits rooms that became disconnected and can delete
 * small split-off pieces. run asks for a gap tolerance and a minimum room area in a modal dialog
 * and keeps both in instance fields as the defaults for the next run. It computes every new model
 * under a read lock first, then applies all changes under a write lock as a single undo step.
 * closeGaps works on a Model alone and returns the same instance when it adds nothing, which is
 * how run tells which rooms changed.
 */
package merlin.actions;

import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class CloseGapsAction extends AMerlinOp implements IEventObserver {


  /**
   * One shared instance is created when the class loads, and its constructor registers it for
   * selection events.
   */
  public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(),
    Intl.intl("Close Gaps...,-,Close small gaps in the room by adding boundary edges."));

  /**
   * Default gap tolerance, replaced by the user's entry after each confirmed dialog.
   */
  private UnitDouble
    d_gapTol = new UnitDouble(6.0, NonSI.INCH);
  /**
   * Defaults to the tolerance squared, so 6 in × 6 in gives 36 square inches. A null value turns
   * off room deletion and makes the next dialog start with the box unchecked.
   */
  private UnitDouble
    d_minRoomArea = mulArea(d_gapTol, d_gapTol); // if null, no room deletion will be done.

  public CloseGapsAction() {
    SelectionObserver.add(this, EgressRoom.class);
    // Sets the enabled state once at construction, before any selection event arrives.
    update(null);
  }
  /**
   * Keeps only the deep-selected rooms whose getModificationsAllowed is true. Other selected rooms
   * are skipped without notice, so this can be empty even when the action is enabled.
   */
  protected Set<EgressRoom> getValidRooms(MerlinData md) {
    return theUtil.filter(md.selection.getDeepSelected(EgressRoom.class), new Predicate<EgressRoom>() {
      @Override
      public boolean test(EgressRoom t) {
        return t.getModificationsAllowed();
      }
    });
  }
  @Override
  public void update(Events e) {
    MerlinData md = MerlinApp.getApp().getData();
    // Enabled only when isExclusive reports that the selection holds rooms alone.
    setEnabled(md.selection.isExclusive(EgressRoom.class));
  }

  @Override
  public void run(final MerlinApp app, final MerlinData md) {
    // ask for gap tolerance:
    MerlinUDF udGapTol = new MerlinUDF(6);
    udGapTol.setValueRange(UnitDoubleVR.above(0.0, SI.METER, false));
    udGapTol.setValue(d_gapTol);

    guiCheckBox chkRoomArea = new guiCheckBox(Intl.intl("Delete small, split-off rooms"), d_minRoomArea != null);
    MerlinUDF udMinRoomArea = new MerlinUDF(4);
    udMinRoomArea.setValueRange(UnitDoubleVR.above(0.0, SIUS.unit(4), false));
    // If deletion was off last time, the area field is seeded with the current tolerance squared.
    udMinRoomArea.setValue(d_minRoomArea == null ? mulArea(d_gapTol, d_gapTol) : d_minRoomArea);

    // Ties the area field to the state of the checkbox.
    LinkStatus.link(chkRoomArea, new Component[]{udMinRoomArea});
    guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Close Gaps"), 9);
    GridBagHelper gbh = new GridBagHelper(dlg.getDialogPane());
    gbh.addRow(new Object[]{Intl.intl("Close gaps smaller than:"), udGapTol});
    gbh.addRow(new Object[]{chkRoomArea, 0});
    gbh.addIdentRow(new Object[]{Intl.intl("Minimum room area:"), udMinRoomArea});
    gbh.finalizeRows();
    // Any result other than 1 returns here, before either stored setting is overwritten.
    if(dlg.doModal() != 1)
      return;
    d_gapTol = (UnitDouble) udGapTol.getValue();
    // Unchecking the box stores null, which turns off deletion for this run and for the next
    // dialog's default.
    d_minRoomArea = !chkRoomArea.isSelected() ? null : (UnitDouble) udMinRoomArea.getValue();

    TaskProgress progress = new TaskProgress();
    guiProgressMonitor mon = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Closing Gaps"), true, progress);
    mon.begin();
    try {
      // Keys by identity in insertion order, so rooms are written back in the order getValidRooms
      // produced them.
      Map<EgressRoom, Model> changes = new LinkedIdentityHashMap<EgressRoom, Model>();

      md.beginRead();
      try {
        // The read phase only computes replacement models, so cancelling here leaves the data
        // untouched.
        for(EgressRoom room : getValidRooms(md)) {
          checkCancelled(progress);
          final Model model = room.getModel();
          final Model closedModel = closeGaps(model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
          // An identity check is enough because closeGaps returns its input when it adds no edges.
          if(closedModel != model) {
            changes.put(room, closedModel);
          }
        }
      }
      finally {
        md.endRead();
      }

      // This is the last cancellation check; no check is made during the write phase that follows.
      checkCancelled(progress);

      md.beginWrite();
      try {
        // Geometry replacement, splitting, deletion and cleanup all go into this one undo entry.
        Undo.begin(Intl.intl("Close Gaps"));
        for(Map.Entry<EgressRoom, Model> e : changes.entrySet()) {
          EgressRoom room = e.getKey();
          Model mdl = e.getValue();
          // The restore entry must be recorded before setGeom replaces the room's geometry.
          Undo.insertUndoEntry_restore(md, room);
          room.setGeom(new EgressModelGeom(mdl));
        }
        // split disconnected rooms, and delete small ones
        Set<EgressRoom> preExistingRooms = new LinkedIdentityHashSet<>();
        // newRooms maps each changed room to the rooms it produced. A list longer than one means
        // the room was split. The callback collects rooms into preExistingRooms for the later
        // cleanup.
        Map<EgressRoom, List<EgressRoom>> newRooms = SeparateGeom.separate(md, changes.keySet(), preExistingRooms::add);
        // check if any small, unconnected rooms were created.
        if(d_minRoomArea != null) {
          // split-off rooms are the rooms in groups where groups.size() > 1
          Set<EgressRoom> smallNewRooms = new LinkedIdentityHashSet<>();
          for(Map.Entry<EgressRoom, List<EgressRoom>> e : newRooms.entrySet()) {
            if(e.getValue().size() > 1) {
              // this room was split
              for(EgressRoom r : e.getValue()) {
                // The comparison is inclusive, so a piece whose area exactly equals the minimum is
                // also deleted.
                if(r.getArea().compareTo(d_minRoomArea) <= 0) {
                  smallNewRooms.add(r);
                }
              }
            }
          }
          if(!smallNewRooms.isEmpty()) {
            // Deleted rooms are taken out of the set first, so cleanup never receives rooms that
            // were just removed.
            preExistingRooms.removeAll(smallNewRooms);
            Delete.deleteAll(md, smallNewRooms);
          }
        }
        // Cleanup runs whether or not small-room deletion is enabled.
        EgressRoom.cleanup(md, preExistingRooms);
        Undo.end(md);
      } finally {
        md.endWrite();
      }
    }
    catch (CancelledException e) {
      // user cancelled.
    }
    finally {
      // Closes the progress monitor on every path: normal completion, cancellation or another
      // exception.
      mon.end();
    }
  }
  /**
   * Converts d2 into d1's unit before multiplying, and gives the result d1's unit squared. For
   * example, 6 in and 0.5 ft become 6 × 6 = 36 square inches.
   */
  private static UnitDouble mulArea(final UnitDouble d1, final UnitDouble d2) {
    double area = d1.getValueNoUnit() * d2.getValue(d1.getUnit());
    return new UnitDouble(area, d1.getUnit().multiply(d1.getUnit()));
  }
  /**
   * Run gap-closing algorithm on a model, yielding a model with new, boundary edges closing gaps in the model.
   * @param gapTol gap tolerance
   * @return a {@link Model}, which may or may not be the same as <tt>model</tt>.
   */
  public static Model closeGaps(final Model model, final double gapTol) {
    // Default classifier: edges in group 1 count as boundary, every other edge counts as internal,
    // and any edge may be split.
    return closeGaps(model, gapTol, new ModelConstrictor.IEdgeClassifier() {
      @Override
      public boolean isBoundary(Edge e) {
        return e.partOfGroup(1);
      }

      @Override
      public boolean isInternal(Edge e) {
        return !e.partOfGroup(1);
      }

      @Override
      public boolean canSplit(Edge e) {
        return true;
      }});
  }
  /**
   * Run gap-closing algorithm on a model, yielding a model with new, boundary edges closing gaps in the model.
   * @param gapTol gap tolerance
   * @return a {@link Model}, which may or may not be the same as <tt>model</tt>.
   */
  public static Model closeGaps(final Model model, final double gapTol, final ModelConstrictor.IEdgeClassifier classifier) {
    // A zero or negative tolerance returns the input unchanged without calling ModelConstrictor.
    if(gapTol <= 0)
      return model;

    Model newModel = model;
    try {
      // Each list is a polyline of points, and each pair of consecutive points becomes one new
      // segment. A list with fewer than two points adds nothing.
      final List<List<Point3d>> edges = ModelConstrictor.findConstrictionEdges(model, classifier, gapTol);
      for(List<Point3d> ce : edges) {
        for(int i = 0; i < ce.size()-1; ++i) {
          final Point3d p0 = ce.get(i);
          final Point3d p1 = ce.get(i+1);
          // The model is cloned only once, just before the first added edge, so the input model is
          // never modified.
          if(newModel == model)
            newModel = (Model) model.clone();
          // New edges go into group 1, which the default classifier counts as boundary.
          newModel.addEdge(1, new LineSeg3D(p0, p1));
        }
      }
    } catch (Throwable t) {
      // Any Throwable, including errors, is printed and the original model is returned, discarding
      // edges already added to the clone.
      t.printStackTrace();
      return model;
    }
    return newModel;
  }
}
