package merlin.data;

/**
 * An object whose state can be saved (e.g. for undo) and restored later.
 */
public interface IRestorable
{
	/**
	 * Returns a memento holding the current state of this object.
	 */
	public Object getRestoreObj();

	/**
	 * Restores the state held by a memento from {@link #getRestoreObj()}.
	 */
	public void restoreFrom(Object restoreObj);
}
