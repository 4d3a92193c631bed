package merlin.data;

import java.io.Serializable;

/**
 * Generates a sequence of names for new objects.
 */
public interface INameGenerator extends Serializable
{
	/** Advances to the next name and returns it. */
	public String nextName();

	/** Returns the name for the next new object without advancing. */
	public String getCurrentName();

	/** Restarts the sequence. */
	public void reset();
}
