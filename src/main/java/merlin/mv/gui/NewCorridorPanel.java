/*
 * Builds the property editor for a CorridorBuilder as a stack of sections. Each section is an
 * APropEditPanel that copies its fields to the builder in updateToProps and back in
 * updateFromProps, and registers the builder change keys passed to its super constructor. The mode
 * given at construction decides the stack: ONE_POINT corridors get one location section plus a
 * termination section, and other modes get two location sections and no termination. Termination
 * choices are ITermInfo objects, each pairing a criterion class with an input field and converting
 * between them in Geometry.LENGTH_UNIT.
 */
package merlin.mv.gui;

import static merlin.Intl.intl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.vecmath.Point3d;

import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorBuilder.Mode;
import merlin.builders.CorridorUtil.ITermCriteria;
import merlin.builders.CorridorUtil.LengthTermCrit;
import merlin.builders.CorridorUtil.RiseTermCrit;
import merlin.builders.CorridorUtil.RunTermCrit;
import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

@SuppressWarnings("serial")
public class NewCorridorPanel<T extends CorridorBuilder> extends APropEditPanel<T> {
//  ========================================================================
//  data
  private CorridorBuilder.Mode d_mode;
//  ========================================================================
//  constructors
  public NewCorridorPanel(CorridorBuilder.Mode mode,
                          List<? extends APropEditPanel<T>> customPanels,
                          List<? extends ITermInfo> customTerms) {
    // The mode is read only in this constructor, to pick which sections are built.
    d_mode = mode;
    // a null entry stands for a separator
    final List<APropEditPanel<T>> panels = new ArrayList<APropEditPanel<T>>();
    // Example, ONE_POINT with one custom panel: Loc1, separator, Width, separator, custom,
    // separator, Termination, separator, Create. Other modes use X1/Y1/Z1 and X2/Y2/Z2 location
    // sections instead of Loc1 and drop Termination.
    if (d_mode == Mode.ONE_POINT)
      panels.add(new Loc1Panel());
    else {
      panels.add(new Loc1Panel(intl("X1"), intl("Y1"), intl("Z1")));
      panels.add(new Loc2Panel());
    }
    panels.add(null);
    panels.add(new WidthPanel());
    // Each caller-supplied panel gets its own preceding separator, so an empty list adds nothing
    // here.
    for (APropEditPanel<T> pnl : customPanels) {
      panels.add(null);
      panels.add(pnl);
    }
    // customTerms is used only in this branch and is ignored in other modes; TerminationPanel
    // selects its first entry, so here the list must not be empty.
    if (d_mode == Mode.ONE_POINT) {
      panels.add(null);
      panels.add(new TerminationPanel(customTerms));
    }
    panels.add(null);
    panels.add(new CreatePanel());
    // Nulls become separators and everything else becomes a section, in list order.
    for (APropEditPanel<T> pnl : panels) {
      if (pnl == null)
        addSeparator();
      else
        addSection(pnl);
    }
  }
//  ------------------------------------------------------------------------
//  static methods
  private static UnitPoint3D convert(Point3d v) {
    // Wraps a raw point as a UnitPoint3D in Geometry.LENGTH_UNIT, passing null through so callers
    // can test for an unset point.
    return (v == null)?(null):
      (new UnitPoint3D(v.x, v.y, v.z, Geometry.LENGTH_UNIT));
  }
  /**
   * Inverse of the method above: expresses the unit point in Geometry.LENGTH_UNIT, again passing
   * null through.
   */
  private static Point3d convert(UnitPoint3D up) {
    return (up == null)?(null):(up.getValue(Geometry.LENGTH_UNIT));
  }
//  ------------------------------------------------------------------------
//  methods
  protected List<ATermInfo<? extends ITermCriteria, guiUnitDoubleField>> getTermInfos() {
    // Builds new instances on every call, in the order run, rise, length, so each call's entries
    // have their own input fields.
    return Arrays.<ATermInfo<? extends ITermCriteria, guiUnitDoubleField>>asList(
      new NewCorridorPanel.RunTerm(),
      new NewCorridorPanel.RiseTerm(),
      new NewCorridorPanel.LengthTerm());
  }
//  ========================================================================
//  inner class
  private class WidthPanel extends APropEditPanel<T> {
    private final guiUnitDoubleField d_width;
    private final guiUnitDoubleField d_door1Width;
    private final guiUnitDoubleField d_door2Width;
    public WidthPanel() {
      // Registers the corridor width key and both door-width keys; the corridor width starts at 48
      // inches.
      super(CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.DOOR1_WIDTH_CHANGED, CorridorBuilder.DOOR2_WIDTH_CHANGED);
      d_width = initValueField(new MerlinUDF(48., NonSI.INCH));
      d_door1Width = initValueField(new MerlinUDF(1., NonSI.INCH));
      // Each door field is built with a 1-inch value, then EgressCorridor.DOOR_STAIR_WIDTH is
      // registered as an alias with the localized WIDTH text and selected, so the field starts on
      // that alias instead of the 1-inch number.
      d_door1Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, intl("WIDTH"), "");
      d_door1Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
      d_door2Width = initValueField(new MerlinUDF(1., NonSI.INCH));
      d_door2Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, intl("WIDTH"), "");
      d_door2Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
      d_width.setColumns(9);
      d_door1Width.setColumns(9);
      d_door2Width.setColumns(9);
      final GridBagHelper h = new GridBagHelper(this);
      h.addRow(intl("Width:"), d_width);
      h.addRow(intl("Door1 Width:"), d_door1Width);
      h.addRow(intl("Door2 Width:"), d_door2Width);
    }
    protected void updateToProps(T props) {
      // All three setters run inside one pause/resume pair on the builder.
      props.pause();
      props.setWidth((UnitDouble)(d_width.getValue()));
      props.setDoor1Width((UnitDouble)(d_door1Width.getValue()));
      props.setDoor2Width((UnitDouble)(d_door2Width.getValue()));
      props.resume();
    }
    protected void updateFromProps(T props) {
      d_width.setValue(props.getWidth());
      d_door1Width.setValue(props.getDoor1Width());
      d_door2Width.setValue(props.getDoor2Width());
    }
  }
