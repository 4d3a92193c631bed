package merlin.data;

import java.util.Set;

/**
 * An element of a {@link Composite} tree: a named object with generic,
 * key-based properties that composites aggregate over their members.
 */
public interface ICompElement extends IMerlinObj, INamed
{
	/** Property value returned when the property is not defined for the object. */
	public static final Object NOT_SUPPORTED = new String("<not supported>");
	/** Property value returned by a group when its members hold different values. */
	public static final Object NON_UNIFORM = new String("<non uniform>");

	/**
	 * Returns the property keys of this element.
	 * @param flags 1: node-level properties only; 2: properties common to all members.
	 */
	public Set<Object> getPropTypes(int flags);

	public <T> void setProperty(Object key, T value);

	/** @return the value, {@link #NOT_SUPPORTED} or {@link #NON_UNIFORM}. */
	public Object getProperty(Object key);

	public boolean isVisible();

	public void setVisible(boolean visible);
}
