package merlin.data.egress.agents;

import java.util.Objects;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;

/**
 * A floor area per occupant, named after the use of the space it stands for
 * (or "Custom").
 */
public class OccArea implements IOccArea {
	static final long serialVersionUID = 1L;

	private String d_name;
	private final UnitDouble d_area;

	/** A custom area per occupant. */
	public OccArea(UnitDouble area) {
		this(Intl.intl("Custom"), area);
	}

	public OccArea(String name, UnitDouble area) {
		d_name = name;
		d_area = area;
	}

	@Override
	public UnitDouble getArea() {
		return d_area;
	}

	@Override
	public String getName() {
		return d_name;
	}

	@Override
	public void setName(String name) {
		d_name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OccArea && Objects.equals(((OccArea) o).d_name, d_name)
				&& Objects.equals(((OccArea) o).d_area, d_area);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_name, d_area);
	}

	@Override
	public String toString() {
		return d_name;
	}
}
