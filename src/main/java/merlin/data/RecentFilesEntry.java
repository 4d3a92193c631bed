package merlin.data;

/**
 * Event object for the recent files list: added to the model events when a file
 * is opened or saved, removed when a file could not be opened.
 */
public class RecentFilesEntry
{
	public final String fn;

	public RecentFilesEntry(String fn)
	{ this.fn = fn; }

	@Override
	public boolean equals(Object o)
	{ return o instanceof RecentFilesEntry && fn.equals(((RecentFilesEntry)o).fn); }

	@Override
	public int hashCode()
	{ return fn.hashCode(); }

	@Override
	public String toString()
	{ return fn; }
}
