package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * dialog for create elevators
 */
public class NewElevatorDlg extends guiDialog {

	/** the name of the elevator */
	private final guiTextField d_name;

	/** the room that in EVA forms the blue prints of the elevator */
	private final MerlinComboBox<EgressRoom> d_roomCB;

	/** the X direction the elevator moves in */
	private final guiDoubleField d_x;

	/** the Y direction the elevator moves in */
	private final guiDoubleField d_y;

	/** the Z direction the elevator moves in */
	private final guiDoubleField d_z;

	/** the nominal load that the model uses when calculating speeds */
	private final guiUnitDoubleField d_nominalLoad;

	/** distance between the elevators and the bank */
	private final guiUnitDoubleField d_callDistance;

	/** the top floor of the elevator */
	private final MerlinComboBox<Floor> d_topFloorCB;

	/** the bottom floor of the elevator */
	private final MerlinComboBox<Floor> d_bottomFloorCB;

	/** elevator timing parameters */
	private final TimingPnl d_timingPnl;
	
	/** true iff elevator is a double-decked one */
	private final guiCheckBox d_doubleDeck;

	/**
	 * @param parent
	 * @param data
	 */
	public NewElevatorDlg(Window parent, final MerlinData data) {
		super(parent, Intl.intl("New Elevator"), 9);
		d_name = new guiTextField(Intl.intl("Elevator"));
		Predicate<EgressRoom> roomFilter = new Predicate<EgressRoom>() {

			@Override
			public boolean test(EgressRoom obj) {
				// Rooms that already belong to an elevator cannot be the base for a new one.
				return !(obj instanceof ElevatorRoom);
			}

		};
		d_roomCB = new MerlinComboBox<EgressRoom>(data, EgressRoom.class,
				roomFilter) {
			@Override
			protected String getName(MerlinData pDoc, Object pObj) {
				if (pObj instanceof EgressRoom) {
					EgressRoom room = (EgressRoom) pObj;
					Floor flr = ElevatorUtil.getFloor(pDoc, room);
					String flrName = flr.getName();
					// Rooms are listed with their floor, e.g. "Floor 2->Lobby".
					return flrName + "->" + super.getName(pDoc, pObj);
				}
				return super.getName(pDoc, pObj);
			}

		};

		d_x = new guiDoubleField(0);
		d_y = new guiDoubleField(0);
		// The default travel direction is straight up, (0,0,1).
		d_z = new guiDoubleField(1);
		d_x.setColumns(7);
		d_y.setColumns(7);
		d_z.setColumns(7);

		// Nominal load uses the same SIUS unit 9 that load() writes.
		d_nominalLoad = new guiUnitDoubleField(SIUS.unit(9));

		d_topFloorCB = new BasicFloorComboBox(data, Intl.intl("[highest]"));
		d_bottomFloorCB = new BasicFloorComboBox(data, Intl.intl("[lowest]"));

		d_timingPnl = new TimingPnl();

		// Call distance is bounded below by zero.
		d_callDistance = new MerlinUDF(0, DoubleVR.above(0., true));
		d_doubleDeck = new guiCheckBox(Intl.intl("Double-Deck"), false);
		
		GridBagHelper pHelper = new GridBagHelper(getDialogPane());
		pHelper.addRow(new Object[] { Intl.intl("Name:"), d_name, 1.0,
				0 });
		pHelper.addRow(new Object[] { Intl.intl("Nominal Load:"),
				d_nominalLoad, 0 });
		pHelper.addRow(new Object[] { Intl.intl("Elevator Geometry:"),
				d_roomCB, 0 });
		pHelper.addRow(new Object[] { Intl.intl("Travel Direction:"),
				Intl.intl("X:"), d_x, Intl.intl("Y:"), d_y, Intl.intl("Z:"),
				d_z });

		pHelper.addFilledRow(new TitleSeparator(Intl.intl("Elevator Bounds")));
		pHelper.indent();
		pHelper.addRow(new Object[] { Intl.intl("Bottom Floor:"),
				d_bottomFloorCB, 0 });
		pHelper.addRow(new Object[] { Intl.intl("Top Floor:"), d_topFloorCB,
				0 });
		pHelper.unindent();

		pHelper.addFilledRow(new TitleSeparator(Intl.intl("Elevator Timing")));
		pHelper.indent();
		// These fields are added to the dialog's grid; in Swing a component has one parent, so
		// they leave the panel's own layout.
		d_timingPnl.addToLayout(pHelper);
		pHelper.addRow(new Object[] { Intl.intl("Call Distance:"),
				d_callDistance, 0 });
		pHelper.unindent();
		
		pHelper.addFilledRow(new TitleSeparator(Intl.intl("Elevator Type")));
		pHelper.addIdentRow(new Object[]{d_doubleDeck,
				1.0, 0 });
		
		pHelper.finalizeRows();
		// init runs after layout and resets the floor bounds, timing and call distance to their
		// defaults.
		init(data);
	}

