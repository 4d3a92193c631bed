/*
 * Builds the Pathfinder application once a licence is granted: the model, and the main frame
 * holding the navigation tree, the selection editor, the model view and its tool bar, and a menu
 * bar made from the commands' UI hooks. Commands run as AMerlinOp objects through UIHook, off the
 * event thread; dialogs come back through the model's ui call. An event observer keeps the title
 * current. Exit asks whether to save, writes the preferences, disposes every frame in d_frames and
 * ends the process.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import merlin.actions.AMerlinOp;
import merlin.actions.AddBGImage;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.AddOccupants;
import merlin.actions.AddTourKeyFrame;
import merlin.actions.Behemoth;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CloseGapsAction;
import merlin.actions.ConvertToRoom;
import merlin.actions.CreateElevator;
import merlin.actions.CreateGroupsAction;
import merlin.actions.CreateSingleGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditObjects;
import merlin.actions.EditPreferences;
import merlin.actions.EditProps;
import merlin.actions.EnableAction;
import merlin.actions.ExportObj;
import merlin.actions.ExtractFloor2DSel;
import merlin.actions.FindAction;
import merlin.actions.FloorSortActions;
import merlin.actions.GroupNodes;
import merlin.actions.New;
import merlin.actions.NewBehavior;
import merlin.actions.NewFloor;
import merlin.actions.Open;
import merlin.actions.RandomizeOccPositions;
import merlin.actions.RecentFilesAction;
import merlin.actions.ReducePopulation;
import merlin.actions.ResumeInferno;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SavedViews;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectOccupants;
import merlin.actions.SelectReferencing;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetZAction;
import merlin.actions.ShowAllFloors;
import merlin.actions.ShowFile;
import merlin.actions.StartCameraTourPreview;
import merlin.actions.StopCameraTourPreview;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.data.MerlinData;
import merlin.gui.CheckForUpdatesDlg;
import merlin.gui.SnapshotDialog;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.util.TeciProps;

/**
 * Pathfinder's application: the model, the main window with its menus, the
 * navigation tree, the property panel and the model view with its tools.
 */
public class MerlinApp extends Application
{
    private static final String APP_NAME = "Pathfinder";

    private final MerlinData d_data;
    private final MerlinColors d_colors = new MerlinColors();
    private final JFrame d_mainFrame;
    /**
     * Frames that exit disposes: the main frame plus those passed to addFrame; each added frame
     * removes itself from the list once it has closed.
     */
    private final List<JFrame> d_frames = new ArrayList<JFrame>();
    private final ModelView d_modelView;
    private final TreeView d_treeView;
    private final RecentFilesAction d_recentFiles;
    /**
     * Created by the first getFileChooser call and reused after that.
     */
    private guiFileChooser d_fileChooser;

    /** Starts Pathfinder once its licence is granted; tells the user and ends the program when it is refused. */
    public MerlinApp(String[] args)
    {
        // requireLicense is evaluated as an argument before the other constructor runs, so a
        // refused licence ends the program before any superclass or window is built.
        this(args, requireLicense());
    }

