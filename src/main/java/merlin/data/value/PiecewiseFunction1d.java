package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Representation of a piecewise function of one variable (presumably time)
 */
public class PiecewiseFunction1d implements IFunction1d, Serializable
{

	static final long serialVersionUID = 1L;

	/**
	 * Ordered array of discrete piecewise entries.
	 */
	public final Entry[] entries;

	/**
	 * Entries keep the order given and are not sorted here.
	 */
	public PiecewiseFunction1d(Entry... entries)
	{
		this.entries = entries;
	}

	/**
	 * Values are flat x,y pairs. For example, (0,1, 10,2) gives entries (0,1) and (10,2). With
	 * assertions off, an odd count throws an index exception when the last pair is read.
	 */
	public static PiecewiseFunction1d newFunction(Unit xUnit, Unit yUnit, double... values)
	{
		assert values.length % 2 == 0;
		Entry[] entries = new Entry[values.length / 2];
		// i advances by two per pair inside the loop body
		for(int i=0; i<values.length; ) {
			int j = i/2;
			double x = values[i++];
			double y = values[i++];
			entries[j] = new Entry(new UnitDouble(x,xUnit), new UnitDouble(y,yUnit));
		}
		return new PiecewiseFunction1d(entries);
	}

	public static PiecewiseFunction1d newFunction(Unit xUnit, Unit yUnit, List<Double> values)
	{
		assert values.size() % 2 == 0;
		Entry[] entries = new Entry[values.size() / 2];
		for(int i=0; i<values.size(); ) {
			int j = i/2;
			// A null element fails when it is unboxed to double.
			double x = values.get(i++);
			double y = values.get(i++);
			entries[j] = new Entry(new UnitDouble(x,xUnit), new UnitDouble(y,yUnit));
		}
		return new PiecewiseFunction1d(entries);
	}
	
	public static PiecewiseFunction1d newFunction(UnitDouble... values)
	{
		assert values.length % 2 == 0;
		Entry[] entries = new Entry[values.length / 2];
		for(int i=0; i<values.length; ) {
			int j = i/2;
			UnitDouble x = values[i++];
			UnitDouble y = values[i++];
			entries[j] = new Entry(x, y);
		}
		return new PiecewiseFunction1d(entries);
	}
	
	@Override
	public PiecewiseFunction1d toPiecewise(Unit xUnit)
	{
		// Already piecewise, so xUnit is ignored and the same instance is returned.
		return this;
	}

	@Override
	public int hashCode()
	{
		// Hash on value of entries.
		return 0x923498f ^ Arrays.hashCode(entries);
	}

	@Override
	public boolean equals(Object o)
	{
		// Entries are compared element by element, so the same points in a different order are not
		// equal.
		return (o == this) ||
				(o instanceof PiecewiseFunction1d) && Arrays.equals(((PiecewiseFunction1d)o).entries, entries);
	}

	public static class Entry implements Serializable, Comparable<Entry>
	{
		static final long serialVersionUID = 1L;

		/**
		 * Independent variable which this entry holds.
		 */
		public final UnitDouble x;

		/**
		 * Value which this holds from the start of the independent variable
		 * until the next entry in the value array.
		 */
		public final UnitDouble y;

		public Entry(UnitDouble x, UnitDouble y)
		{
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean equals(Object o)
		{
			return (o == this) || (o instanceof Entry) && ((Entry)o).x.equals(x) && ((Entry)o).y.equals(y);
		}

		@Override
		public int hashCode()
		{
			return 0x73f213a8 ^ Objects.hash(x, y);
		}

		@Override
		public int compareTo(Entry o)
		{
			// Ordering uses x alone, and y plays no part.
			return x.compareTo(o.x);
		}
	}

}