	@Override
	public boolean validateData(boolean pShowMessages, boolean pLaxCheck) {
		if (!super.validateData(pShowMessages, pLaxCheck))
			return false;

		EgressRoom baseRoom = (EgressRoom) d_roomCB.getSelectedItem();
		// The elevator connects to floors through the base room's doors, so a room without doors
		// is rejected.
		if (baseRoom.getDoors().isEmpty()) {
			if (pShowMessages)
				showInvalidEntryMessage(
						this,
						Intl.intl("The base room must contain doors that will connect with each floor."));
			return false;
		}

		UnitDouble bottomFloor = getLoc(d_bottomFloorCB);
		UnitDouble topFloor = getLoc(d_topFloorCB);
		// Order is checked only when both bounds are chosen; equal heights are rejected too.
		if (bottomFloor != null && topFloor != null)
			if (bottomFloor.compareTo(topFloor) >= 0) {
				if (pShowMessages)
					showInvalidEntryMessage(
							this,
							Intl.intl("The top floor must be above the bottom floor."));
				return false;
			}
		// A floor with no deep members cannot hold an elevator stop; a null selection does not
		// count as empty.
		if (isSelFloorEmpty(d_bottomFloorCB)) {
			if (pShowMessages)
				showInvalidEntryMessage(this,
						Intl.intl("The bottom floor must not be empty."));
			return false;
		}
		if (isSelFloorEmpty(d_topFloorCB)) {
			if (pShowMessages)
				showInvalidEntryMessage(this,
						Intl.intl("The top floor must not be empty."));
			return false;
		}

		// getTravelDir normalizes this vector, which cannot be done for zero length.
		if (((Double) d_x.getValue()).doubleValue() == 0
				&& ((Double) d_y.getValue()).doubleValue() == 0
				&& ((Double) d_z.getValue()).doubleValue() == 0) {
			if (pShowMessages)
				showInvalidEntryMessage(this,
						Intl.intl("The travel direction must be non-zero."));
			return false;
		}
		return true;
	}

	/**
	 * @param combo
	 * @return true if the given combo box has an empty floor selected
	 */
	private boolean isSelFloorEmpty(MerlinComboBox<Floor> combo) {
		Floor floor = (Floor) combo.getSelectedItem();
		return (floor == null) ? false : floor.getDeepMembers().isEmpty();
	}

	/**
	 * @param combo
	 * @return the working z of the selected floor, or null if none is selected
	 */
	private UnitDouble getLoc(MerlinComboBox<Floor> combo) {
		Floor floor = (Floor) combo.getSelectedItem();
		return (floor != null) ? floor.getWorkingZ() : null;
	}

