/*
 * Asks for one of three exclusive ways to set Z, each with its own length fields, plus a Flatten
 * box that is enabled only when the selection is not flat. The dialog moves nothing itself: load
 * copies stored choices into the controls, and save builds a new PropertySet from them for the
 * caller to apply. Construction lays out the rows, links each radio button with its fields, and
 * selects the absolute option until load changes it.
 */
package merlin.gui;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.geom.Geometry;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Asks how to move the selected objects vertically: to a height, by an
 * offset, or each to the nearest multiple of a floor height; optionally
 * flattening them.
 */
@SuppressWarnings("serial")
public class SetZDialog extends guiDialog
{
    public enum MoveOption
    {
        /** move to a height */
        MOVE_ABS,
        /** move by an offset */
        MOVE_REL,
        /** move each object to the nearest level of offset + n * multiple */
        MOVE_TO_MULTIPLE
    }

    /**
     * Each key pairs a property name with a default: an absolute move to 0, zero offsets, a
     * multiple of 3 length units, and no flattening.
     */
    public static final IPropertySet.Prop<MoveOption> PROP_MOVE_OPTION =
            new IPropertySet.Prop<MoveOption>("SetZDialog.MOVE_OPTION", MoveOption.MOVE_ABS);
    public static final IPropertySet.Prop<UnitDouble> PROP_MOVE_TO_LOCATION =
            new IPropertySet.Prop<UnitDouble>("SetZDialog.MOVE_TO_LOCATION", new UnitDouble(0, Geometry.LENGTH_UNIT));
    public static final IPropertySet.Prop<UnitDouble> PROP_OFFSET_LOCATION =
            new IPropertySet.Prop<UnitDouble>("SetZDialog.OFFSET_LOCATION", new UnitDouble(0, Geometry.LENGTH_UNIT));
    public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_OFFSET =
            new IPropertySet.Prop<UnitDouble>("SetZDialog.MULTIPLE_OFFSET", new UnitDouble(0, Geometry.LENGTH_UNIT));
    /**
     * With the default scale of 3 and offset of 0, the levels are 0, 3, 6 and so on, so under the
     * MOVE_TO_MULTIPLE rule an object at Z 4.2 goes to the nearest level, 3.
     */
    public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_SCALE =
            new IPropertySet.Prop<UnitDouble>("SetZDialog.MULTIPLE_SCALE", new UnitDouble(3, Geometry.LENGTH_UNIT));
    public static final IPropertySet.Prop<Boolean> PROP_FLATTEN =
            new IPropertySet.Prop<Boolean>("SetZDialog.FLATTEN", false);

    private final guiRadioButton d_absBtn = new guiRadioButton(Intl.intl("Move to Z:"));
    private final guiRadioButton d_relBtn = new guiRadioButton(Intl.intl("Offset by:"));
    private final guiRadioButton d_multBtn = new guiRadioButton(Intl.intl("Move to nearest multiple of:"));
    /**
     * The argument is the unit index passed to MerlinUDF, as in MerlinValueFields.udFld.
     */
    private final MerlinUDF d_absZ = new MerlinUDF(0);
    private final MerlinUDF d_offset = new MerlinUDF(0);
    private final MerlinUDF d_multScale = new MerlinUDF(0);
    private final MerlinUDF d_multOffset = new MerlinUDF(0);
    private final guiCheckBox d_flatten = new guiCheckBox(Intl.intl("Flatten"), false);

    /**
     * @param minZ lowest Z of the objects
     * @param maxZ highest Z of the objects
     * @param multi whether the objects are not flat (only then can they be flattened)
     */
    public SetZDialog(JFrame owner, UnitDouble minZ, UnitDouble maxZ, boolean multi)
    {
        super(owner, Intl.intl("Set Z"), 9);
        // Grouping the three radio buttons lets only one of them be selected at a time.
        new guiButtonGroup(new AbstractButton[] {d_absBtn, d_relBtn, d_multBtn});
        setFieldColumns();
        GridBagHelper h = new GridBagHelper(getDialogPane());
        h.addRow(String.format(Intl.intl("Current Z range: %1$s to %2$s"), minZ, maxZ));
        h.addRow(d_absBtn, d_absZ);
        h.addRow(d_relBtn, d_offset);
        h.addRow(d_multBtn, d_multScale, Intl.intl("plus"), d_multOffset);
        h.addRow(d_flatten);
        h.finalizeRows();
        LinkStatus.link(d_absBtn, d_absZ);
        LinkStatus.link(d_relBtn, d_offset);
        LinkStatus.link(d_multBtn, d_multScale, d_multOffset);
        // load checks this enabled state, so a flat selection can never end up flattened.
        d_flatten.setEnabled(multi);
        d_absBtn.setSelected(true);
        pack();
        setLocationRelativeTo(owner);
    }

    private void setFieldColumns()
    {
        d_absZ.setColumns(8);
        d_offset.setColumns(8);
        d_multScale.setColumns(8);
        d_multOffset.setColumns(8);
    }

    public void load(IPropertySet props)
    {
        // Any stored option other than MOVE_REL or MOVE_TO_MULTIPLE, including MOVE_ABS, selects
        // the absolute button.
        switch (props.get(PROP_MOVE_OPTION)) {
            case MOVE_REL:
                d_relBtn.setSelected(true);
                break;
            case MOVE_TO_MULTIPLE:
                d_multBtn.setSelected(true);
                break;
            default:
                d_absBtn.setSelected(true);
                break;
        }
        d_absZ.setValue(props.get(PROP_MOVE_TO_LOCATION));
        d_offset.setValue(props.get(PROP_OFFSET_LOCATION));
        d_multOffset.setValue(props.get(PROP_MULTIPLE_OFFSET));
        d_multScale.setValue(props.get(PROP_MULTIPLE_SCALE));
        // A stored FLATTEN of true is ignored while the box is disabled, so the next save writes
        // false.
        d_flatten.setSelected(d_flatten.isEnabled() && props.get(PROP_FLATTEN));
    }

    public IPropertySet save()
    {
        PropertySet props = new PropertySet();
        // The option is read from the buttons, checking Offset first and then Multiple, and falls
        // back on MOVE_ABS.
        props.set(PROP_MOVE_OPTION, d_relBtn.isSelected() ? MoveOption.MOVE_REL
                : d_multBtn.isSelected() ? MoveOption.MOVE_TO_MULTIPLE : MoveOption.MOVE_ABS);
        // All four values are saved whatever the option, so the fields of an unchosen option keep
        // their entries the next time the dialog is loaded.
        props.set(PROP_MOVE_TO_LOCATION, d_absZ.getValue());
        props.set(PROP_OFFSET_LOCATION, d_offset.getValue());
        props.set(PROP_MULTIPLE_OFFSET, d_multOffset.getValue());
        props.set(PROP_MULTIPLE_SCALE, d_multScale.getValue());
        props.set(PROP_FLATTEN, d_flatten.isSelected());
        return props;
    }
}
