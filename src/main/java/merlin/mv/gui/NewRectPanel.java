/*
 * Builds a rectangle-creation panel: the superclass sections first, then a location section with
 * X/Y fields for two corner points, then any caller-supplied sections, then a Create button. The
 * location section copies the RectBuilder's P1 and P2 into its fields when they are set. The
 * Create button reads the same four fields, writes both points to the builder and then calls
 * complete. The button panel holds a reference to the location panel, so both work on one set of
 * fields and on the outer panel's builder.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

public
class NewRectPanel extends NewPlanarGeomPanel<RectBuilder> {
    private LocationPanel d_locPan;
    private CreateBtnPanel d_createPan;

    /** @param panels additional sections placed after the location panel. */
    public NewRectPanel(MerlinData data, guiPanel... panels) {
        super(data, SHOW_Z);
        addSeparator();
        d_locPan = new LocationPanel();
        addSection(d_locPan);
        // Each extra panel gets its own separator before it, so the sections appear in argument
        // order between the location fields and the Create button.
        if (panels.length > 0)
            for (guiPanel panel : panels) {
                addSeparator();
                addSection(panel);
            }
        // Added last, and given the location panel so its callback reads exactly the fields the
        // user sees.
        d_createPan = new CreateBtnPanel(d_locPan);
        addSection(d_createPan);
    }


    public static
    class LocationPanel extends APropEditPanel<RectBuilder> {
        /**
         * Corner coordinates, each starting at 0 in Geometry.LENGTH_UNIT; (x1, y1) becomes P1 and
         * (x2, y2) becomes P2 when Create is pressed.
         */
        private final guiUnitDoubleField
                        d_x1 = initValueField(new MerlinUDF(0d, Geometry.LENGTH_UNIT)),
                        d_y1 = initValueField(new MerlinUDF(0d, Geometry.LENGTH_UNIT)),
                        d_x2 = initValueField(new MerlinUDF(0d, Geometry.LENGTH_UNIT)),
                        d_y2 = initValueField(new MerlinUDF(0d, Geometry.LENGTH_UNIT));

        public LocationPanel() {
            // The two RectBuilder keys P1_SET and P2_SET are handed to the superclass as the
            // properties this section is tied to.
            super(RectBuilder.P1_SET, RectBuilder.P2_SET);

            // Stuff that will be initialized and laid out below.
            guiLabel x1Label,  y1Label, 
                     x2Label,  y2Label;

            {   x1Label = new guiLabel(Intl.intl("X1:"));
                y1Label = new guiLabel(Intl.intl("Y1:"));
                x2Label = new guiLabel(Intl.intl("X2:"));
                y2Label = new guiLabel(Intl.intl("Y2:"));
            }


            guiPanel locPan;
            {   locPan = new guiPanel();
                locPan.setLayout(new GridBagLayout());
                int row;
                row = 0;
                // Row 0 holds P1's X and Y label/field pairs in columns 0–3; row 1 repeats the
                // same layout for P2.
                GridBagUtil.add(locPan, x1Label, 0, row, 1, 1, 0, 6, 0, 0, 0, 0d, 0d, 17);
                GridBagUtil.add(locPan, d_x1,    1, row, 1, 1, 0, 6, 0, 0, 0, 0d, 0d, 17);
                GridBagUtil.add(locPan, y1Label, 2, row, 1, 1, 0, 12, 0, 0, 0, 0d, 0d, 17);
                GridBagUtil.add(locPan, d_y1,    3, row, 1, 1, 0, 6, 0, 0, 0, 0d,0d, 17);

                ++row;
                GridBagUtil.add(locPan, x2Label, 0, row, 1, 1, 6, 6, 0, 0, 0, 0d, 0d, 17);
                GridBagUtil.add(locPan, d_x2,    1, row, 1, 1, 6, 6, 0, 0, 0, 0d, 0d, 17);
                GridBagUtil.add(locPan, y2Label, 2, row, 1, 1, 6, 12, 0, 0, 0, 0d, 0d, 17);
                GridBagUtil.add(locPan, d_y2,    3, row, 1, 1, 6, 6, 0, 0, 0, 0d, 0d, 17);
            }
            
            // The whole coordinate grid goes into a single cell of this panel, at column 1, row 0.
            GridBagUtil.add(this, locPan, 1, 0, 1, 1, 0, 6, 0, 0, 0, 0d, 0d, 17);
        }

        @Override
        protected
        void updateFromProps(RectBuilder props) {
            // Each point is copied only when it is set, so a null P1 or P2 leaves its two fields
            // at their previous values (0 at first).
            if (props.getP1() != null) {
                d_x1.setValue(new UnitDouble(props.getP1().x, Geometry.LENGTH_UNIT));
                d_y1.setValue(new UnitDouble(props.getP1().y, Geometry.LENGTH_UNIT));
            }
            if (props().getP2() != null) {
                d_x2.setValue(new UnitDouble(props.getP2().x, Geometry.LENGTH_UNIT));
                d_y2.setValue(new UnitDouble(props.getP2().y, Geometry.LENGTH_UNIT));
            }
        }

        /**
         * Toggles all four coordinate fields together; the Create button is not touched here.
         */
        public
        void setEditable(boolean editable) {
            d_x1.setEditable(editable);
            d_y1.setEditable(editable);
            d_x2.setEditable(editable);
            d_y2.setEditable(editable);
        }
    } // class LocationPanel


    private class CreateBtnPanel extends guiPanel {
        private JButton d_createBtn;
        private LocationPanel d_locPan;

        public CreateBtnPanel(LocationPanel locPan) {
            super(new GridBagLayout());
            d_locPan = locPan;
            d_createBtn = (JButton) initButton(
                    new JButton(Intl.intl("Create")),
                    new IPropEditCommand() {
                        @Override
                        public void updateProp(Component focInitiator, boolean modified) {
                            // init P1.
                            double x1 = ((UnitDouble) d_locPan.d_x1.getValue()).getValue(
                                    Geometry.LENGTH_UNIT);
                            double y1 = ((UnitDouble) d_locPan.d_y1.getValue()).getValue(
                                    Geometry.LENGTH_UNIT);
                            props().setP1(new Point2d(x1, y1), true);

                            // init P2
                            double x2 = ((UnitDouble) d_locPan.d_x2.getValue()).getValue(
                                    Geometry.LENGTH_UNIT);
                            double y2 = ((UnitDouble) d_locPan.d_y2.getValue()).getValue(
                                    Geometry.LENGTH_UNIT);
                            props().setP2(new Point2d(x2, y2), true);

                            // complete runs only after both corners have been written, and
                            // receives the component that triggered the command.
                            props().complete(focInitiator);
                        } // updateProp
                    }); // callback, button
            GridBagUtil.add(this,
                    d_createBtn, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0d, 0d, 17);
        }
    } // CreateBtnPanel
}
