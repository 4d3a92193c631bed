package merlin.data;

/**
 * Value of the {@link MerlinData#OPACITY} property: 0 is fully transparent, 1 opaque.
 */
public interface IOpacity
{
	public float getValue();
}
