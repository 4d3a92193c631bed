/*
 * Holds the building's floors in increasing working Z and tracks which floor is active. The
 * composite is never left empty: construction, reset and removing the last floor all add a default
 * floor at 0 m. Most mutators wrap their steps in pauseUpdates and resumeUpdates, so listeners see
 * one change. Per-floor z clipping hulls are built lazily into a transient identity map, which
 * add, remove and reordering discard so the next request rebuilds them.
 */
package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class FloorComposite extends Composite<Floor> {
	static final long serialVersionUID = 1L;

	/**
	 * Fired on the previous active floor, the new one and the composite itself.
	 */
	public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";

	private Floor d_activeFloor;

	/**
	 * Null means the regions are rebuilt on the next request; transient, so they are also rebuilt
	 * after deserialization.
	 */
	private transient Map<Floor, ConvexHull> d_clippingRegions;

	public FloorComposite() {
		super(Intl.intl("Floors"));
		this.addDefFloor();
	}

	/**
	 * Members are restored before the active floor, so setActive points at a floor of the restored
	 * set.
	 */
	@Override
	public void restoreFrom(Object obj) {
		this.pauseUpdates();
		super.restoreFrom(obj);
		this.setActive(((FloorComposite) obj).d_activeFloor);
		this.resumeUpdates();
	}

	/**
	 * The new floor becomes active only when it is the sole member, which is the case whenever the
	 * composite was empty.
	 */
	private void addDefFloor() {
		final Floor floor = new Floor(new UnitDouble(0, SI.METER));

		this.pauseUpdates();
		this.add(floor);
		if (this.getMembers().size() == 1) {
			this.setActive(floor);
		}
		this.resumeUpdates();
	}

	private static final Predicate<ICompElement> s_filter = new TypeFilter(Floor.class);

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public FloorComposite newGroup(String name) {
		return null;
	}

	/**
	 * Sorts after inserting, and drops the clipping cache because the new floor changes its
	 * neighbours' bounds.
	 */
	@Override
	public void add(ICompElement elem) {
		this.pauseUpdates();
		super.add(elem);
		this.sortFloors();
		this.invalidateClippingRegions();
		this.resumeUpdates();
	}

	// keeps the floors in increasing working Z, as getSurroundingFloors() expects
	void sortFloors() {
		// List.sort is stable, so floors with equal Z keep their relative order. reorder runs only
		// when the order actually differs, which avoids needless change events.
		List<Floor> sorted = new ArrayList<>(this.getMembers(Floor.class));
		sorted.sort(Comparator.comparing(Floor::getWorkingZ));
		if (!sorted.equals(new ArrayList<>(this.getMembers(Floor.class)))) {
			this.reorder(sorted);
			this.invalidateClippingRegions();
		}
	}

	/**
	 * When the last floor is removed, a default floor at 0 m is added and becomes active. When the
	 * active floor is removed, the first remaining floor, the lowest, becomes active.
	 */
	@Override
	public boolean remove(ICompElement elem) {
		this.pauseUpdates();
		final boolean removed = super.remove(elem);
		if (removed) {
			if (this.getMembers().isEmpty()) {
				this.addDefFloor();
			} else if (this.d_activeFloor == elem) {
				this.setActive((Floor) this.getMembers().iterator().next());
			}
			this.invalidateClippingRegions();
		}
		this.resumeUpdates();

		return removed;
	}

	public Floor getActive() {
		return this.d_activeFloor;
	}

	/**
	 * Setting the current floor again is a no-op. Otherwise the old and new floors are notified,
	 * skipping null, and then the composite.
	 */
	public void setActive(Floor nu) {
		if (nu == this.d_activeFloor) {
			return;
		}

		this.pauseUpdates();
		if (this.d_activeFloor != null) {
			this.d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
		}
		this.d_activeFloor = nu;
		if (this.d_activeFloor != null) {
			this.d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
		}
		changedEvt(ACTIVE_FLOOR_CHANGED);
		this.resumeUpdates();
	}

	// null if doesn't exist
	public Floor getFloor(UnitDouble z) {
		// Matches within an absolute tolerance of 1e-6 and returns the first, lowest, match.
		for (Floor floor : this.getMembers(Floor.class)) {
			if (floor.getWorkingZ().epsilonEquals(z, 1e-6)) {
				return floor;
			}
		}
		return null;
	}

	public Floor[] getSurroundingFloors(UnitDouble z) {
		return this.getSurroundingFloors(z, 1e-6);
	}

	// null entry where no floor exists below or above
	public Floor[] getSurroundingFloors(UnitDouble z, final double tol) {
		// Binary search relies on the floors being sorted by working Z, and compares values in
		// Geometry.LENGTH_UNIT within tol.
		List<Floor> flist = new ArrayList<>(this.<Floor>getMembers(Floor.class));

		assert !flist.isEmpty();

		int idx = Collections.binarySearch(flist, z, new Comparator<Object>() {
			@Override
			public int compare(Object floor0, Object z0) {
				Floor f0 = (Floor) floor0;
				UnitDouble z = (UnitDouble) z0;
				return theUtil.compare(
						f0.getWorkingZ().getValue(Geometry.LENGTH_UNIT),
						z.getValue(Geometry.LENGTH_UNIT),
						tol);
			}
		});
		// Example with floors at 0, 3 and 6 m: z = 4 gives -(2) - 1 = -3, so idx = 1 and the
		// result is {3, 6}. z = -1 gives idx = -1, so {null, 0}. z = 7 gives idx = 2, the last
		// index, so {6, null}. An exact match at 3 m gives {3, 6}.
		if (idx < 0) {
			idx = -idx - 2;
		}
		if (idx < 0) {
			return new Floor[] { null, flist.get(0) };
		} else if (idx == flist.size() - 1) {
			return new Floor[] { flist.get(idx), null };
		}
		return new Floor[] { flist.get(idx), flist.get(idx + 1) };
	}

	public void restoreFrom(Composite<?> obj) {
		if (!(obj instanceof FloorComposite)) {
			return;
		}

		this.pauseUpdates();
		// Each source floor is repaired against the source composite before its members replace
		// this one's, and the list copy keeps this loop from iterating the live member collection.
		for (Floor floor : new ArrayList<Floor>(obj.<Floor> getMembers(Floor.class))) {
			floor.repairBrokenFloors((FloorComposite)obj);
		}
		super.clear();
		super.addAll(obj.getMembers());
		this.setActive(((FloorComposite) obj).d_activeFloor);
		this.resumeUpdates();
	}

	/**
	 * Leaves exactly one default floor at 0 m, which becomes active.
	 */
	public void reset() {
		this.pauseUpdates();
		this.clear();
		this.addDefFloor();
		this.resumeUpdates();
	}

	private void generateClippingRegions() {
		if (this.d_clippingRegions != null) {
			return;
		}

		this.d_clippingRegions = new IdentityHashMap<Floor, ConvexHull>();

		final Collection<Floor> floors = this.getMembers(Floor.class);
		final Unit unit = Geometry.LENGTH_UNIT;

		UnitDouble[] flrlist = null;

		// Builds the sorted array of all floor heights once, and only if some floor uses the
		// CURR_FLOOR or NEXT_FLOOR marker, compared by identity.
		for (Floor floor : floors) {
			UnitDouble[] zfilt = floor.getZFilter();
			if (zfilt[0] != Floor.CURR_FLOOR && zfilt[1] != Floor.NEXT_FLOOR) {
				continue;
			}
			Collection<Floor> floorList = this.getMembers(Floor.class);
			flrlist = new UnitDouble[floorList.size()];
			int flrno = 0;
			for (Floor flr2 : floorList) {
				flrlist[flrno++] = flr2.getWorkingZ();
			}
			Arrays.sort(flrlist);
			break;
		}

		// epsilon for sidelining.
		final double eps = 1.0e-4;

		// Markers are resolved against neighbours: CURR_FLOOR becomes the floor's own Z, and
		// NEXT_FLOOR becomes the next floor's Z. The lowest floor keeps CURR_FLOOR and the top
		// floor keeps NEXT_FLOOR, and a marker that is left adds no plane, so that side is
		// unbounded. Example with floors 0, 3 and 6 m: floor 3 spans 3 to 6, floor 0 spans up to
		// 3, and floor 6 spans from 6 upward.
		for (Floor floor : floors) {
			UnitDouble[] zfilt = floor.getZFilter();
			UnitDouble mntz = zfilt[0], maxtz = zfilt[1];

			if (mntz == Floor.CURR_FLOOR || maxtz == Floor.NEXT_FLOOR) {
				assert flrlist != null;
				int flrno = Arrays.binarySearch(flrlist, floor.getWorkingZ());
				assert flrno >= 0 && flrno < flrlist.length;
				if (mntz == Floor.CURR_FLOOR && flrno > 0) {
					mntz = flrlist[flrno];
				}
				if (maxtz == Floor.NEXT_FLOOR && flrno < flrlist.length - 1) {
					maxtz = flrlist[flrno + 1];
				}
			}

			// Each plane is shifted by eps from its bound; a floor with neither bound gets a hull
			// with no planes.
			List<Plane3d> clipi = new ArrayList<Plane3d>(2);
			if (mntz != Floor.CURR_FLOOR) {
				clipi.add(new Plane3d(0, 0, -1, mntz.getValue(unit) - eps));
			}
			if (maxtz != Floor.NEXT_FLOOR) {
				clipi.add(new Plane3d(0, 0, 1, -maxtz.getValue(unit) + eps));
			}
			this.d_clippingRegions.put(floor, new ConvexHull(clipi));
		}
	}

	// guaranteed to contain an entry for each floor
	public ConvexHull[] getClippingRegions(Floor... floors) {
		this.generateClippingRegions();

		ConvexHull[] ret = new ConvexHull[floors.length];

		// The null check is only an assertion, so with assertions off an unknown floor yields a
		// null entry.
		for (int ii = 0; ii < floors.length; ii++) {
			final Floor floor = floors[ii];
			final ConvexHull region = this.d_clippingRegions.get(floor);
			assert region != null;
			ret[ii] = region;
		}

		return ret;
	}

	// guaranteed to contain an entry for each floor
	public ConvexHull getClippingRegion(Floor floor) {
		this.generateClippingRegions();

		ConvexHull region = this.d_clippingRegions.get(floor);

		assert region != null;

		return region;
	}

	// regions are regenerated on the next request
	protected void invalidateClippingRegions() {
		this.d_clippingRegions = null;
	}
}
