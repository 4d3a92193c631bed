/*
 * Edits one vertex loop by wrapping a single PointListEditor, whose autoWrap is on only when
 * isPolygon is set, so a closing vertex equal to the first is treated as a duplicate. validateData
 * rejects empty cells and, for polygons, fewer than 3 points. When Z is shown, it also rejects
 * points that are not coplanar within 1e-6 and marks those rows when fix is set. load takes the
 * first loop of an IPolygon or a raw point array, and savePolygon builds a new polygon with
 * PolyUtil.newPoly. Most other methods forward directly to the point editor.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import merlin.Intl;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;

public
class PolygonEditor
extends guiPanel
{
  private final PointListEditor d_pointEditor;
  private boolean d_isPolygon;
  public PolygonEditor(boolean showZ, int numRows, boolean isPolygon)
  {
    super(new GridBagLayout());
    d_isPolygon = isPolygon;
    setMinimumSize(new Dimension(350,180));
    d_pointEditor = new PointListEditor(d_isPolygon, showZ, numRows, true);
    GridBagUtil.add(this, d_pointEditor,
        1, 0, 1, 1, 0, 0, 0, 0, 1, 1., 1., GridBagConstraints.NORTHWEST);
  }

  public int getNumSides() { return d_pointEditor.getNumPoints(); }
  public String getGeomName() { return Intl.intl("Polygon"); }
  public guiPanel getPanel() { return this; }

  /**
   * Passing the current point count as the index writes the point just past the last row.
   */
  public void addPoint(Point3d p) { d_pointEditor.setPoint(p, d_pointEditor.getNumPoints()); }

  @Override
  public boolean
  validateData(boolean show, boolean fix)
  {
    if(!super.validateData(show, fix))
      return false;
    Point3d[] pnts = getPoints();
    if (null == pnts) {
      error(show, Intl.intl("Empty cells are not permitted."));
      return false;
    }
    if (d_isPolygon && pnts.length < 3) {
      error(show, Intl.intl("Polygons must have at least 3 points."));
      return false;
    }

    // Without a Z column, save gives every point a Z of zero, so only points with a visible Z need
    // the coplanarity test.
    if (d_pointEditor.getShowZ()) {
      int[] npnts = Util3D.getNonCoplanar(1.e-6, pnts);
      if (npnts.length > 0) {
        // Offending rows are selected only when fix is true; the check fails either way.
        if (fix)
          d_pointEditor.markRows(npnts);
        error(show, Intl.intl("All points must be coplanar."));
        return false;
      }
    }

    return true;

  }

  /**
   * The dialog appears only when show is true; the validation result does not depend on it.
   */
  private void
  error(boolean show, String msg)
  {
    if (show)
      JOptionPane.showMessageDialog(
          guiUtil.getWindow(this),
          msg,
          Intl.intl("Invalid Polygon"),
          JOptionPane.ERROR_MESSAGE);
  }

  private Point3d[]
  getPoints()
  {
    List<Point3d> l = d_pointEditor.save();
    if (null == l)
      return null;
    return l.toArray(new Point3d[l.size()]);
  }

  public void
  load(IPolygon poly)
  {
    if (null == poly) {
      d_pointEditor.load(Collections.<Point3d>emptyList());
      return;
    }
    assert poly.getNumLoops() == 1;
    // Only loop 0 is read; the assert above expects exactly one loop.
    load(PolyUtil.getLoop(poly, 0, false));
  }

  public void
  load(Point3d[] pnts)
  {
    if (null == pnts) {
      d_pointEditor.load(Collections.<Point3d>emptyList());
    } else {
      d_pointEditor.load(Arrays.asList(pnts));
    }
  }

  public IPolygon
  savePolygon()
  {
    final Point3d[] pts = getPoints();
    // Returns null both for empty cells and for a table with no rows.
    return (null == pts || pts.length == 0) ?
        null : PolyUtil.newPoly(pts);
  }

  public Point3d[]
  savePoints()
  {
    return getPoints();
  }

  public TableModel
  getModel()
  {
    return d_pointEditor.getModel();
  }

  public void setPoint(Point3d p, int i) { d_pointEditor.setPoint(p, i); }
  public void addPoint(Point3d p, int i) { d_pointEditor.addPoint(p, i); }
  public void removePoint(int i) { d_pointEditor.removePoint(i); }
  public void selectRow(int i) { d_pointEditor.selectRow(i); }
  public void clearSelection() { d_pointEditor.clearSelection(); }
  public ListSelectionModel getSelectionModel() { return d_pointEditor.getSelectionModel(); }
  public int[] getSelectedRows() { return d_pointEditor.getSelectedRows(); }
  public PointListEditor getPointListEditor() { return d_pointEditor; }

}
