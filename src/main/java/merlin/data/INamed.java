package merlin.data;

/**
 * An object carrying a user-visible name.
 */
public interface INamed
{
	public String getName();

	public void setName(String name);
}
