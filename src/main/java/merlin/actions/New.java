package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * The operation that replaces the current model with an empty one, prompting
 * to save changes first.
 */
public class New extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new New(), Intl.intl("&New,N,New model,Create a new, empty model"),
            UIHook.loadIcon("thunderheadeng/gui/graphics/New16.gif"));

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        if (!app.promptSaveIfModified())
            return;
        md.beginWrite();
        try
        {
            newModel(app, md);
        }
        finally
        {
            md.endWrite();
        }
    }

    /** Resets the model to an empty, untitled one. */
    public static void newModel(MerlinApp app, MerlinData md)
    {
        md.reset();
        md.filename = null;
    }
}
