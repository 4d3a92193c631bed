/*
 * Resumes a simulation from a saved snapshot of the loaded model. It reads the model filename
 * under a read lock and looks for a .snapshot file built from the model's split base name. The
 * snapshots are listed by time in a dialog; the chosen one is opened and its engine is handed to
 * RunInferno.run on a new thread, while a modeless RunSimDlg shows progress. A missing model, a
 * missing file or an empty snapshot list each end with a message box before the chooser appears.
 */
package merlin.actions;

import inferno.io.SnapshotReader;
import inferno.io.SnapshotReader.SnapshotInfo;
import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

/**
 * An operation that allows the resumption of an Inferno simulation.
 */
public class ResumeInferno extends AMerlinOp
{
    /**
     * No icon is given for this action.
     */
    public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(),
            Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null);

    @Override
    public void run(final MerlinApp app, final MerlinData md)
    {
        // Get the filename and bail if it is null.
        final String filename;
        md.beginRead();
        try
        {
            // The filename is copied under the read lock, so the rest of the operation uses a
            // stable value without holding the lock.
            filename = md.filename;
        }
        finally
        {
            md.endRead();
        }
        if (filename == null)
        {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("An existing model must first be loaded."),
                    Intl.intl("Model Not Loaded"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Get the snapshots from the .snapshot file.
        List<SnapshotInfo> snapshots = Collections.emptyList();
        // Index 0 of the split filename is joined with .snapshot. If that file does not exist, the
        // list stays empty and the warning below is shown.
        File snapFile = new File(FilenameManager.splitFilename(filename)[0] + ".snapshot");
        if (snapFile.exists())
            snapshots = SnapshotReader.getSnapshots(snapFile);

        // If there are no snapshots, then there's nothing to resume to, so we
        // just say so here and bail.
        if (snapshots.isEmpty())
        {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                    Intl.intl("There are no snapshots for the current model."), Intl.intl("No Snapshots"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Get the snapshot to resume to.
        final JFrame parent = app.getActiveFrame();
        // By this point snapshots is non-empty, so the dialog always has at least one entry.
        SnapshotDlg snapSel = new SnapshotDlg(parent, snapshots);
        if (snapSel.doModal() != 1)
            return;
        final SnapshotInfo snap = snapSel.getSnapshot();

        // OK, now set up the UI and resume.
        final RunSimDlg dlg = new RunSimDlg(parent);
        // Modeless so the progress dialog stays open and responsive while the worker thread writes
        // to it.
        dlg.doModeless();
        // The rest of the op runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Set the UI to wait and update the UI with info about the run.
                dlg.beginWaitCursor();

                dlg.setTitleFromPath(filename);

                // Get the engine by opening the snapshot.
                Engine engine;
                try
                {
                    dlg.printToLog(Intl.intl("Opening simulation snapshot..."));
                    engine = SnapshotReader.openSnapshot(snapFile, snap, true);
                }
                catch (IOException ioe)
                {
                    // %n puts the platform line separator between the heading and the exception
                    // message.
                    String szError = String.format(Intl.intl("Error: Could not open snapshot:%n%s"),
                            ioe.getLocalizedMessage());
                    dlg.printToLog(szError);
                    // On failure the error is only written to the log; the run dialog stays open
                    // and RunInferno.run is never called.
                    return;
                }
                finally
                {
                    // Runs on both success and failure, before RunInferno.run, so the wait cursor
                    // covers only the opening of the snapshot.
                    dlg.endWaitCursor();
                }

                // Run!
                RunInferno.run(dlg, filename, snapFile.getParentFile(), engine);
            }
        }).start();
    }

    private static class SnapshotDlg extends guiDialog
    {
        private final JList<SnapshotInfo> d_list;

        public SnapshotDlg(Window parent, List<SnapshotInfo> snapshots)
        {
            super(parent, Intl.intl("Choose Snapshot"), 9);

            // The list model is fixed from an array of the snapshots and keeps their order.
            d_list = new JList<>(theUtil.toArray(snapshots, SnapshotInfo.class));
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus)
                {
                    // The default renderer returns itself, so setting the text on this changes the
                    // returned component. Each row shows only the snapshot time, formatted in
                    // seconds.
                    Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    setText(String.format("%s", Global.format(((SnapshotInfo)value).t, SI.SECOND)));
                    return ret;
                }
            });
            d_list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // A left double-click presses button 1, the same as OK, so it still goes
                    // through validateData.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
                        getButton(1).doClick();
                }
            });

            JScrollPane scroll = new JScrollPane(d_list);
            // The last snapshot is preselected and scrolled into view. The guard matters because
            // an empty list has no cell bounds to scroll to.
            if (!snapshots.isEmpty())
            {
                int idx = snapshots.size() - 1;
                d_list.setSelectedIndex(idx);
                d_list.scrollRectToVisible(d_list.getCellBounds(idx, idx));
            }

            // Lay out the controls.
            GridBagHelper gbh = new GridBagHelper(getDialogPane());
            gbh.addRow(Intl.intl("Choose the time to resume:"), 0);
            gbh.addFilledRow(scroll);
            gbh.finalizeRows();
            setResizable(true);
        }

        @Override
        public boolean validateData(boolean bReport, boolean bCheckOverwrite)
        {
            // Base-class checks come first, and their failure stops further checks.
            if (!super.validateData(bReport, bCheckOverwrite))
                return false;

            int idx = d_list.getSelectedIndex();
            // A negative index means nothing is selected; without a selection getSnapshot would
            // return null.
            if (idx < 0)
            {
                if (bReport)
                    JOptionPane.showMessageDialog(this, Intl.intl("You must choose a time from the list."),
                            Intl.intl("Choose a Time"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // If this is not the last snapshot, then ask if the user is sure
            // he knows what he's doing...
            if (idx < d_list.getModel().getSize() - 1 && bReport)
            {
                // Asks only when reporting is on and the choice is not the last entry. With 5
                // snapshots, picking index 3 asks and index 4 does not; answering anything but Yes
                // keeps the dialog open.
                SnapshotInfo snap = getSnapshot();
                int choice = JOptionPane.showConfirmDialog(this, String.format(//
                        Intl.intl("Snapshots after t=%s will be overwritten.\nAre you sure you want to resume here?"),
                        Global.format(snap.t, SI.SECOND)), Intl.intl("Resume Snapshot?"), JOptionPane.YES_NO_OPTION);
                if (choice != JOptionPane.YES_OPTION)
                    return false;
            }

            return true;
        }

        public SnapshotInfo getSnapshot()
        {
            // Returns the selected snapshot, or null if none is selected; validateData rejects the
            // null case.
            return d_list.getSelectedValue();
        }
    }
}
