/*
 * The Save and Save As actions share saveToFile. It prompts for a .pth path when asked to, when
 * the static force flag is set, or when the model has no filename yet. The model is written under
 * a read lock, and any throwable is shown as an error and gives false. On success the flag is
 * cleared, and under a write lock the filename is stored, the modified flag is reset, and events
 * announce a recent-files entry, the modified change and the save.
 */
package merlin.actions;

import java.io.File;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

/**
 * The operation that saves the current file, prompting if there is no
 * current file.
 */
public class Save extends AMerlinOp
{
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Save16.gif");
    public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.intl("&Save,S,Save model,Save the current model"),
            ICON);
    public static final UIHook UI_HOOK_SAVE_AS = new UIHook(new AMerlinOp() {
        @Override
        public void run(MerlinApp app, MerlinData md)
        {
            saveToFile(app, md, true);
        }
    }, Intl.intl("Save &As...,,Save model as,Save the current model under a new name"));

    /**
     * While set, every Save behaves like Save As; it stays set until a save succeeds.
     */
    private static boolean s_forceSavePrompt = false;

    public static void setForceSavePrompt(boolean forceSavePrompt)
    {
        s_forceSavePrompt = forceSavePrompt;
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        saveToFile(app, md, false);
    }

    private static String promptForSaveFile(MerlinApp app, MerlinData md, String filename)
    {
        // A model that has never been saved is offered a default name in the chooser.
        if (filename == null)
            filename = Intl.intl("untitled.pth");

        File f = guiUtil.getSaveFile(app, md, MerlinPrefs.OPEN_DIR_PREF, filename, "pth",
                Intl.intl("Pathfinder Model"));
        // A null result means the chooser was cancelled, and saveToFile then returns false.
        return (f == null) ? null : f.getAbsolutePath();
    }

    public static boolean saveToFile(MerlinApp app, MerlinData md, boolean forcePrompt)
    {
        // The static flag can force the prompt even for a plain Save.
        forcePrompt |= s_forceSavePrompt;

        md.beginRead();
        String filename = md.filename;
        md.endRead();

        // Get the filename and update the current settings.
        if (forcePrompt || filename == null)
        {
            filename = promptForSaveFile(app, md, filename);
            if (filename == null)
                return false;
            // The working directory changes as soon as a path is chosen, even if the write below
            // then fails.
            app.setWorkingDir(filename);
        }

        app.beginWaitCursor();
        try
        {
            // Write out the model.
            md.beginRead();
            try
            {
                MerlinIO.writeModel(filename, md);
            }
            catch (Throwable t)
            {
                guiUtil.showError(app, Intl.intl("File Error"),
                        String.format(Intl.intl("Could not save %s"), filename), t);
                // Returning here still runs both finally blocks, releasing the read lock and the
                // wait cursor.
                return false;
            }
            finally
            {
                md.endRead();
            }

            // We succeeded! So update the file name.
            s_forceSavePrompt = false;
            // Reached only after a successful write, so a failed save keeps the old filename, the
            // modified state and the force flag.
            md.beginWrite();
            try
            {
                md.filename = filename;
                md.modified = false;
                // Notify the file changed.
                md.getEvents().added(new RecentFilesEntry(md.filename));
                // Be sure to say that the modified state changed, since it
                // actually did!
                md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
                // And say that the model saved!
                md.getEvents().changed(md, MerlinData.MODEL_SAVED);
            }
            finally
            {
                md.endWrite();
            }

            // True tells callers the model is now saved under filename.
            return true;
        }
        finally
        {
            app.endWaitCursor();
        }
    }
}
