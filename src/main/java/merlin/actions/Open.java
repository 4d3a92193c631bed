/*
 * Opens a Pathfinder model. The user answers the save prompt and picks a .pth file. MerlinIO reads
 * the file, and its data replaces the model under the write lock. A progress monitor is created
 * through the callback that openModel is given. The finally block ends that monitor if it was made
 * and restores the cursor. Reading warnings are joined into one message. Cancelling returns false
 * quietly. Bad-version and I/O errors are reported to the user and also return false.
 */
package merlin.actions;

import java.io.File;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.mv.ModelView;

import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;

/**
 * The operation that opens a Pathfinder model file, prompting to save changes
 * to the current model first.
 */
public class Open extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,O,Open model,Open a saved model"),
            UIHook.loadIcon("thunderheadeng/gui/graphics/Open16.gif"));

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // A false answer from the save prompt stops the op before any file is chosen.
        if (!app.promptSaveIfModified())
            return;
        File f = guiUtil.getOpenFile(app, md, MerlinPrefs.OPEN_DIR_PREF, "pth", Intl.intl("Pathfinder Model"));
        if (f == null)
            return;
        // The working folder comes from the chosen path before the model is read.
        app.setWorkingDir(f.getAbsolutePath());
        open(app, md, f.getAbsolutePath());
    }

    /**
     * Reads the model file into md, replacing its contents, and reports errors
     * to the user.
     *
     * @return true if the model was read
     */
    public static boolean open(MerlinApp app, MerlinData md, String filename)
    {
        // A one-element array lets the callback set the monitor and the finally block end it; it
        // stays null if openModel never calls back.
        guiProgressMonitor[] monitor = new guiProgressMonitor[1];
        app.beginWaitCursor();
        try
        {
            MerlinIO io = new MerlinIO();
            MerlinIO.OpenResult res = io.openModel(app.getActiveFrame(), filename, progress -> {
                monitor[0] = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Opening Model"), true, progress);
                monitor[0].begin();
            });
            md.beginWrite();
            try
            {
                md.loadFrom(res.data);
                md.filename = filename;
                // The topology is rebuilt only when the reader reports that it needs it.
                if (io.isTopologyResetNeeded())
                    md.updateTopology();
                // The recent-files entry and the camera reset are raised while the write lock is
                // still held.
                md.getEvents().added(new RecentFilesEntry(filename));
                md.getEvents().changed(md, ModelView.EVT_RESET_CAMERAS);
            }
            finally
            {
                md.endWrite();
            }
            // Warnings are collected one per line and shown only after the write lock is released.
            StringBuilder warnings = new StringBuilder();
            for (IWarning w : res.warnings)
                warnings.append(w).append('\n');
            if (warnings.length() > 0)
                md.ui(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), warnings.toString(),
                        Intl.intl("Open Warnings"), JOptionPane.WARNING_MESSAGE));
            return true;
        }
        catch (CancelledException e)
        {
            // A cancelled read returns false without a message.
            return false;
        }
        catch (MerlinIO.BadVersionException | java.io.IOException e)
        {
            guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not open %s"), filename), e);
            return false;
        }
        finally
        {
            if (monitor[0] != null)
                monitor[0].end();
            app.endWaitCursor();
        }
    }
}
