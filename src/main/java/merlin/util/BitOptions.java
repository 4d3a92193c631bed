package merlin.util;

/**
 * A set of option flags packed in an int.
 */
public class BitOptions
{
	private final int d_options;

	public BitOptions(int options)
	{ d_options = options; }

	/** @return true if all bits of the given flag are set. */
	public boolean get(int flag)
	{ return (d_options & flag) == flag; }
}
