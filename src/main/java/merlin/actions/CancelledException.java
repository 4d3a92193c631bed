package merlin.actions;

/**
 * Thrown when the user cancels a command part way; the command then stops
 * without changing the model.
 */
public class CancelledException extends Exception
{
    public static final CancelledException INSTANCE = new CancelledException();

    public CancelledException()
    {
        super(null, null, false, false);
    }
}
