/*
 * Groups measurement regions: the filter admits only MeasurementRegionObj items and nested
 * MeasurementRegions, and newGroup creates a subgroup of this same type, with a localized default
 * name from getNewGroupName.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

public class MeasurementRegions extends Composite<MeasurementRegionObj> {
	static final long serialVersionUID = 8002723276042209365L;

	public MeasurementRegions(String name) {
		super(name);
	}

	private final Predicate<ICompElement> FILTER =
			new TypeFilter(MeasurementRegionObj.class, MeasurementRegions.class);

	@Override
	public Predicate<ICompElement> getFilter() {
		return FILTER;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new MeasurementRegions(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Measurement Region Group");
	}
}
