/*
 * Configures the corridor-creation panel for stairs by adding a tread rise/run section and five
 * ways to end the stair: step count, run, rise, length or a plane. Each termination option loads
 * its control from a criterion object and saves the control back into a new criterion. The
 * step-count option reads the builder's current tread rise when it saves, so the value from the
 * rise/run section feeds into that criterion. Rise and run edits reach the builder between pause
 * and resume calls.
 */
package merlin.mv.gui;

import java.util.Arrays;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorUtil;
import merlin.builders.StairBuilder;
import merlin.builders.StairUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public
class NewStairPanel extends NewCorridorPanel<StairBuilder> {
    public
    NewStairPanel(final CorridorBuilder.Mode mode) {
        // The first list adds the rise/run section; the second lists the termination choices,
        // where StepTerm and PlaneTerm are defined here and the other three come from
        // NewCorridorPanel.
        super(mode,
                Arrays.asList(new RiseRunPanel()),
                Arrays.asList(new StepTerm(),
                            new NewCorridorPanel.RunTerm(),
                            new NewCorridorPanel.RiseTerm(),
                            new NewCorridorPanel.LengthTerm(),
                            new PlaneTerm()));
    }


    /** Ends the stair at a plane. */
    private static
    class PlaneTerm extends ATermInfo<CorridorUtil.CustomTermCrit, PlanePanel<StairBuilder>> {
        public PlaneTerm() {
            super(CorridorUtil.CustomTermCrit.class, new PlanePanel<StairBuilder>(null), Intl.intl("Plane:"));
        }

        @Override
        public void load(CorridorUtil.CustomTermCrit crit) {
            getComponent().setValue(crit.d_plane);
        }

        @Override
        public CorridorUtil.CustomTermCrit save(NewCorridorPanel<?> np) {
            Plane3d plane = getComponent().getValue();
            // An empty plane control produces no criterion (null) rather than a criterion built on
            // a null plane.
            return plane != null ? new CorridorUtil.CustomTermCrit(plane) : null;
        }
    }


    private static
    class StepTerm extends ATermInfo<StairUtil.StepCountTermCrit, guiDoubleField> {
        public StepTerm() {
            // The step count starts at 17, and DoubleVR.above(0, false) range-checks it from below
            // at 0.
            super(StairUtil.StepCountTermCrit.class,
                  new guiDoubleField(17.0, DoubleVR.above(0, false)),
                  Intl.intl("Step Count:"));
            getComponent().setColumns(6); // HARDCODE
        }

        @Override
        public void load(StairUtil.StepCountTermCrit crit) {
            getComponent().setValue(crit.d_numSteps);
        } // load()

        @Override
        public StairUtil.StepCountTermCrit save(NewCorridorPanel<?> np) {
            // Pairs the step count with the builder's tread rise in LENGTH_UNIT, read at save time
            // (for example 17 steps with the 7 inch default rise). The panel passed in must hold a
            // StairBuilder, or the cast fails.
            return new StairUtil.StepCountTermCrit((Double) getComponent().getValue(),
                    ((StairBuilder) np.props()).getTreadRise().getValue(Geometry.LENGTH_UNIT));
        } // save()
    } // class StepTerm


    private static
    class RiseRunPanel extends APropEditPanel<StairBuilder> {
        /**
         * Defaults of 7 and 11 are entered in inches; the builder receives them as UnitDouble
         * values with that unit attached.
         */
        private final guiUnitDoubleField
                        d_rise = initValueField(new MerlinUDF(7d, NonSI.INCH)),
                        d_run = initValueField(new MerlinUDF(11d, NonSI.INCH));
                        // HARDCODE: defaults for d_rise, d_run

        public RiseRunPanel() {
            super(StairBuilder.TRISE_CHANGED, StairBuilder.TRUN_CHANGED);

            GridBagHelper ghelp = new GridBagHelper(this);
            ghelp.addRow(new Object[] { Intl.intl("Tread Rise:"), d_rise });
            ghelp.addRow(new Object[] { Intl.intl("Tread Run:"), d_run });
        } // ctor

        @Override protected void updateToProps(StairBuilder props) {
            // Both setters run between pause and resume, so the builder handles the rise and run
            // changes together after both values are in place.
            props.pause(); // batch updates
                props.setTreadRise((UnitDouble) d_rise.getValue());
                props.setTreadRun((UnitDouble) d_run.getValue());
            props.resume();
        } // updateToProps()

        @Override protected void updateFromProps(StairBuilder props) {
            // The builder's UnitDouble values go straight into the fields, which show them in
            // their own unit.
            d_rise.setValue(props.getTreadRise());
            d_run.setValue(props.getTreadRun());
        }
    } // class RiseRunPanel


} // class NewStairPanel
