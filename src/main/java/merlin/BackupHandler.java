/*
 * Writes the current model to a backup file for ModelBackup by running a write operation through
 * UIHook in the caller's thread, then rethrowing any IOException that the operation captured.
 */
package merlin;

import java.io.File;
import java.io.IOException;

import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.ModelBackup;

public class BackupHandler implements ModelBackup.IHandler
{
    public void save(final File file) throws Exception
    {
        // The one-element array lets the anonymous operation hand a caught IOException back out,
        // because its run method declares no checked exceptions.
        final Exception[] caughtExc = new Exception[] {null};

        UIHook.run(null, "BackupHandler.save", new AMerlinOp() {

            public void run(MerlinApp app, MerlinData data) {

                // The read lock is held for the whole write and is released in finally even when
                // writing fails.
                data.beginRead();
                try {
                    MerlinIO.writeModel(file.getAbsolutePath(), data);
                }
                catch (IOException e) {
                    caughtExc[0] = e;
                    return;
                }
                finally {
                    data.endRead();
                }
            }
        }, UIHook.NO_WAIT_CURSOR | UIHook.WAIT | UIHook.NO_PRE_OPS | UIHook.IN_CALLER_THREAD);

        if (caughtExc[0] != null) {
            throw caughtExc[0];
        }
    }
}