    /** Builds the model and the main window, behind the licence check of the public constructor. */
    MerlinApp(String[] args, PathfinderLM license)
    {
        super(APP_NAME);
        d_data = new MerlinData(true);
        // English units are chosen only when the saved preference equals that system's name
        // exactly; a missing or different value gives SI.
        d_data.setInitialUnitSystem(
                EnglishUS.getInstance().getSystemName().equals(MerlinPrefs.get(MerlinPrefs.KEY_UNITSYSTEM_PROP))
                ? EnglishUS.getInstance() : SIUS.getInstance());

        d_mainFrame = new JFrame();
        // Titles the window at once, because the observer below only fires on later events.
        updateTitle();
        // Recomputes the title only when the model's events report MODIFIED_CHANGED for the model;
        // other edits leave the title alone.
        d_data.getEvents().addObserver(events -> {
            if (events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.MODIFIED_CHANGED))
                updateTitle();
        });
        // The window never closes by itself: closing is routed to exit, which can be called off at
        // the save prompt.
        d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        d_mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e)
            {
                // The update check runs when the window first opens, and only if the startup
                // preference is set.
                if (MerlinPrefs.getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP))
                    checkForUpdates();
            }

            @Override
            public void windowClosing(WindowEvent e)
            {
                exit();
            }
        });
        // Listed so that exit disposes the main frame together with any results windows.
        d_frames.add(d_mainFrame);

        d_modelView = new ModelView(d_data, d_colors);
        d_treeView = new TreeView(d_data);
        d_recentFiles = new RecentFilesAction(d_data);
        // Loads the recent-file list from the preferences; exit stores it back.
        d_recentFiles.init(getPrefs());

        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(d_treeView),
                new JScrollPane(new SelectionEditorPanel(d_data)));
        // Of any extra height, the tree gets 60% and the property panel 40%.
        left.setResizeWeight(0.6);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, d_modelView);
        // The left column takes a quarter of any extra width and the model view three quarters.
        main.setResizeWeight(0.25);
        d_mainFrame.getContentPane().add(d_modelView.getToolBar(), BorderLayout.NORTH);
        d_mainFrame.getContentPane().add(main, BorderLayout.CENTER);
        d_mainFrame.setJMenuBar(createMenuBar());
        d_mainFrame.setSize(new Dimension(1200, 800));
        d_mainFrame.setLocationByPlatform(true);

        // Only a first argument ending in .pth, in any letter case, is opened; any other arguments
        // are ignored.
        if (args.length > 0 && args[0].toLowerCase().endsWith(".pth")) {
            final String fn = new File(args[0]).getAbsolutePath();
            // The open is queued like the menu's Open command, so it runs off the event thread and
            // takes the model lock itself.
            UIHook.run(d_mainFrame, "Open", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData data)
                {
                    Open.open(app, data, fn);
                }
            }, 0);
        }
    }

    /** Titles the main window with the product and the model's file name. */
    private void updateTitle()
    {
        // Shows only the file's name, not its folder; a model with no file name shows the
        // translated "untitled".
        d_mainFrame.setTitle(Version.BASE_TITLE + " - "
                + (d_data.filename != null ? new File(d_data.filename).getName() : Intl.intl("untitled")));
    }

    /** Starts the licence manager from the licence folder and server of the preferences; ends the program if refused. */
    private static PathfinderLM requireLicense()
    {
        // Static and run before the Application base exists, so it reads the preferences file
        // itself instead of calling getPrefs.
        TeciProps prefs = new TeciProps(Application.getPrefsFile(APP_NAME));
        PathfinderLM lm = PathfinderLM.getInstance();
        // On refusal the message names the licence folder and server taken from the same
        // preferences, which tells the user what was tried.
        if (!PathfinderLM.startFromPrefs(lm, prefs)) {
            JOptionPane.showMessageDialog(null, String.format(
                    Intl.intl("Pathfinder could not obtain a license.%nLicense folder: %s%nLicense server: %s"),
                    prefs.get(MerlinPrefs.KEY_LICENSEDIR_PROP), prefs.get(MerlinPrefs.KEY_LICENSEDSERVER_PROP)),
                    Intl.intl("License Error"), JOptionPane.ERROR_MESSAGE);
            // Status 1 ends the process before any window has been created.
            System.exit(1);
        }
        return lm;
    }

    /**
     * Builds each menu from UI hooks, where a null hook becomes a separator. Recent files,
     * snapshot, preferences, exit, the navigation-mesh switch, the unit systems and the update
     * check are added as hand-built items.
     */
    private JMenuBar createMenuBar()
    {
        JMenuBar bar = new JMenuBar();

        // The trailing null puts a separator between the file commands and the recent-files
        // submenu added next.
        JMenu file = menu(Intl.intl("&File"), New.UI_HOOK, Open.UI_HOOK, Save.UI_HOOK, Save.UI_HOOK_SAVE_AS, null,
                Import.UI_HOOK,
                ExportObj.UI_HOOK, AddBGImage.UI_HOOK, null);
        file.add(d_recentFiles.getMenu());
        file.addSeparator();
        file.add(item(Intl.intl("Snapshot..."), () -> new SnapshotDialog(d_mainFrame, d_modelView).doModal()));
        file.add(EditPreferences.UI_HOOK.getMenuItem());
        file.addSeparator();
        // Exit from the menu takes the same path as closing the window, save prompt included.
        file.add(item(Intl.intl("Exit"), this::exit));
        bar.add(file);

        bar.add(menu(Intl.intl("&Edit"), Undo.UI_HOOK_UNDO, Undo.UI_HOOK_REDO, null, Delete.UI_HOOK, null,
                FindAction.UI_HOOK, SelectByMaterial.UI_HOOK, SelectReferencing.UI_HOOK, SelectOccupants.UI_HOOK, null,
                EnableAction.UI_ENABLE_HOOK, EnableAction.UI_DISABLE_HOOK, null, EditProps.UI_HOOK));

        bar.add(menu(Intl.intl("&Model"), NewFloor.UI_HOOK, SetActiveFloor.UI_HOOK, ShowAllFloors.UI_HOOK,
                FloorSortActions.UI_HOOK_SORT, null, ConvertToRoom.UI_HOOK, MergeGeom.UI_HOOK, SeparateGeom.UI_HOOK,
                CleanupRooms.UI_HOOK, CloseGapsAction.UI_HOOK, SetZAction.UI_HOOK, TransformAction.UI_HOOK,
                ExtractFloor2DSel.UI_HOOK, null,
                CreateElevator.UI_HOOK, null,
                AddOccupants.UI_HOOK, AddOccupantSourceAction.UI_HOOK, RandomizeOccPositions.UI_HOOK,
                ReducePopulation.UI_HOOK, NewBehavior.UI_HOOK, null, GroupNodes.UI_HOOK_NEW, ChangeGroupAction.UI_HOOK, GroupNodes.UI_HOOK_UP,
                GroupNodes.UI_HOOK_DOWN, GroupNodes.UI_HOOK_WORKING, CreateSingleGroupAction.UI_HOOK,
                CreateGroupsAction.UI_HOOK, null,
                EditObjects.UI_HOOK_PROFILE, EditObjects.UI_HOOK_VEHICLE_SHAPE,
                EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM, EditObjects.UI_HOOK_OCC_GROUP_TYPES,
                EditObjects.UI_HOOK_LIBRARIES));

        JMenu view = menu(Intl.intl("&View"), SavedViews.UI_HOOK_SAVE, SavedViews.UI_HOOK_RESTORE, null,
                AddTourKeyFrame.UI_HOOK, StartCameraTourPreview.UI_HOOK, StopCameraTourPreview.UI_HOOK);
        JCheckBoxMenuItem navMesh = new JCheckBoxMenuItem(Intl.intl("Show Navigation Mesh"));
        // Changes only what the model view draws, not the model, so it skips UIHook, the lock and
        // undo.
        navMesh.addActionListener(e -> d_modelView.setNavMeshShown(navMesh.isSelected()));
        view.add(navMesh);
        view.addSeparator();
        ButtonGroup units = new ButtonGroup();
        // One radio item per unit system, SI first; the button group allows only one to be
        // selected.
        for (UnitSystem us : new UnitSystem[] {SIUS.getInstance(), EnglishUS.getInstance()}) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(
                    String.format(Intl.intl("%s Units"), Intl.intl(us.getSystemName())));
            units.add(item);
            view.add(item);
            // shown as the model has it when the menu opens (a model file may have set it)
            view.addChangeListener(e -> item.setSelected(getUnitSystem() == us));
            // Switching units goes through UIHook and the model's write lock like any other model
            // change.
            item.addActionListener(e -> UIHook.run(d_mainFrame, "Units", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData data)
                {
                    data.beginWrite();
                    data.setUnitSystem(us);
                    data.endWrite();
                }
            }, 0));
        }
        bar.add(view);

        bar.add(menu(Intl.intl("&Simulation"), RunInferno.UI_HOOK, ResumeInferno.UI_HOOK, null,
                SaveOutputLogAction.UI_HOOK));

        bar.add(menu(Intl.intl("&Results"), Behemoth.UI_HOOK, null, TimeHistoryPlots.UI_HOOK_DOOR_FLOW,
                TimeHistoryPlots.UI_HOOK_ROOM_USAGE, null, ShowFile.SHOW_SUMMARY_HOOK,
                ShowFile.SHOW_PERFORMANCE_HOOK, ShowFile.SHOW_REPORT_HOOK));

        // Built by hand with no mnemonic, unlike the menus made by menu.
        JMenu help = new JMenu(Intl.intl("Help"));
        help.add(item(Intl.intl("Check for Updates..."), this::checkForUpdates));
        bar.add(help);
        return bar;
    }

    /** Shows the update check; remembers whether it is wanted at start. */
    private void checkForUpdates()
    {
        // The dialog's start-up checkbox begins from the stored preference.
        final CheckForUpdatesDlg dlg = new CheckForUpdatesDlg(d_mainFrame,
                MerlinPrefs.getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP));
        dlg.addDlgListener(new AbstractDlgListener() {
            @Override
            public void closePressed()
            {
                // Closing and cancelling both save the checkbox state, so the user's choice is
                // kept either way.
                MerlinPrefs.set(MerlinPrefs.CHECK_VERSION_STARTUP, dlg.isCheckOnStart());
            }

            @Override
            public void cancelPressed()
            {
                closePressed();
            }
        });
        // Modeless, so the main window stays usable while the check runs.
        dlg.doModeless();
    }

    /** A menu of hooks; null stands for a separator. */
    private static JMenu menu(String name, UIHook... hooks)
    {
        // Every '&' is removed from the label, and the character after the first one becomes the
        // mnemonic, so "&File" gives the label File with mnemonic F. A name must not end in '&',
        // because nothing follows it.
        JMenu menu = new JMenu(name.replace("&", ""));
        int amp = name.indexOf('&');
        if (amp >= 0)
            menu.setMnemonic(name.charAt(amp + 1));
        for (UIHook hook : hooks) {
            if (hook == null)
                menu.addSeparator();
            else
                menu.add(hook.getMenuItem());
        }
        return menu;
    }

    private static JMenuItem item(String name, Runnable r)
    {
        JMenuItem item = new JMenuItem(name);
        // The runnable runs on the event thread when the item is chosen, with no UIHook and no
        // lock.
        item.addActionListener(e -> r.run());
        return item;
    }

    public static MerlinApp getApp()
    {
        // Valid only while the running Application is a MerlinApp; any other kind makes the cast
        // throw.
        return (MerlinApp) Application.getApp();
    }

    public MerlinData getData()
    {
        return d_data;
    }

    public UnitSystem getUnitSystem()
    {
        // Read from the model, so it follows whatever unit system the model holds; exit saves it
        // as the preference for the next start.
        return d_data.getUnitSystem();
    }

    @Override
    public JFrame getMainFrame()
    {
        return d_mainFrame;
    }

    /** Makes a frame (a results window) close with the application. */
    public void addFrame(final JFrame frame)
    {
        d_frames.add(frame);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e)
            {
                // windowClosed fires only after the frame is disposed, so d_frames holds only
                // frames that are still open.
                d_frames.remove(frame);
            }
        });
    }

    public ModelView getModelView()
    {
        return d_modelView;
    }

    public TreeView getTreeView()
    {
        return d_treeView;
    }

    public MerlinColors getColorManager()
    {
        return d_colors;
    }

    public guiFileChooser getFileChooser()
    {
        // A single chooser is shared; every call clears its filters and its selected file so that
        // each caller starts without the previous caller's settings.
        if (d_fileChooser == null)
            d_fileChooser = new guiFileChooser();
        d_fileChooser.resetChoosableFileFilters();
        d_fileChooser.setSelectedFile(null);
        return d_fileChooser;
    }

    /** Remembers the folder of a file for the next file dialog. */
    public void setWorkingDir(String filename)
    {
        // Made absolute first, so a bare name such as "a.pth" still yields its folder (the working
        // directory); the parent is null only at a file-system root, and then nothing is stored.
        File dir = new File(filename).getAbsoluteFile().getParentFile();
        if (dir != null)
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, dir.getPath());
    }

    /** Shows an error message over the active frame. */
    public void error(final String title, final String message)
    {
        // Shown through the model's ui call, the same route the other dialogs here take when
        // commands run off the event thread.
        d_data.ui(() -> JOptionPane.showMessageDialog(getActiveFrame(), message, title, JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Asks whether to save a modified model.
     *
     * @return false if the user cancelled (or the save failed)
     */
    public boolean promptSaveIfModified()
    {
        // Reads the flag under the read lock, then releases it before the prompt so no lock is
        // held while the user decides.
        d_data.beginRead();
        boolean modified = d_data.modified;
        d_data.endRead();
        if (!modified)
            return true;
        Integer answer = d_data.ui(() -> JOptionPane.showConfirmDialog(getActiveFrame(),
                Intl.intl("The model has been modified. Save the changes?"), APP_NAME,
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE));
        // A null answer, Cancel, or closing the dialog all count as cancelling.
        if (answer == null || answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
            return false;
        if (answer == JOptionPane.YES_OPTION)
            return Save.saveToFile(this, d_data, false);
        // Answering No discards the changes.
        return true;
    }

    /** Closes the application after asking to save a modified model. */
    public void exit()
    {
        // Runs as a command so the save prompt and any save happen off the event thread, just as
        // the other commands do.
        UIHook.run(d_mainFrame, "Exit", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                // A cancelled or failed save leaves the application running and changes nothing.
                if (!promptSaveIfModified())
                    return;
                // The recent files and unit system go into the preferences before MerlinPrefs.save
                // and savePrefs write them out, so this order matters.
                d_recentFiles.store(getPrefs());
                MerlinPrefs.set(MerlinPrefs.KEY_UNITSYSTEM_PROP, getUnitSystem().getSystemName());
                MerlinPrefs.save();
                savePrefs();
                data.backup.setModified(false);
                data.ui(() -> {
                    // Loops over a copy because disposing a frame fires the windowClosed listener
                    // from addFrame, which removes that frame from d_frames.
                    for (JFrame f : new ArrayList<JFrame>(d_frames))
                        f.dispose();
                });
                // Ends the process only after every frame has been disposed and the preferences
                // written.
                System.exit(0);
            }
        }, 0);
    }

    /** Whether the full edition's features (assisted evacuation) are turned on. */
    public static boolean isFP()
    {
        // The switch is a JVM system property; its presence alone turns it on, whatever its value,
        // even an empty one.
        return System.getProperty(MerlinPrefs.SYSTEM_FP) != null;
    }

    /** Whether the developer features are turned on. */
    public static boolean isDev()
    {
        return System.getProperty(MerlinPrefs.SYSTEM_DEV) != null;
    }

    /** Reports an unexpected error: prints it and shows it in a dialog. */
    public static void crash(final Throwable t)
    {
        // Prints to standard error as well, so the trace is kept even if the dialog cannot be
        // shown.
        t.printStackTrace();
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        Runnable show = () -> {
            MerlinApp app = getApp();
            JTextArea text = new JTextArea(sw.toString(), 15, 60);
            text.setEditable(false);
            // getApp can return null when the failure comes before the application exists; the
            // dialog then has no parent.
            JOptionPane.showMessageDialog(app != null ? app.getActiveFrame() : null, new JScrollPane(text),
                    Intl.intl("Internal Error"), JOptionPane.ERROR_MESSAGE);
        };
        // The dialog is always shown on the event thread: at once if already there, otherwise
        // queued.
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            EventQueue.invokeLater(show);
    }
}
