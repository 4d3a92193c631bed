package merlin.data.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Useful methods for building IVariant objects.
 */
public class VariantUtil
{
	/**
	 * Helper method which creates a new IVariant from a list of entries.
	 * @param entries Must contain at least one entry, where first one takes time 0.0 (representing
	 *                the initial value)
	 */
	public static <ValType> IVariant<ValType> newVariant(List<DiscreteVariant.Entry<ValType>> entries)
	{
		// The time-zero rule is only checked when assertions are enabled.
		assert entries.size() >= 1 && entries.get(0).t.getValue(SI.SECOND) == 0.0;
		ValType initVal = entries.get(0).val;
		if(entries.size() == 1) {
			return newVariant(initVal);
		} else {
			// This works on a copy so the caller's list is not changed by the removal.
			List<DiscreteVariant.Entry<ValType>> subEntries = new ArrayList<>(entries);
			subEntries.remove(0);
			return newVariant(initVal, subEntries);
		}
	}

	@SafeVarargs
	public static <ValType> IVariant<ValType> newVariant(ValType initVal, DiscreteVariant.Entry<ValType>... entries)
	{
		return newVariant(initVal, Arrays.asList(entries));
	}

	public static <ValType> IVariant<ValType> newVariant(ValType initVal, List<DiscreteVariant.Entry<ValType>> entries)
	{
		// Sorting a copy leaves the caller's list unchanged, including a fixed-size Arrays.asList
		// view that could not be reordered anyway.
		List<DiscreteVariant.Entry<ValType>> adjEntries = new ArrayList<>(entries);
		Collections.sort(adjEntries);
		// Only the first entry at time zero replaces initVal. Any further entries at time zero
		// stay in the list.
		if(!adjEntries.isEmpty() && adjEntries.get(0).t.equals(new UnitDouble(0.0,SI.SECOND))) {
			// Initial value explicitly given in entries
			initVal = adjEntries.get(0).val;
			// This subList is a view of the local copy, not of the caller's list.
			adjEntries = adjEntries.subList(1,adjEntries.size()); // Remove initial value entry
		}
		if(adjEntries.isEmpty()) {
			// Constant
			return new ConstVariant<>(initVal);
		} else {
			// Discrete
			return new DiscreteVariant<>(initVal, (DiscreteVariant.Entry<ValType>[]) adjEntries.toArray(
					new DiscreteVariant.Entry[adjEntries.size()]));
		}
	}

	/**
	 * Helper method which returns initial value of an IVariant, or null on failure.
	 */
	@SuppressWarnings("unchecked")
	public static <ValType> ValType getInitialValue(IVariant<ValType> variant)
	{
		if(variant instanceof ConstVariant) {
			return (ValType) ((ConstVariant) variant).value;
		} else if(variant instanceof DiscreteVariant) {
			return (ValType) ((DiscreteVariant) variant).initVal;
		} else {
			// OOPS, can't do anything, return null.
			return null;
		}
	}

	/**
	 * Sets initial value of variant, if possible.
	 *
	 * @return null on failure, else new variant.
	 */
	@SuppressWarnings("unchecked")
	public static <ValType> IVariant<ValType> setInitialValue(IVariant<ValType> variant, ValType initVal)
	{
		if(variant instanceof ConstVariant) {
			return newVariant(initVal);
		} else if(variant instanceof DiscreteVariant) {
			// If the existing entries include one at time zero, it overrides the new initVal.
			return newVariant(initVal, ((DiscreteVariant) variant).entries);
		} else {
			// OOPS, can't do anything, return null.
			return null;
		}
	}


	/**
	 * Helper method gets list of discrete values held by variant.
	 * @param includeInitial if true, the first element takes time 0.0 and holds the initial value,
	 *                       when the variant has one.
	 */
	@SuppressWarnings("unchecked")
	public static <ValType> List<DiscreteVariant.Entry<ValType>> getDiscreteValues(
			IVariant<ValType> variant, boolean includeInitial)
	{
		if(variant instanceof DiscreteVariant) {
			DiscreteVariant<ValType> discrete = (DiscreteVariant)variant;
			if(includeInitial) {
				List<DiscreteVariant.Entry<ValType>> ret = new ArrayList<>(1 + discrete.entries.length);
				// This copy can be modified, and its first element is the initial value at time
				// zero.
				ret.add(new DiscreteVariant.Entry<>(new UnitDouble(0.0,SI.SECOND), discrete.initVal));
				ret.addAll(Arrays.asList(discrete.entries));
				return ret;
			} else {
				// The returned list is backed by the variant's own entries array, so set() writes
				// through to it.
				return Arrays.asList(discrete.entries);
			}
		}
		// Not discrete: at most the initial value.
		ValType initVal = getInitialValue(variant);
		if(includeInitial && initVal != null) {
			return Collections.singletonList(
					new DiscreteVariant.Entry<>(new UnitDouble(0.0, SI.SECOND), initVal));
		} else {
			// This shared empty list is immutable.
			return Collections.EMPTY_LIST;
		}
	}
}
