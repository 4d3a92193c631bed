package merlin.data.property;

/**
 * Interface for properties with a set display name.
 */
public interface INamedProp<T>
{
	/**
	 * Name shown for the property; Function1dProp returns its displayName field.
	 */
	public String getDisplayName();
}
