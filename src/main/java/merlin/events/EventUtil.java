package merlin.events;

import java.util.function.Predicate;

/**
 * Helpers for model events.
 */
public class EventUtil
{
	private static final Predicate<Object> s_modifying = change -> !(change instanceof NonModifyingEvent);

	/** @return a filter of change identifiers that accepts only changes that modify the model. */
	public static Predicate<Object> acceptOnlyModifying()
	{ return s_modifying; }
}
