/*
 * Swing form for editing how occupants are generated: their profile and behavior distributions,
 * whether placement is uniform or random, and how the count is chosen. The count can be a fixed
 * number, a density typed by the user, or a predefined room type picked from a combo box. The set
 * overloads push a spec, count or spacing into the radio buttons and fields. get() reads the
 * selected radio buttons back through getCount and getSpacing into a new OccupancySpec. Spacing is
 * an Integer: 0 means uniform, 1 (or any other value except -1) means random, and null or -1 means
 * neither.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.stat.IUrn;

public
class OccupancyPanel
extends guiPanel
{
  ///////////
  //private//
  ///////////

  private static OccupancyPanel d_panel;

  private final guiRadioButton d_constOccCountRB = new guiRadioButton(Intl.intl("By Number:"));
  private final guiRadioButton d_predefOccAreaRB = new guiRadioButton(Intl.intl("By Room Type:"));
  private final guiRadioButton d_customOccAreaRB = new guiRadioButton(Intl.intl("By Density:"));
  /**
   * Input for the By Number mode; it starts at 50, the same count the constructor installs as its
   * default.
   */
  private final guiIntField d_constOccCountFld = new guiIntField(50, IntVR.above(0, true));
  private final OccTypeCB d_occAreaCB;
  private final guiLabel d_exitsLbl;
  private final MerlinUDF d_densityFld;
  private final DistributionEditor<OccProfile> d_profileDistEd;
  private final DistributionEditor<Behavior> d_behaviorDistEd;

  private final guiRadioButton d_spacingUniform;
  private final guiRadioButton d_spacingRandom;

  //////////
  //public//
  //////////

  public static
  OccupancyPanel getOccupancyPanel(MerlinApp app, MerlinData data)
  {
    // Only the first call uses the given app and data; later calls return the existing panel
    // whatever arguments they pass.
    if (null == d_panel)
      d_panel = new OccupancyPanel(app, data);
    return d_panel;
  }

  private final guiPanel d_countPnl;

  public
  OccupancyPanel(MerlinApp app, MerlinData data)
  {
    super(new GridBagLayout());
    d_occAreaCB = new OccTypeCB(data.occAreas);
    d_exitsLbl = new guiLabel(Intl.intl("Exits:"));
    d_densityFld = new MerlinUDF(2);
    // Densities are limited by IntVR-style range checking to values above 0 in unit SIUS.unit(2).
    UnitDoubleVR vr = UnitDoubleVR.above(new UnitDouble(0.0, SIUS.unit(2)), false);
    d_densityFld.setValueRange(vr);
    d_densityFld.setHorizontalAlignment(SwingConstants.RIGHT);
    d_spacingUniform = new guiRadioButton(Intl.intl("Uniform"));
    d_spacingRandom = new guiRadioButton(Intl.intl("Random"));
    
    // The groups make each set of radio buttons mutually exclusive; they are created for that
    // effect on the buttons and are not stored.
    new guiButtonGroup(new AbstractButton[]{d_constOccCountRB, d_predefOccAreaRB, d_customOccAreaRB});
    new guiButtonGroup(new AbstractButton[]{d_spacingUniform, d_spacingRandom});

    d_profileDistEd = new DistributionEditor<OccProfile>(data, Intl.intl("Profile"), data.profiles, OccProfile.class, null);
    d_behaviorDistEd = new DistributionEditor<Behavior>(data, Intl.intl("Behavior"), data.behaviors, Behavior.class, null);

    TitleSeparator countSep = new TitleSeparator(Intl.intl("Occupant Count"));
    // createCountPanel installs a renderer on d_occAreaCB, so it must run after the combo box is
    // assigned above.
    d_countPnl = createCountPanel(app);

    GridBagHelper gbh = new GridBagHelper(this);
    gbh.addRow(new Object[] {
        Intl.intl("Profile:"), d_profileDistEd, GridBagHelper.REMAINING, 1.0
        });
    gbh.addRow(new Object[] {
        Intl.intl("Behavior:"), d_behaviorDistEd, GridBagHelper.REMAINING, 1.0
        });
    gbh.addRow(new Object[] {
        Intl.intl("Placement:"), d_spacingUniform, d_spacingRandom
        });
    gbh.addFilledRow(countSep);
    gbh.addIdentRow(new Object[] {
        d_countPnl, new double[] {1.0, 1.0}, GridBagHelper.REMAINING
        });
    gbh.finalizeRows();

    // The data's default spec has its count replaced by 50 persons, so a new panel opens with By
    // Number selected and 50 in the field.
    OccupancySpec spec = data.getDefaultOccupancySpec();
    spec.setOccCount(new ConstOccCount(50));
    set(spec, data);

  }

  /**
   * Builds a three-row grid: By Number with its field and "pers" label, then By Density with its
   * field, then By Room Type with its combo box. Each radio button sits in column 0 and its input
   * starts in column 1. LinkStatus.link ties each radio button to the components of its own row.
   */
  private guiPanel
  createCountPanel(MerlinApp app)
  {

    final guiPanel pnl = new guiPanel(new GridBagLayout());

    {
      OccAreaListCellRenderer.RendWithPreview rend;
      rend = new OccAreaListCellRenderer.RendWithPreview(app);
      d_occAreaCB.setRenderer(rend);
    }

    guiLabel pplLabel = new guiLabel(Intl.intl("pers"));

    int row = 0;


    {

      int col = 0;
      // The row counter is advanced only when a radio button is placed, so the column-1 block that
      // follows reuses the same row; the first row is 1, not 0.
      GridBagUtil.add(pnl, d_constOccCountRB,
          col, ++row, 1, 1, 0, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST);

    }

    {

      int col = 1;

      GridBagUtil.add(pnl, d_constOccCountFld,
          col, row, 1, 1, 0, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST);

      GridBagUtil.add(pnl, pplLabel,
          col + 1, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);

    }

    {

      int col = 0;

      GridBagUtil.add(pnl, d_customOccAreaRB,
          col, ++row, 1, 1, 0, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST);

    }

    {

      int col = 1;

      GridBagUtil.add(pnl, d_densityFld,
          col, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);

    }

    {

      int col = 0;

      GridBagUtil.add(pnl, d_predefOccAreaRB,
          col, ++row, 1, 1, 0, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST);

    }

    {

      int col = 1;

      // A width of 3 lets the combo box span columns 1 to 3, under both the count field and its
      // label.
      GridBagUtil.add(pnl, d_occAreaCB,
          col, row, 3, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);

    }

    LinkStatus.link(d_constOccCountRB, new Component[] {d_constOccCountFld, pplLabel});
    LinkStatus.link(d_predefOccAreaRB, new Component[] {d_occAreaCB});
    LinkStatus.link(d_customOccAreaRB, new Component[] {d_densityFld});

    return pnl;

  }

  public guiPanel getCountPanel()
  {
    return d_countPnl;
  }

  /**
   * Fills all three count inputs from the occupancy at once but changes only the spacing buttons,
   * not which count mode is selected. The area is added to the combo box before it is selected so
   * the selection has a matching entry.
   */
  public void
  loadFrom(Occupancy occ, MerlinData data)
  {
    IOccArea area = occ.getOccDensity(data.occAreas);
    d_occAreaCB.add(area);
    d_occAreaCB.setSelectedItem(area);
    d_densityFld.setValue(area.getArea());

    int nOcc = occ.getNumOccupants();

    d_constOccCountFld.setValue(nOcc);

    set(Integer.valueOf(occ.getSpacing()));

  }

  public void
  set(OccupancySpec occSpec, MerlinData data)
  {
    set(Integer.valueOf(occSpec.getSpacing()));
    set(occSpec.getOccCount(), data);
  }

  /**
   * The result holds only count and spacing; callers read the profile and behavior distributions
   * separately through getProfileDist and getBehaviorDist.
   */
  public OccupancySpec
  get()
  {
    OccupancySpec spec = new OccupancySpec();
    spec.setOccCount(getCount());
    spec.setSpacing(getSpacing());
    return spec;
  }

  public IUrn<OccProfile>
  getProfileDist()
  {
    return d_profileDistEd.getValue();
  }

  public void
  setProfileDist(IUrn<OccProfile> dist)
  {
    d_profileDistEd.setValue(dist);
  }

  public IUrn<Behavior>
  getBehaviorDist()
  {
    return d_behaviorDistEd.getValue();
  }

  public void
  setBehaviorDist(IUrn<Behavior> dist)
  {
    d_behaviorDistEd.setValue(dist);
  }

  private void
  showErrorMessage(String title, String msg)
  {
    JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public boolean
  validateData(boolean show, boolean fix)
  {
    if (!super.validateData(show, fix))
      return false;
    return true;
  }

  /**
   * Spacing is applied before the count, in the same order as set(OccupancySpec, MerlinData).
   */
  public void
  set(IOccCount count, int spacing, MerlinData data)
  {
    set(Integer.valueOf(spacing));
    set(count, data);
  }

  public void
  set(Integer spacing)
  {
    // Example: null or -1 clears both placement buttons, 0 selects Uniform, and 1 or 5 selects
    // Random.
    if (null == spacing || spacing == -1) {
      d_spacingRandom.setSelected(false);
      d_spacingUniform.setSelected(false);
    }
    else {
      if (spacing == 0)
        d_spacingUniform.setSelected(true);
      else
        d_spacingRandom.setSelected(true); //Any other nonzero value picks "Random"
    }
  }

  /**
   * Only the input of the matching mode is updated; the other inputs keep their earlier values. A
   * count that is neither ConstOccCount nor IOccArea leaves the panel unchanged.
   */
  public void
  set(IOccCount count, MerlinData data)
  {
    if (null == count) {
      d_constOccCountRB.setSelected(false);
      d_customOccAreaRB.setSelected(false);
      d_predefOccAreaRB.setSelected(false);
    }
    else if (count instanceof ConstOccCount) {
      d_constOccCountRB.setSelected(true);
      d_constOccCountFld.setValue(((ConstOccCount) count).count);
    }
    else if (count instanceof IOccArea) {
      IOccArea area = (IOccArea) count;
      // Custom areas are shown as a typed density, while predefined ones are selected in the
      // room-type combo box.
      if (data.occAreas.isCustom(area)) {
        d_customOccAreaRB.setSelected(true);
        d_densityFld.setValue(area.getArea());
      }
      else { 
        d_predefOccAreaRB.setSelected(true);
        d_occAreaCB.setSelectedItem(area);
      }
    }
  }

  /**
   * Checks the modes in the order number, room type, density and returns null when none is
   * selected. The room-type case returns the combo box's own item object, while the other two
   * cases build new count objects from the field values.
   */
  public IOccCount
  getCount()
  {
    if (d_constOccCountRB.isSelected())
      return new ConstOccCount((Integer) d_constOccCountFld.getValue());
    else if (d_predefOccAreaRB.isSelected())
      return (IOccCount) d_occAreaCB.getSelectedItem();
    else if (d_customOccAreaRB.isSelected())
      return new OccArea((UnitDouble) d_densityFld.getValue());
    else
      return null;
  }

  /**
   * Inverse of set(Integer), but it is not exact: a stored spacing of 3 is shown as Random and
   * comes back as 1.
   */
  public Integer
  getSpacing()
  {
    if (d_spacingRandom.isSelected())
      return 1;
    else if(d_spacingUniform.isSelected())
      return 0;

    return null;
  }
}