//  ------------------------------------------------------------------------
  private class Loc1Panel extends LocationPanel<T> {
    public Loc1Panel() {
      // The no-argument form labels the axes X, Y, Z; the constructor's non-ONE_POINT branch
      // passes X1, Y1, Z1 instead.
      this(intl("X"), intl("Y"), intl("Z"));
    }
    public Loc1Panel(String xL, String yL, String zL) {
      super(xL, yL, zL, CorridorBuilder.POINT_SET);
    }
    public void updateFromProps(T props) {
      // Edits builder point 0; an unset point leaves the fields showing their previous values
      // rather than clearing them.
      UnitPoint3D loc = NewCorridorPanel.convert(props.getPoint(0));
      if (loc != null)
        setValue(loc);
    }
    public void updateToProps(T props) {
      props.setPoint(0, NewCorridorPanel.convert(getValue()), true);
    }
  }
//  ------------------------------------------------------------------------
  private class Loc2Panel extends LocationPanel<T> {
    public Loc2Panel() {
      super(intl("X2"), intl("Y2"), intl("Z2"), CorridorBuilder.POINT_SET);
    }
    public void updateFromProps(T props) {
      // The second location is builder point 2, and as in Loc1Panel an unset point keeps the
      // current field values. This section is built only outside ONE_POINT mode, and the asserts
      // check that the builder is in TWO_POINT.
      assert (props.getMode() == Mode.TWO_POINT);
      UnitPoint3D loc = NewCorridorPanel.convert(props.getPoint(2));
      if (loc != null)
        setValue(loc);
    }
    public void updateToProps(T props) {
      assert (props.getMode() == Mode.TWO_POINT);
      props.setPoint(2, NewCorridorPanel.convert(getValue()), true);
    }
  }
