/*
 * Swing panel that edits an ordered list of 3D points in a table with X, Y and an optional Z
 * column, shown in the application's current length unit. load, setPoint and addPoint convert
 * values from Geometry.LENGTH_UNIT into display units. save and validateData convert them back,
 * and use a zero Z when the Z column is hidden. The table model is the only store of points:
 * insertions and removals shift cell values row by row. When fix is requested, validation can
 * remove consecutive duplicates; with autoWrap, a last point equal to the first also counts as a
 * duplicate.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

public
class PointListEditor
extends guiPanel
{
  private final guiDefaultTableModel d_model;
  private final guiTable d_table;
  private final boolean d_autoWrap;
  private final boolean d_showZ;
  /**
   * Zero in the length unit that is current when the editor is built; it is used as the Z of every
   * point when the Z column is hidden.
   */
  private final UnitDouble d_defaultZ = new UnitDouble(0.0, MerlinApp.getApp().getUnitSystem().getLength());
  
  public
  PointListEditor(boolean autoWrap, boolean showZ, int numRows, boolean create)
  {
    super(new GridBagLayout());
    setMinimumSize(new Dimension(100, 100));
    d_autoWrap = autoWrap;
    d_showZ = showZ;
    Class[] colClasses;
    String[] colTitles;

    if (d_showZ) {
      colClasses = new Class[] {
          UnitDouble.class,
          UnitDouble.class,
          UnitDouble.class,
      };
      colTitles = new String[] {
          Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z")
      };
    }
    else {

      colClasses = new Class[] {
          UnitDouble.class,
          UnitDouble.class
      };
      colTitles = new String[] {
          Intl.intl("X"), Intl.intl("Y")
      };

    }

    guiTableEditor ted;

    if (create) {
      ted = new guiTableEditor(
                    guiTableUtil.fixedColumnTable(colTitles, colClasses), numRows);
    } else {
      ted = new guiTableEditor(
                    guiTableUtil.fixedColumnTable(colTitles, colClasses, 0), numRows);
    }

    d_table = ted.getTable();

    // A single editor instance is shared by all coordinate columns, so every cell is edited in the
    // same length unit.
    guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getLength());

    d_table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
    d_table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
    if (d_showZ)
      d_table.getColumnModel().getColumn(2).setCellEditor(cellEditor);

    d_table.setPreferredScrollableViewportSize(new Dimension(200, 120));
    ted.setPreferredSize(new Dimension(350, 100));
    d_table.setNullValuesAllowed(false);

    d_model = (guiDefaultTableModel) d_table.getModel();

    GridBagUtil.add(this, ted,
        1, 0, 1, 1, 0, 0, 0, 0, 1, 1., 1., GridBagConstraints.NORTHWEST);
    
  }

  public boolean getShowZ() { return d_showZ; }

  /**
   * An empty call leaves the selection as it is. Otherwise the selection is replaced by exactly
   * the listed rows; for example, markRows(2, 5) selects rows 2 and 5 only.
   */
  public void
  markRows(int ...rows)
  {
    if (rows.length > 0) {
      d_table.getSelectionModel().clearSelection();
      for (int i : rows)
        d_table.getSelectionModel().addSelectionInterval(i, i);
    }
  }

  public int getNumPoints() { return d_model.getRowCount(); }

  public void
  load(Collection<Point3d> pnts)
  {
    // Resizing first gives every point index a row before setPoint writes to it.
    d_model.setRowCount(pnts.size());
    int row = d_table.getRowCount() - 1;
    d_table.setValueAt(null, row, 0);
    d_table.setValueAt(null, row, 1);
    if (d_showZ)
      d_table.setValueAt(null, row, 2);
    int i = 0;
    for (Point3d p : pnts)
      setPoint(p, i++);
  }

  /**
   * Writes straight to the model, so row i must already exist; each coordinate is converted from
   * Geometry.LENGTH_UNIT to the display length unit.
   */
  public void
  setPoint(Point3d p, int i)
  {
    Unit unit = MerlinApp.getApp().getUnitSystem().getLength();
    d_model.setValueAt(UnitDouble.from(p.x, Geometry.LENGTH_UNIT, unit), i, 0);
    d_model.setValueAt(UnitDouble.from(p.y, Geometry.LENGTH_UNIT, unit), i, 1);
    if (d_showZ)
      d_model.setValueAt(UnitDouble.from(p.z, Geometry.LENGTH_UNIT, unit), i, 2);
  }

  public void
  addPoint(Point3d p, int i)
  {
    // Copies from the bottom up so each value is moved before its row is overwritten. For example,
    // rows A,B,C with i=1 become A,p,B,C.
    for (int row = d_model.getRowCount() - 1; row >= i; row--) {
      d_model.setValueAt(d_model.getValueAt(row, 0), row + 1, 0);
      d_model.setValueAt(d_model.getValueAt(row, 1), row + 1, 1);
      if (d_showZ)
        d_model.setValueAt(d_model.getValueAt(row, 2), row + 1, 2);
    }
    setPoint(p, i);
  }


  @Override
  public boolean
  validateData(boolean show, boolean fix)
  {

    if(!super.validateData(show, fix))
      return false;

    if (!d_table.validateData(show, fix))
      return false;

    // Duplicates are only searched for when fix is true; otherwise, passing the table check is
    // enough.
    if (fix) {

      List<Integer> dups = new ArrayList<Integer>();

      Point3d top = null;
      Point3d prev = null;

      for (int i = 0; i < d_model.getRowCount(); ++i) {

        UnitDouble x = (UnitDouble) d_model.getValueAt(i, 0);
        UnitDouble y = (UnitDouble) d_model.getValueAt(i, 1);
        UnitDouble z = d_showZ ? (UnitDouble) d_model.getValueAt(i, 2) : d_defaultZ;

        assert null != x && null != y && null != z;

        final Point3d cur = new Point3d(
            x.getValue(Geometry.LENGTH_UNIT),
            y.getValue(Geometry.LENGTH_UNIT),
            z.getValue(Geometry.LENGTH_UNIT));

        if (null == top)
          top = cur;

        // Only consecutive equal points are flagged, and the later row is recorded. For example,
        // A,A,B gives [1], while A,B,A gives nothing here.
        if (cur.equals(prev))
          dups.add(i);

        prev = cur;

      }

      // With autoWrap, a closing point equal to the first is also dropped; for example, A,B,C,A
      // marks row 3.
      if (d_autoWrap && null != prev && prev.equals(top)) {
        dups.add(d_model.getRowCount() - 1);
      }

      if (!dups.isEmpty()) {
        int o = JOptionPane.showConfirmDialog(
            SwingUtilities.getWindowAncestor(this),
            Intl.intl("Points table contains duplicate entries. Would you like to remove the duplicates?"),
            Intl.intl("Duplicate Points"),
            JOptionPane.YES_NO_CANCEL_OPTION
            );
        // Rows are removed from the highest index down so earlier indices stay valid. No keeps the
        // rows and passes validation; Cancel or closing the dialog fails it.
        if (o == JOptionPane.YES_OPTION)
          for (int i = dups.size() - 1; i >= 0; --i)
            d_model.removeRow(dups.get(i));
        else if (o != JOptionPane.NO_OPTION)
          return false;
      }

    }

    return true;

  }

  /**
   * Returns null as soon as any X, Y or visible Z cell is empty; otherwise it returns the points
   * in table order, in Geometry.LENGTH_UNIT.
   */
  public List<Point3d>
  save()
  {
    List<Point3d> pnts = new ArrayList<Point3d>();
    for (int i = 0; i < d_model.getRowCount(); ++i) {
      UnitDouble x = (UnitDouble) d_model.getValueAt(i, 0);
      UnitDouble y = (UnitDouble) d_model.getValueAt(i, 1);
      UnitDouble z =  d_showZ ? (UnitDouble) d_model.getValueAt(i, 2) : d_defaultZ;
      if (null == x || null == y || null == z)
        return null;
      pnts.add(new Point3d(
          x.getValue(Geometry.LENGTH_UNIT),
          y.getValue(Geometry.LENGTH_UNIT),
          z.getValue(Geometry.LENGTH_UNIT)));
    }
    return pnts;
  }

  public TableModel
  getModel()
  {
    return d_model;
  }

  public void
  removePoint(int i)
  {
    if (i > d_model.getRowCount())
      return;

    int lastRow = d_model.getRowCount();
    // Each following row moves up one, and then the now-repeated last row is removed. For example,
    // A,B,C,D with i=1 becomes A,C,D.
    for (int row = i; row < lastRow -1; row++) {

      d_model.setValueAt(d_model.getValueAt(row+1, 0), row, 0);
      d_model.setValueAt(d_model.getValueAt(row+1, 1), row, 1);
      if (d_showZ)
        d_model.setValueAt(d_model.getValueAt(row+1, 2), row, 2);

    }
    d_model.removeRow(lastRow - 1);
  }

  public void
  selectRow(int i)
  {
    if (i > d_model.getRowCount())
      return;

    d_table.setRowSelectionInterval(i, i);

    // The selection covers every visible coordinate column of the row: 0 to 1 without Z, 0 to 2
    // with it.
    if (!d_showZ)
      d_table.setColumnSelectionInterval(0, 1);
    else
      d_table.setColumnSelectionInterval(0, 2);

  }

  public void
  clearSelection()
  {
    d_table.clearSelection();
  }

  public ListSelectionModel
  getSelectionModel()
  {
    return d_table.getSelectionModel();
  }

  public int[]
  getSelectedRows()
  {
    return d_table.getSelectedRows();
  }

}
