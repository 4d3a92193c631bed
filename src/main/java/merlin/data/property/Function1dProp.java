package merlin.data.property;

import java.awt.Component;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.value.IFunction1d;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;

/**
 * Property whose value is an IFunction1d, describing the independent and dependent variables for
 * its editor plus an optional list of predefined functions to choose from.
 */
public class Function1dProp extends IPropertySet.Prop<IFunction1d> implements INamedProp
{
	public static class Var
	{
		/**
		 * The physical variable associated with this property.
		 */
		public final String desc;
		/**
		 * The primary unit type associated with this property.
		 */
		public final int unitType;
		/**
		 * A filter for disallowed values.
		 */
		public final Predicate<UnitDouble> filter;
		
		public Var(String desc, int unitType)
		{
			// With no filter given, every value is accepted.
			this(desc, unitType, Filters.acceptAll());
		}
		
		public Var(String desc, int unitType, Predicate<UnitDouble> filter) 
		{
			this.desc = desc;
			this.unitType = unitType;
			this.filter = filter;
		}
		
	}

	public static class PredefFunction
	{
		/**
		 * Short name for this predefined function.
		 */
		public final String shortDesc;
		
		/**
		 * Longer description for this function
		 */
		public final String longDesc;
		
		/**
		 * Activation function to produce the desired function object
		 */
		public final Function<Component, IFunction1d> func;
		
		public PredefFunction(String shortDesc, String longDesc, Function<Component, IFunction1d> func)
		{
			this.shortDesc = shortDesc;
			this.longDesc = longDesc;
			this.func = func;
		}
		
	}
	
	/**
	 * Short description of the purpose of this function.
	 */
	public final String desc;
	
	/**
	 * Longer description of the purpose of this function.
	 */
	public final String longDesc;
	
	/**
	 * The full name of the function.
	 */
	public final String displayName;
	
	/**
	 * The independent variable.
	 */
	public final Var x;
	/**
	 * The dependent variable.
	 */
	public final Var y;
	
	/**
	 * Array of predefined functions.
	 */
	public PredefFunction[] predef;

	/**
	 * Array of bounds for fields in Function1dProp editor. Order is xMin, xMax, yMin, yMax. null values are
	 * unbounded, and are the defaults.
	 */
	public UnitDouble[] bounds;

	public Function1dProp(Object parent, IFunction1d value, String desc, String longDesc, String displayName,
		Var x, Var y, PredefFunction... predef)
	{
		// A new array of four nulls is made on each call, so every field starts unbounded and no
		// two properties share one bounds array.
		this(parent, value, desc, longDesc, displayName, x, y, new UnitDouble[]{null,null,null,null}, predef);
	}

	public Function1dProp(Object parent, IFunction1d value, String desc, String longDesc, String displayName,
		Var x, Var y, UnitDouble[] bounds, PredefFunction... predef)
	{
		super(parent, value);
		this.desc = desc;
		this.longDesc = longDesc;
		this.displayName = displayName;
		this.x = x;
		this.y = y;
		// The predef and bounds arrays are stored as given, so later changes by the caller show up
		// here.
		this.predef = predef;
		this.bounds = bounds;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}
}
