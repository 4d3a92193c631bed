package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** 
 * A component for editing Plane3d objects (Planes in 3D space).
 */
public class PlanePanel<T extends MerlinProps> extends APropEditPanel<T>  {
    /**
     * The two real radio buttons share a group with this hidden one, so selecting it clears both;
     * getValue then returns null.
     */
    private final guiRadioButton d_aaBtn;
    private final guiRadioButton d_customBtn;
    private final guiRadioButton d_dummyBtn = new guiRadioButton();
    private final guiComboBox<String> d_axisCB;
    private final MerlinUDF d_axisValFld;
    private final MerlinUDF d_x, d_y, d_z, d_w;
    
    /**
     * These exact instances fill the axis combo box, and getValue compares the selection to them
     * by reference, so the items must stay these objects.
     */
    private static final String X = Intl.intl("X");
    private static final String Y = Intl.intl("Y");
    private static final String Z = Intl.intl("Z");

    public PlanePanel(String title, Object ...props) { 
        this(title, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"),Intl.intl("W"), props);
    }
    /**
     * The four labels name the Custom fields; the axis-aligned row always uses X, Y and Z.
     */
    public PlanePanel(String title, String xLbl, String yLbl, String zLbl, String wLbl, Object ...props) {
        super(props);
        
        d_aaBtn = initButton(new guiRadioButton(Intl.intl("Axis-aligned")));
        d_axisCB = initComboBox(new guiComboBox<String>(new String[] { X, Y, Z }));
        guiLabel eqLbl = new guiLabel("=");
        d_axisValFld = initValueField(new MerlinUDF(0));
        // The combo, "=" label and value field are tied to the Axis-aligned button, and the four
        // coefficient fields below to the Custom button.
        LinkStatus.link(d_aaBtn, new Component[] { d_axisCB, eqLbl, d_axisValFld });
        
        d_customBtn = initButton(new guiRadioButton(Intl.intl("Custom")));
        guiLabel xLabel = new guiLabel(xLbl+":");
        guiLabel yLabel = new guiLabel(yLbl+":");
        guiLabel zLabel = new guiLabel(zLbl+":");
        guiLabel wLabel = new guiLabel(wLbl+":");
        d_x = initValueField(new MerlinUDF(0));
        d_y = initValueField(new MerlinUDF(0));
        d_z = initValueField(new MerlinUDF(0));
        d_w = initValueField(new MerlinUDF(0));
        LinkStatus.link(d_customBtn, new Component[] { xLabel, d_x, yLabel, d_y, zLabel, d_z, wLabel, d_w });
        
        new guiButtonGroup(new AbstractButton[] { d_dummyBtn, d_aaBtn, d_customBtn });
        
        guiPanel aaPnl = new guiPanel(new GridBagLayout());
        GridBagUtil.add(aaPnl, d_axisCB, 0,0,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(aaPnl, eqLbl, 1,0,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(aaPnl, d_axisValFld, 2,0,1,1,0,0,0,0,0,0,0,17);

        guiPanel customPnl = new guiPanel(new GridBagLayout());
        GridBagUtil.add(customPnl, xLabel, 0,1,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(customPnl, d_x, 1,1,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(customPnl, yLabel, 2,1,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(customPnl, d_y, 3,1,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(customPnl, zLabel, 4,1,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(customPnl, d_z, 5,1,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(customPnl, wLabel, 6,1,1,1,0,0,0,6,0,0,0,17);
        GridBagUtil.add(customPnl, d_w, 7,1,1,1,0,0,0,0,0,0,0,17);
        
        // Row 0 is kept for the title even when there is none, so the two option rows always sit
        // at rows 1 and 2.
        int y = 0;
        if (title!=null)
            GridBagUtil.add(this, new guiLabel(title), 0,y,2,1,0,0,0,6,0,0,0,17);

        y = y + 1;
        GridBagUtil.add(this, d_aaBtn, 0,y,1,1,3,12,0,6,0,0,0,17);
        GridBagUtil.add(this, aaPnl, 1,y,1,1,3,0,0,0,0,0,0,17);

        y = y + 1;
        GridBagUtil.add(this, d_customBtn, 0,y,1,1,3,12,0,6,0,0,0,17);
        GridBagUtil.add(this, customPnl, 1,y,1,1,3,0,0,0,0,0,0,17);

    }

    /**
     * Returns null when neither option is selected or when a field fails validation.
     */
    public Plane3d getValue() {
        if (!d_aaBtn.isSelected() && !d_customBtn.isSelected())
            return null;
        
        if (!validateData(false, false))
            return null;
        
        if (d_aaBtn.isSelected()) {
            double val = ((UnitDouble)d_axisValFld.getValue()).getValue(Geometry.LENGTH_UNIT);
            String axis = (String)d_axisCB.getSelectedItem();

            // Any selection other than X or Y builds a Z plane. The offset is negated so that, for
            // example, X = 2.5 gives Plane3d(1,0,0,-2.5), i.e. x - 2.5 = 0.
            if (axis==X)
                return new Plane3d(1,0,0, -val);
            else if (axis==Y)
                return new Plane3d(0,1,0, -val);
            else
                return new Plane3d(0,0,1, -val);
        } else {
            // The coefficients are passed through unchanged, including w.
            double x = ((UnitDouble)d_x.getValue()).getValue(Geometry.LENGTH_UNIT);
            double y = ((UnitDouble)d_y.getValue()).getValue(Geometry.LENGTH_UNIT);
            double z = ((UnitDouble)d_z.getValue()).getValue(Geometry.LENGTH_UNIT);
            double w = ((UnitDouble)d_w.getValue()).getValue(Geometry.LENGTH_UNIT);
            return new Plane3d(x, y, z, w);
        }
    }
    
    /**
     * True when |x| is within 1e-6 of 1 and y and z are within 1e-6 of 0. The callers reorder the
     * arguments to test each axis in turn.
     */
    private static boolean isConformingPlane(double x, double y, double z) {
        return theUtil.eq(Math.abs(x), 1, 1e-6)
            && theUtil.eq0(y, 1e-6)
            && theUtil.eq0(z, 1e-6);
    }

    public void setValue(Plane3d p) {
        if (p==null) {
            d_dummyBtn.setSelected(true);
            return;
        }
        
        // NaN marks "not axis-aligned". Only a plane matching one of the three tests replaces it.
        double dist = Double.NaN;
        if (isConformingPlane(p.x, p.y, p.z)) {
            d_axisCB.setSelectedItem(X);
            // A normal of -1 flips the sign: (-1,0,0,3) means -x + 3 = 0, so X = 3, while
            // (1,0,0,3) gives X = -3.
            dist = (p.x<0) ? p.w : -p.w;
        } else if (isConformingPlane(p.y, p.x, p.z)) {
            d_axisCB.setSelectedItem(Y);
            dist = (p.y<0) ? p.w : -p.w;
        } else if (isConformingPlane(p.z, p.x, p.y)) {
            d_axisCB.setSelectedItem(Z);
            dist = (p.z<0) ? p.w : -p.w;
        }
        
        if (!Double.isNaN(dist)) {
            d_axisValFld.setValue(new UnitDouble(dist, Geometry.LENGTH_UNIT));
            d_aaBtn.setSelected(true);
        } else {
            d_customBtn.setSelected(true);
        }

        // The Custom fields are filled even for an axis-aligned plane, so switching to Custom
        // shows the same plane.
        d_x.setValue(new UnitDouble(p.x, Geometry.LENGTH_UNIT));
        d_y.setValue(new UnitDouble(p.y, Geometry.LENGTH_UNIT));
        d_z.setValue(new UnitDouble(p.z, Geometry.LENGTH_UNIT));
        d_w.setValue(new UnitDouble(p.w, Geometry.LENGTH_UNIT));
        
        
    }
    


}
