package merlin.data;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

/**
 * Group of objects that carry extra JSON input for the simulator (such as
 * measurement regions).
 */
public class JsonGroup extends Composite<ICompElement>
{
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter = new TypeFilter<ICompElement>(MeasurementRegionObj.class,
			JsonGroup.class);

	public JsonGroup(String name)
	{ super(name); }

	@Override
	public Predicate<ICompElement> getFilter()
	{ return s_filter; }

	@Override
	public Composite<?> newGroup(String name)
	{ return new JsonGroup(name); }
}
