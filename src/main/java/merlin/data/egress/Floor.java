package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/**
 * A floor of the building: the group holding the geometry drawn at one
 * height. New geometry of the floor is drawn at its working Z and goes into
 * its working group (the floor itself or one of its groups). The Z filter
 * gives the height range of the imported geometry shown with the floor.
 */
public class Floor extends GeomComposite<ICompElement> {
	static final long serialVersionUID = 1L;

	/** lower end of the Z filter meaning "the Z of this floor" */
	public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NEGATIVE_INFINITY, SI.METER);
	/** upper end of the Z filter meaning "the Z of the next floor up" */
	public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);

	/** the working Z (UnitDouble) */
	public static final Object WORKING_Z = "Floor.WORKING_Z";
	/** the Z filter (UnitDouble[2]) */
	public static final Object Z_FILTER = "Floor.Z_FILTER";
	/** the working group changed */
	public static final Object WORKING_GROUP = "Floor.WORKING_GROUP";

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY, WORKING_Z, Z_FILTER);

	private UnitDouble d_workingZ;
	/**
	 * By default the filter runs from this floor's Z up to the next floor's Z.
	 */
	private UnitDouble[] d_zFilter = { CURR_FLOOR, NEXT_FLOOR };
	private GeomComposite<ICompElement> d_workingGroup = this;

	public Floor(UnitDouble z) {
		super(String.format(Intl.intl("Floor %s"), z));
		d_workingZ = z;
	}

	/**
	 * Reading a file makes new UnitDouble objects for the filter ends. Ends equal to the two
	 * markers are swapped back for the shared constants, so tests with == against CURR_FLOOR or
	 * NEXT_FLOOR still match after loading.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// the filter ends stand for the floors through their identity
		for (int i = 0; d_zFilter != null && i < d_zFilter.length; i++) {
			if (CURR_FLOOR.equals(d_zFilter[i]))
				d_zFilter[i] = CURR_FLOOR;
			else if (NEXT_FLOOR.equals(d_zFilter[i]))
				d_zFilter[i] = NEXT_FLOOR;
		}
	}

	/** @return the height at which geometry of this floor is drawn */
	public UnitDouble getWorkingZ() {
		return d_workingZ;
	}

	public void setWorkingZ(UnitDouble z) {
		// Setting an equal Z fires no event and does not re-sort the floors. A null z throws here.
		if (z.equals(d_workingZ))
			return;
		d_workingZ = z;
		changedEvt(WORKING_Z);
		// The floor list stays ordered by working Z, so a changed Z can move this floor among its
		// siblings.
		if (getParent() instanceof FloorComposite)
			((FloorComposite) getParent()).sortFloors();
	}

	/**
	 * @return the lowest and highest Z of the imported geometry shown with the
	 *         floor; {@link #CURR_FLOOR} and {@link #NEXT_FLOOR} stand for this
	 *         floor's Z and the next floor's Z
	 */
	public UnitDouble[] getZFilter() {
		// A copy is returned so callers cannot change the filter without a Z_FILTER event.
		return d_zFilter.clone();
	}

	public void setZFilter(UnitDouble[] filter) {
		// The array is copied so later writes by the caller do not reach this floor.
		d_zFilter = filter.clone();
		changedEvt(Z_FILTER);
	}

	/** @return the group that new geometry of this floor goes into */
	public GeomComposite<ICompElement> getWorkingGeomGroup() {
		return d_workingGroup;
	}

	public void setWorkingGeomGroup(GeomComposite<ICompElement> group) {
		if (group == d_workingGroup)
			return;
		d_workingGroup = group;
		changedEvt(WORKING_GROUP);
	}

	/**
	 * Repairs the state of a floor read from a file: a working group that no
	 * longer lies in the floor becomes the floor itself, and a missing or
	 * reversed Z filter becomes the default.
	 *
	 * @param floors the floors the floor was read with
	 */
	public void repairBrokenFloors(FloorComposite floors) {
		if (d_workingGroup == null || (d_workingGroup != this && !containsDeep(d_workingGroup)))
			d_workingGroup = this;
		if (d_workingZ == null)
			d_workingZ = new UnitDouble(0, SI.METER);
		// The ends are compared by value. The markers are minus and plus infinity, so for example
		// {CURR_FLOOR, 2 m} is kept and {NEXT_FLOOR, 2 m} is replaced.
		if (d_zFilter == null || d_zFilter.length != 2 || d_zFilter[0] == null || d_zFilter[1] == null
				|| d_zFilter[0].compareTo(d_zFilter[1]) > 0)
			d_zFilter = new UnitDouble[] { CURR_FLOOR, NEXT_FLOOR };
	}

	@Override
	public Set<Object> getPropTypes(int type) {
		return MerlinUtil.test(type, 1) ? PROP_TYPES : super.getPropTypes(type);
	}

	@Override
	public Object getProperty(Object type) {
		if (type == WORKING_Z)
			return getWorkingZ();
		if (type == Z_FILTER)
			return getZFilter();
		return super.getProperty(type);
	}

	@Override
	public <T> void setProperty(Object type, T value) {
		if (type == WORKING_Z)
			setWorkingZ((UnitDouble) value);
		else if (type == Z_FILTER)
			setZFilter((UnitDouble[]) value);
		else
			super.setProperty(type, value);
	}

	@Override
	public Object getRestoreObj() {
		Floor ret = (Floor) super.getRestoreObj();
		// The memento gets its own copy of the filter array.
		ret.d_zFilter = d_zFilter.clone();
		return ret;
	}

	@Override
	public void restoreFrom(Object from) {
		Floor other = (Floor) from;
		// The setters below each fire a change event. Updates stay paused until all of them have
		// run.
		pauseUpdates();
		super.restoreFrom(from);
		setWorkingZ(other.d_workingZ);
		setZFilter(other.d_zFilter);
		// A memento whose working group is the memento itself means "the floor itself", so it maps
		// to this floor and not to the memento.
		setWorkingGeomGroup(other.d_workingGroup == other ? this : other.d_workingGroup);
		resumeUpdates();
	}
}
