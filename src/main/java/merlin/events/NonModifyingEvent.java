package merlin.events;

/**
 * A change event that does not modify the model (such as a selection change), so
 * it does not mark the model as modified.
 */
public class NonModifyingEvent
{
	private final String d_name;

	public NonModifyingEvent(String name)
	{ d_name = name; }

	@Override
	public String toString()
	{ return d_name; }
}
