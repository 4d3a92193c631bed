package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The predefined occupant loads (floor area per occupant by use of the
 * space, after the building code tables), and the default load "None" of a
 * space without occupants.
 */
public class OccAreaMgr implements Serializable {
	static final long serialVersionUID = 1L;

	private static final Unit FT2 = NonSI.FOOT.pow(2);

	private final IOccArea d_default = new OccArea(Intl.intl("None"),
			new UnitDouble(Double.POSITIVE_INFINITY, SI.METER.pow(2)));

	private final List<IOccArea> d_areas = Collections.unmodifiableList(Arrays.<IOccArea>asList(
			area(Intl.intl("Assembly, standing"), 5),
			area(Intl.intl("Assembly, concentrated (chairs only)"), 7),
			area(Intl.intl("Assembly, unconcentrated (tables and chairs)"), 15),
			area(Intl.intl("Educational, classroom"), 20),
			area(Intl.intl("Exercise room"), 50),
			area(Intl.intl("Mercantile"), 60),
			area(Intl.intl("Business"), 150),
			area(Intl.intl("Residential"), 200),
			area(Intl.intl("Institutional, inpatient"), 240),
			area(Intl.intl("Storage"), 300)));

	private static IOccArea area(String name, double ft2) {
		return new OccArea(name, new UnitDouble(ft2, FT2));
	}

	/** @return the default load first, then the predefined loads */
	public List<IOccArea> getOccAreas() {
		IOccArea[] all = new IOccArea[d_areas.size() + 1];
		all[0] = d_default;
		for (int i = 0; i < d_areas.size(); i++)
			all[i + 1] = d_areas.get(i);
		return Arrays.asList(all);
	}

	/** @return the load of a space without occupants */
	public IOccArea getDefault() {
		return d_default;
	}

	public boolean isDefault(IOccArea area) {
		return d_default.equals(area);
	}

	/** @return true if the load is neither the default nor a predefined one */
	public boolean isCustom(IOccArea area) {
		return !isDefault(area) && !d_areas.contains(area);
	}

	/** @return the predefined load with this area per occupant, or null */
	public IOccArea find(UnitDouble area, double tol) {
		Unit u = SI.METER.pow(2);
		for (IOccArea a : d_areas) {
			if (Math.abs(a.getArea().getValue(u) - area.getValue(u)) <= tol)
				return a;
		}
		return null;
	}

	/**
	 * @return the lowest occupant density value of the predefined loads, as densities are shown
	 *         (floor area per occupant, {@link UnitSystem#getOccDensity()})
	 */
	public UnitDouble getMinDensity() {
		double minArea = Double.POSITIVE_INFINITY;
		for (IOccArea a : d_areas)
			minArea = Math.min(minArea, a.getArea().getValue(SI.METER.pow(2)));
		return new UnitDouble(minArea, SI.METER.pow(2));
	}

	/** @return the highest occupant density value (floor area per occupant) of the predefined loads */
	public UnitDouble getMaxDensity() {
		double maxArea = 0;
		for (IOccArea a : d_areas)
			maxArea = Math.max(maxArea, a.getArea().getValue(SI.METER.pow(2)));
		return new UnitDouble(maxArea, SI.METER.pow(2));
	}
}