	/**
	 * setup for creation mode
	 * 
	 * @param pMWData
	 */
	private void init(MerlinData pMWData) {
		d_bottomFloorCB.setSelectedItem(null);
		d_topFloorCB.setSelectedItem(null);
		d_timingPnl.load(ITimingModel.DEF_MODEL);
		// A new UnitDouble is built from the raw value and unit, so the shared default constant is
		// not handed to the field.
		setCallDistance(new UnitDouble(
				Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(),
				Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit()));
	}

	/**
	 * load from copy mode data
	 * 
	 * @param data
	 * @param elevName
	 * @param baseRoom
	 */
	public void load(MerlinData data, String elevName, EgressRoom baseRoom) {
		d_name.setText(elevName);
		d_roomCB.setSelectedItem(baseRoom);

		// update the location of the positions
		Floor baseFloor = ElevatorUtil.getFloor(data, baseRoom);
		UnitDouble loc = baseFloor.getWorkingZ();
		// Widen the chosen bounds to include the base room's floor, e.g. bottom at 3 m and base
		// floor at 0 m makes the base floor the bottom; unset bounds stay unset.
		UnitDouble topFloorZ = getLoc(d_topFloorCB);
		UnitDouble bottomFloorZ = getLoc(d_bottomFloorCB);
		if (topFloorZ != null && loc.compareTo(topFloorZ) > 0)
			d_topFloorCB.setSelectedItem(baseFloor);
		if (bottomFloorZ != null && loc.compareTo(bottomFloorZ) < 0)
			d_bottomFloorCB.setSelectedItem(baseFloor);

		// update the nominal load
		double nominalLoad = Elevator.getNominalLoad(baseRoom.getArea(), 1.);
		// Round to hundredths, then truncate to a whole number, e.g. 12.996 gives 13.00 then 13,
		// and 12.994 gives 12.99 then 12.
		nominalLoad = Math.round(nominalLoad * 100.) / 100.;
		nominalLoad = (int) nominalLoad;// round down
		setNominalLoad(new UnitDouble(nominalLoad, SIUS.unit(9)));
	}

	/**
	 * @return the array of floors [bottom floor, top floor] that bound the
	 *         elevator
	 */
	public Floor[] getFloorBounds() {
		// Either entry is null when no floor is selected in that box.
		return new Floor[] { (Floor) d_bottomFloorCB.getSelectedItem(),
				(Floor) d_topFloorCB.getSelectedItem() };
	}

	/**
	 * @return the room selected as the base building for the elevator
	 */
	public EgressRoom getBaseRoom() {
		return (EgressRoom) d_roomCB.getSelectedItem();
	}

	/**
	 * @return the timing model desired by the user
	 */
	public ITimingModel getTimingModel() {
		return d_timingPnl.save();
	}

	/**
	 * @return the name of the elevator
	 */
	@Override
	public String getName() {
		return d_name.getText();
	}

	/**
	 * @return the direction of travel for the elevator
	 */
	public Vector3d getTravelDir() {
		Vector3d dir = new Vector3d(((Double) d_x.getValue()).doubleValue(),
				((Double) d_y.getValue()).doubleValue(),
				((Double) d_z.getValue()).doubleValue());
		// A direction of (0,3,4) becomes (0,0.6,0.8).
		dir.normalize();
		return dir;
	}

	/**
	 * @return the nominal load of the elevator
	 */
	public UnitDouble getNominalLoad() {
		return (UnitDouble) d_nominalLoad.getValue();
	}

	/**
	 * @param ud
	 */
	public void setNominalLoad(UnitDouble ud) {
		d_nominalLoad.setValue(ud);
	}

	/**
	 * @return the call distance of the elevator
	 */
	public UnitDouble getCallDistance() {
		return (UnitDouble) d_callDistance.getValue();
	}

	/**
	 * @param dist
	 */
	public void setCallDistance(UnitDouble dist) {
		d_callDistance.setValue(dist);
	}

	/**
	 * @return true if double-decked
	 */
	public boolean isDoubleDeck() {
		return d_doubleDeck.isSelected();
	}
	