//  ------------------------------------------------------------------------
  private class TerminationPanel extends APropEditPanel<T> {
    private final List<? extends ITermInfo> d_termInfos;
    private final List<guiRadioButton> d_rButtons;
    /**
     * Index i of d_rButtons matches index i of d_termInfos; both update methods rely on this
     * pairing.
     */
    public TerminationPanel(List<? extends ITermInfo> termList) {
      super(CorridorBuilder.TERM_CRITERIA_CHANGED);
      d_termInfos = termList;
      d_rButtons = new ArrayList<guiRadioButton>(d_termInfos.size());
      for (ITermInfo termInfo : d_termInfos) {
        guiRadioButton rB = super.initButton(new guiRadioButton(termInfo.getDesc()));
        d_rButtons.add(rB);
        LinkStatus.link(rB, termInfo.getComponent());
        if (termInfo.getComponent() instanceof guiValueField<?>)
          super.initValueField((guiValueField<?>)(termInfo.getComponent()));
      }
      new guiButtonGroup(d_rButtons.toArray(new guiRadioButton[d_rButtons.size()]));
      // The group makes the buttons mutually exclusive; get(0) requires at least one term.
      d_rButtons.get(0).setSelected(true);
      // lay the terms out in a roughly square grid
      final GridBagHelper h = new GridBagHelper(this);
      h.d_rowSpace = 3;
      // Rows are the ceiling of the square root of the count, and the number per row is the
      // ceiling of count over rows. For 3 terms this gives 2 rows of 2 per row, so the rows hold 2
      // and 1; for 5 terms, 3 rows of 2, holding 2, 2 and 1.
      final int nrows = (int)Math.ceil(Math.sqrt(d_termInfos.size()));
      final int ctPerRow = (int)Math.ceil((double)(d_termInfos.size())/(double)nrows);
      assert (nrows*ctPerRow >= d_termInfos.size());
      int ctLeft = d_termInfos.size();
      for (int row = 0; row < nrows; ++row) {
        // i0 is the index of the first term not yet placed, and nct lets the last row take only
        // what is left.
        final int i0 = d_termInfos.size() - ctLeft;
        final int nct = Math.min(ctLeft,ctPerRow);
        for (int col = 0; col < nct; ++col) {
          h.d_colSpace = 9;
          h.addCol(d_rButtons.get(i0+col));
          h.d_colSpace = 3;
          h.addCol(d_termInfos.get(i0+col).getComponent());
        }
        h.nextRow();
        ctLeft -= nct;
      }
    }
    protected void updateToProps(T props) {
      assert (props.getMode() == Mode.ONE_POINT);
      ITermCriteria tc = null;
      // Only the first selected button counts. If none is selected, tc stays null and the
      // builder's criteria are left unchanged.
      for (int i = 0; i < d_rButtons.size(); ++i) {
        if (d_rButtons.get(i).isSelected()) {
          tc = d_termInfos.get(i).save(NewCorridorPanel.this);
          break;
        }
      }
      if (tc != null)
        props.setTermCriteria(tc);
    }
    protected void updateFromProps(T props) {
      assert (props.getMode() == Mode.ONE_POINT);
      final ITermCriteria tc = props.getTermCriteria();
      for (int i = 0; i < d_termInfos.size(); ++i) {
        final ITermInfo terminfo = d_termInfos.get(i);
        // isInstance is false for a null criterion, so a builder without criteria changes nothing
        // here. If several types match, every matching term loads the values and the last match
        // stays selected.
        if (terminfo.getType().isInstance(tc)) {
          d_rButtons.get(i).setSelected(true);
          terminfo.load(tc);
        }
      }
    }
  }
//  ------------------------------------------------------------------------
  private class CreatePanel extends APropEditPanel<T> {
    private final JButton d_createButton = new JButton(intl("Create"));
    public CreatePanel() {
      // Refreshed on VALIDITY_CHANGES so the button is enabled only while the builder reports
      // itself valid.
      super(CorridorBuilder.VALIDITY_CHANGES);
      d_createButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          props().finish(d_createButton);
        }
      });
      add(d_createButton);
    }
    public void updateFromProps(T props) {
      d_createButton.setEnabled(props.isValid());
    }
    /**
     * Holds no editable value, so there is nothing to write back.
     */
    public void updateToProps(T props) {
    }
  }
