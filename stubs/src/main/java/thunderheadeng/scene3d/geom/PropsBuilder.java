// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.geom library (not available): builds per-primitive properties run by run.
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PropsBuilder
{
	private final List<IPrimProps> d_props = new ArrayList<>();
	private final List<Integer> d_counts = new ArrayList<>();

	/** The next primitive gets these properties. */
	public PropsBuilder add(IPrimProps props)
	{
		return add(props, 1);
	}

	/** The next count primitives get these properties. */
	public PropsBuilder add(IPrimProps props, int count)
	{
		if (count <= 0)
			return this;
		int last = d_props.size() - 1;
		if (last >= 0 && d_props.get(last).equals(props))
			d_counts.set(last, d_counts.get(last) + count);
		else {
			d_props.add(props);
			d_counts.add(count);
		}
		return this;
	}

	public IPropsSrc finalizeProps()
	{
		if (d_props.size() == 1)
			return new UniformProps(d_props.get(0));
		return new Runs(d_props.toArray(new IPrimProps[0]), d_counts.stream().mapToInt(Integer::intValue).toArray());
	}

	/** Runs of properties; a primitive past the last run gets the last run's properties (or the defaults). */
	private static class Runs implements IPropsSrc
	{
		private static final long serialVersionUID = 1L;

		private final IPrimProps[] d_runProps;
		private final int[] d_ends;

		Runs(IPrimProps[] props, int[] counts)
		{
			d_runProps = props;
			d_ends = new int[counts.length];
			int end = 0;
			for (int i = 0; i < counts.length; i++)
				d_ends[i] = end += counts[i];
		}

		private int run(int i)
		{
			int r = Arrays.binarySearch(d_ends, i + 1);
			return r >= 0 ? r : -r - 1;
		}

		@Override
		public IPrimProps get(int i)
		{
			int r = run(i);
			return r < d_runProps.length ? d_runProps[r] : d_runProps.length > 0 ? d_runProps[d_runProps.length - 1] : IPrimProps.DEF;
		}

		@Override
		public int getUniformCount(int i, int max)
		{
			int r = run(i);
			return r < d_ends.length - 1 ? Math.max(1, Math.min(max, d_ends[r] - i)) : max;
		}
	}
}