	/**
	 * panel setting up the elevator timing
	 */
	public static class TimingPnl extends guiPanel {

		/**
		 * tells if the associated acceleration field is active.
		 */
		private final guiCheckBox d_accelCB;

		/**
		 * the acceleration of the elevator, only enabled if
		 * {@link #d_accelCB} is true
		 */
		private final MerlinUDF d_accel;

		/** the max velocity that the elevator will go */
		private final MerlinUDF d_vel;

		/** the total time to open and close */
		private final MerlinUDF d_openCloseTime;

		/**
		 * Create new panel
		 */
		public TimingPnl() {
			d_accelCB = new guiCheckBox(Intl.intl("Acceleration:"));
			d_accel = new MerlinUDF(8, DoubleVR.above(0.,
					false));
			d_vel = new MerlinUDF(5, DoubleVR.above(0., false));

			d_openCloseTime = new MerlinUDF(1, DoubleVR.above(0., true));

			LinkStatus.link(d_accelCB, new Component[] { d_accel });

			GridBagHelper pHelper = new GridBagHelper(this);
			// The panel lays itself out here; a caller that also calls addToLayout moves these
			// fields into its own grid.
			addToLayout(pHelper);
			pHelper.finalizeRows();
		}

		/**
		 * @param pHelper
		 */
		public void addToLayout(GridBagHelper pHelper) {
			pHelper.addRow(new Object[] { d_accelCB, d_accel,
					0 });
			pHelper.addRow(new Object[] { Intl.intl("Max Velocity:"), d_vel,
					0 });
			pHelper.addRow(new Object[] { Intl.intl("Open+Close Time:"),
					d_openCloseTime, 0 });
		}

		/**
		 * @param model
		 */
		public void load(ITimingModel model) {
			if (model instanceof ITimingModel.AModel) {
				ITimingModel.AModel timeModel = (ITimingModel.AModel) model;
				// The fields hold the sum of open and close time; save splits it evenly, so 2 s
				// and 4 s load as 6 s and save as 3 s each.
				d_openCloseTime.setValue(new UnitDouble(timeModel.openDoorTime
						+ timeModel.closeDoorTime, SI.SECOND));
			}

			// A model that is neither type leaves the checkbox, acceleration and velocity as they
			// were.
			if (model instanceof ITimingModel.AccelModel) {
				ITimingModel.AccelModel accMod = (ITimingModel.AccelModel) model;
				d_accelCB.setSelected(true);
				d_accel.setValue(new UnitDouble(accMod.accel,
						Geometry.ACCEL_UNIT));
				d_vel.setValue(new UnitDouble(accMod.maxVel, Geometry.VEL_UNIT));
			}
			else if (model instanceof ITimingModel.VelModel) {
				ITimingModel.VelModel velMod = (ITimingModel.VelModel) model;
				// The acceleration field keeps its old value but is ignored while unchecked.
				d_accelCB.setSelected(false);
				d_vel.setValue(new UnitDouble(velMod.vel, Geometry.VEL_UNIT));
			}
		}

		/**
		 * @return the timing model selected by the user
		 */
		public ITimingModel save() {
			double openCloseTime = ((UnitDouble) d_openCloseTime.getValue())
					.getValue(SI.SECOND);

			// When unchecked, the acceleration value is not read and a velocity-only model is
			// returned.
			if (d_accelCB.isSelected())
				return new ITimingModel.AccelModel(((UnitDouble) d_accel.getValue())
						.getValue(Geometry.ACCEL_UNIT),
						((UnitDouble) d_vel.getValue())
								.getValue(Geometry.VEL_UNIT),
						openCloseTime * 0.5, openCloseTime * 0.5);
			else
				return new ITimingModel.VelModel(((UnitDouble) d_vel.getValue())
						.getValue(Geometry.VEL_UNIT), openCloseTime * .5,
						openCloseTime * .5);
		}

	}
}