//  ========================================================================
//  local interfaces
  protected static interface ITermInfo<TermT extends ITermCriteria, CompT extends JComponent> {
    /**
     * load fills the component from a criterion, and save builds a new criterion from the
     * component's current value.
     */
    public CompT getComponent();
    public Class<TermT> getType();
    public void load(TermT termcriteria);
    public TermT save(NewCorridorPanel<?> panel);
    public String getDesc();
  }
//  ------------------------------------------------------------------------
  protected static abstract class ATermInfo<T extends ITermCriteria, CompT extends JComponent> implements ITermInfo<T,CompT> {
    /**
     * Holds the class, component and label; subclasses add only load and save.
     */
    private final Class<T> d_type;
    private final CompT d_component;
    private final String d_desc;
    public ATermInfo(Class<T> type, CompT component, String desc) {
      d_type = type;
      d_component = component;
      d_desc = desc;
    }
    public CompT getComponent() {
      return d_component;
    }
    public Class<T> getType() {
      return d_type;
    }
    public String getDesc() {
      return d_desc;
    }
  }
//  ------------------------------------------------------------------------
  protected static class RunTerm extends ATermInfo<RunTermCrit, guiUnitDoubleField> {
    public RunTerm() {
      // Starts at 5 m and is bounded by DoubleVR.above(0., false). save converts whatever unit the
      // field shows into Geometry.LENGTH_UNIT, and load displays d_maxRun back in that unit.
      super(RunTermCrit.class,
            new MerlinUDF(5., DoubleVR.above(0.,false), SI.METER),
            intl("Total Run:"));
      getComponent().setColumns(6);
    }
    public RunTermCrit save(NewCorridorPanel<?> panel) {
      return new RunTermCrit(((UnitDouble)(getComponent().getValue())).getValue(Geometry.LENGTH_UNIT));
    }
    public void load(RunTermCrit data) {
      getComponent().setValue(new UnitDouble(data.d_maxRun, Geometry.LENGTH_UNIT));
    }
  }
//  ------------------------------------------------------------------------
  protected static class RiseTerm extends ATermInfo<RiseTermCrit, guiUnitDoubleField> {
    public RiseTerm() {
      // Same pattern as RunTerm with a 3 m default, mapped to RiseTermCrit.d_rise.
      super(RiseTermCrit.class,
            new MerlinUDF(3., DoubleVR.above(0.,false), SI.METER),
            intl("Total Rise:"));
      getComponent().setColumns(6);
    }
    public RiseTermCrit save(NewCorridorPanel<?> panel) {
      return new RiseTermCrit(((UnitDouble)(getComponent().getValue())).getValue(Geometry.LENGTH_UNIT));
    }
    public void load(RiseTermCrit data) {
      getComponent().setValue(new UnitDouble(data.d_rise, Geometry.LENGTH_UNIT));
    }
  }
//  ------------------------------------------------------------------------
  protected static class LengthTerm extends ATermInfo<LengthTermCrit, guiUnitDoubleField> {
    public LengthTerm() {
      // Same pattern with a 5 m default, mapped to LengthTermCrit.d_maxLength.
      super(LengthTermCrit.class,
            new MerlinUDF(5., DoubleVR.above(0.,false), SI.METER),
            intl("Total Length:"));
      getComponent().setColumns(6);
    }
    public LengthTermCrit save(NewCorridorPanel<?> panel) {
      return new LengthTermCrit(((UnitDouble)(getComponent().getValue())).getValue(Geometry.LENGTH_UNIT));
    }
    public void load(LengthTermCrit data) {
      getComponent().setValue(new UnitDouble(data.d_maxLength, Geometry.LENGTH_UNIT));
    }
  }
}
