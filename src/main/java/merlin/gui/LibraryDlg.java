/*
 * Lets the user copy occupant profiles between the open model and a separate profile library, in
 * either direction. The left list shows d_curModel and the right list shows d_libModel. Each
 * transfer clones the selected profiles, renames them so they do not clash in the target, and
 * refills the target list. A library comes from a combo box of predefined files found on disk,
 * from a file the user picks, or starts empty. It is saved by serializing a new MerlinData that
 * holds only the library's profiles. The d_libUnsaved flag makes checkSaveNewLib offer a save
 * before any action that replaces the library, and before the dialog is hidden.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.io.MerlinIO;
import merlin.io.MerlinOOS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.theUtil;

/**
 * A library manager for occupant profile and vehicle shape data.
 */
public class LibraryDlg extends guiDialog {
    /**
     * Left list of the model's profiles, refilled from d_curModel by loadList.
     */
    private JList<OccProfile> d_modelObjs;
    /**
     * Right list of the library's profiles, refilled from d_libModel by loadList.
     */
    private JList<OccProfile> d_libObjs;

    private JButton d_loadFromLibBtn, d_saveToLibBtn, d_chooseLibBtn, d_saveLibBtn, d_newLibBtn;
    private JButton d_deleteModelObjBtn;
    private JButton d_deleteLibObjBtn;
    private guiComboBox d_predefinedCb;
    private guiLabel d_libLbl;
    
    /**
     * Set when a library is created or gains or loses profiles, and cleared by a successful save
     * or load. checkSaveNewLib prompts only while it is set.
     */
    private boolean d_libUnsaved;
    /**
     * Path of the library named in the label, or "untitled.plib" for a new or reset library.
     * Unless the library is predefined, this path is also stored as the last custom library.
     */
    private String d_currentLib = "";
    
    /**
     * d_libModel is the library being edited. d_curModel is a copy of the model's profiles taken
     * in the constructor, and only this dialog's transfers and deletes update it.
     */
    private List<OccProfile> d_libModel, d_curModel;
    private MerlinData d_md;
    /**
     * Set by setCurrentLibrary. While true, copying into the library and deleting from it are
     * disabled, but copying out of it is still allowed.
     */
    private boolean d_readOnly;
    /**
     * Optional callback run after model profiles are deleted. It is null when the two-argument
     * constructor is used.
     */
    private Runnable d_updateMgr;

    private static final String libExtension = "plib";
    private static final String pthExtension = "pth";
    /**
     * Predefined libraries are looked up in the installation's lib/profiles folder first, then in
     * the application data profiles folder.
     */
    private final String d_predefinedLibInstallPath;
    private final String d_predefinedLibAppDataPath;
    private static final String CUSTOM_LIB = Intl.intl("Custom");
    /**
     * While false, listenToCbChanges ignores selections made by the code itself. Each place that
     * clears it sets it back to true right after its setSelectedItem call.
     */
    private boolean d_cbListenerListening = true;

    public LibraryDlg(JFrame fr, MerlinData md) {
        this(fr, md, null);
    }

    public LibraryDlg(JFrame fr, MerlinData md, Runnable updateMgr) {
        super(fr, Intl.intl("Profile Libraries"), 16);
        d_md = md;
        d_updateMgr = updateMgr;
        
        // The left list works from this copy rather than from the live collection.
        Collection<OccProfile> profiles = md.profiles.flatten(OccProfile.class);
        d_curModel = new ArrayList<>();
        d_curModel.addAll(profiles);
        d_libModel = new ArrayList<>();
        
        // Lists for the source and destination
        d_modelObjs = new JList<>(new DefaultListModel<OccProfile>());
        d_libObjs = new JList<>(new DefaultListModel<OccProfile>());
        JScrollPane srcList = new JScrollPane(d_modelObjs);
        JScrollPane dstList = new JScrollPane(d_libObjs);
        srcList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        dstList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        srcList.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        dstList.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        // Both lists share one preferred size so the two columns line up. The library label is
        // widened to the same 170 pixels below.
        final Dimension listDim = new Dimension(170, 200);
        dstList.setPreferredSize(listDim);
        srcList.setPreferredSize(listDim);

        // Buttons
        d_loadFromLibBtn = new JButton("<--");
        d_saveToLibBtn = new JButton("-->");
        d_chooseLibBtn = new JButton(Intl.intl("Load Library..."));
        d_saveLibBtn = new JButton(Intl.intl("Save Current Library..."));
        d_newLibBtn = new JButton(Intl.intl("Create New Library"));
        d_deleteModelObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
        d_deleteLibObjBtn = new JButton(Intl.intl("Delete Selected Objects..."));
        d_chooseLibBtn.addActionListener(new LoadLibraryAction());
        d_saveToLibBtn.addActionListener(new SaveToLibraryAction());
        d_loadFromLibBtn.addActionListener(new LoadFromLibraryAction());
        d_saveLibBtn.addActionListener(new SaveLibraryAction());
        d_newLibBtn.addActionListener(new CreateLibraryAction());
        
        d_predefinedLibInstallPath = new File(MerlinApp.getApp().getInstallDir(), "lib/profiles").getPath();
        d_predefinedLibAppDataPath = new File(MerlinApp.getApp().getAppDataDir(), "profiles").getPath();
        d_predefinedCb = new guiComboBox();
        // Forwards every item event; listenToCbChanges acts only on SELECTED events.
        d_predefinedCb.addItemListener(event -> listenToCbChanges(event));
        
        guiLabel lblSrc = new guiLabel(Intl.intl("Current Model"));
        d_libLbl = new guiLabel(Intl.intl("Library - \"untitled\""));
        Dimension d = d_libLbl.getPreferredSize();
        d.width = listDim.width;
        d_libLbl.setPreferredSize(d);
        
        int rowRight = 0;
        guiPanel pnlRight = new guiPanel(new GridBagLayout());
        GridBagUtil.add(pnlRight, d_libLbl, 0, rowRight++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnlRight, d_predefinedCb, 0, rowRight++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnlRight, dstList, 0, rowRight++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
        GridBagUtil.add(pnlRight, d_newLibBtn, 0, rowRight++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnlRight, d_chooseLibBtn, 0, rowRight++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnlRight, d_saveLibBtn, 0, rowRight++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnlRight, d_deleteLibObjBtn, 0, rowRight++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        
        int rowLeft = 0;
        guiPanel pnlLeft = new guiPanel(new GridBagLayout());
        GridBagUtil.add(pnlLeft, lblSrc, 0, rowLeft++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnlLeft, srcList, 0, rowLeft++, 1, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
        GridBagUtil.add(pnlLeft, d_deleteModelObjBtn, 0, rowLeft++, 1, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        
        // The two arrow buttons are stacked in the middle column. "<--" copies library profiles
        // into the model and "-->" copies model profiles into the library.
        JPanel pnlMid = new JPanel(new GridLayout(2, 1, 0, 6));
        pnlMid.add(d_loadFromLibBtn);
        pnlMid.add(d_saveToLibBtn);
        
        int row = 0;
        guiPanel panel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(panel, pnlLeft, 0, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0, 1, GridBagConstraints.WEST);
        GridBagUtil.add(panel, pnlMid, 1, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, pnlRight, 2, 1, 1, 4, 0, 0, 6, 0, GridBagConstraints.VERTICAL, 0, 1, GridBagConstraints.WEST);
        
        guiPanel dlgPnl = getDialogPane();
        dlgPnl.setLayout(new GridBagLayout());
        GridBagUtil.add(dlgPnl, panel, 0, 2, 10, 1, 0, 0, 6, 6, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
        
        // Listeners and renderers
        ListSelectionListener lsl = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateActions();
            }
        };
        // One listener serves both lists, so any selection change re-evaluates all four transfer
        // and delete buttons.
        d_modelObjs.addListSelectionListener(lsl);
        d_libObjs.addListSelectionListener(lsl);
        // Each delete action is both the button's ActionListener and a key listener that reacts to
        // the Delete key on its own list.
        DeleteModelObjectsAction deleteModelAction = new DeleteModelObjectsAction();
        DeleteLibraryObjectsAction deleteLibAction = new DeleteLibraryObjectsAction();
        d_modelObjs.addKeyListener(deleteModelAction);
        d_libObjs.addKeyListener(deleteLibAction);
        d_deleteLibObjBtn.addActionListener(deleteLibAction);
        d_deleteModelObjBtn.addActionListener(deleteModelAction);
        
        ManagerRenderer renderer = new ManagerRenderer();
        d_modelObjs.setCellRenderer(renderer);
        d_libObjs.setCellRenderer(renderer);
        
        // Nothing is selected yet, so these buttons start disabled; updateActions enables them
        // once a selection exists.
        d_saveToLibBtn.setEnabled(false);
        d_loadFromLibBtn.setEnabled(false);
        d_deleteModelObjBtn.setEnabled(false);
        d_deleteLibObjBtn.setEnabled(false);
        
        // Only the model list is filled here. The library list stays empty until a library is
        // created, loaded or picked in the combo box.
        loadList(d_curModel, d_modelObjs);
    }

    /**
     * Loads the library named by the newly selected combo box entry. The Custom entry reloads the
     * last custom library stored in preferences, and any other name is read as a predefined file.
     * The user is first offered a save of an unsaved library. If they cancel, or the save fails,
     * the combo box returns to Custom and the old library stays. The work runs later on the event
     * queue under a wait cursor.
     */
    private void listenToCbChanges(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            EventQueue.invokeLater(new Runnable() {
                // The flag is read when the event fires, not when the task runs. A setSelectedItem
                // made between setListening(false) and setListening(true) is therefore still
                // skipped, even though the flag is true again by the time this task runs.
                final boolean isListening = d_cbListenerListening;
                @Override
                public void run() {
                    MerlinApp.getApp().beginWaitCursor();
                    String libName = (String) event.getItem();
                    // Ignored selections skip loading but still refresh the buttons below.
                    if (isListening) {
                        // Load
                        if (checkSaveNewLib()) {
                            if (libName == CUSTOM_LIB) {
                                // Load last custom library
                                String lastLib = MerlinPrefs.get(MerlinPrefs.LIB_DLG_LAST_LIB);
                                // If no last library is stored or it cannot be read, the library
                                // is emptied and reset to untitled. For example, after
                                // createLibrary has stored "untitled.plib", choosing Custom tries
                                // that path and falls back to a reset if no such file exists.
                                if (lastLib != null && loadLibraryModel(lastLib, false)) {
                                    loadList(d_libModel, d_libObjs);
                                } else {
                                    resetSelection();
                                }
                            } else {
                                // Predefined library is currently selected
                                String libPath = new File(d_predefinedLibInstallPath, libName).getPath();
                                // The install folder is tried first, then the same name under the
                                // app data folder, matching the order loadPredefinedLibraries
                                // lists them. A name present in both folders loads the install
                                // copy.
                                if (loadLibraryModel(libPath, true)) {
                                    loadList(d_libModel, d_libObjs);
                                } else {
                                    libPath = new File(d_predefinedLibAppDataPath, libName).getPath();
                                    if (loadLibraryModel(libPath, true)) {
                                        loadList(d_libModel, d_libObjs);
                                    } else {
                                        resetSelection();
                                    }
                                }
                            }
                            // Cleared whatever the outcome, because the previous library was
                            // saved, discarded or replaced.
                            d_libUnsaved = false;
                        } else {
                            // Reset the combo box selection.
                            setListening(false);
                            // The old library is kept, still unsaved, and Custom is selected
                            // silently so that nothing is loaded over it.
                            d_predefinedCb.setSelectedItem(CUSTOM_LIB);
                            d_libUnsaved = true;
                            setListening(true);
                        }
                    }
                    updateActions();
                    MerlinApp.getApp().endWaitCursor();
                }
            });
        }
    }

    /**
     * Empties the library and labels it untitled without triggering the combo listener. Because
     * isPredefined is false, "untitled.plib" also becomes the stored last custom library.
     */
    private void resetSelection() {
        setListening(false);
        d_predefinedCb.setSelectedItem(CUSTOM_LIB);
        d_libModel = new ArrayList<>();
        loadList(d_libModel, d_libObjs);
        setCurrentLibrary("untitled.plib", false);
        setListening(true);
    }
    
    /**
     * Each button needs a selection in the list it acts on. Only the two buttons that write to the
     * library also need d_readOnly to be false.
     */
    private void updateActions() {
        boolean modelObjsSelected = !(d_modelObjs.isSelectionEmpty());
        boolean libObjsSelected = !(d_libObjs.isSelectionEmpty());
        
        d_deleteLibObjBtn.setEnabled(libObjsSelected && !d_readOnly);
        d_loadFromLibBtn.setEnabled(libObjsSelected);
        d_deleteModelObjBtn.setEnabled(modelObjsSelected);
        d_saveToLibBtn.setEnabled(modelObjsSelected && !d_readOnly);
    }

    /**
     * If the current library is unsaved, prompts the user to confirm saving.
     * @return Returns false if the user canceled or the save did not complete,
     * true otherwise.
     */
    private boolean checkSaveNewLib() {
        // Answering No returns true without saving, so the caller goes on to replace or close the
        // library and its edits are dropped. Closing the prompt counts as Cancel.
        if (d_libUnsaved) {
            int reply = JOptionPane.showConfirmDialog(this,
                    Intl.intl("The current library has not been saved.  Would you like to do so now?"),
                    Intl.intl("Save New Library") + "?", JOptionPane.YES_NO_CANCEL_OPTION);
            
            if (reply == JOptionPane.YES_OPTION) {
                if (!saveLibrary()) {
                    return false;
                }
            } else if (reply == JOptionPane.CANCEL_OPTION || reply == JOptionPane.CLOSED_OPTION) {
                return false;
            }
        }
        return true;
    }
    
    /** Saves the library profiles to disk. */
    public boolean saveLibrary() {
        // A target file is always requested through serialize, even when the library already has a
        // path. On success the label and the last-library preference point at the chosen file.
        // Returns false if the user cancels or writing fails.
        File out = serialize(d_libModel);
        if (out == null) {
            return false;
        } else {
            setCurrentLibrary(out.getAbsolutePath(), false);
            d_libUnsaved = false;
            return true;
        }
    }
    
    /** 
     * Serializes the library profiles to a file chosen by the user.
     * @return The file chosen for the library or null if the user did not
     * choose a file or the file could not be written.
     */
    private File serialize(List<OccProfile> library) {
        // The suggested name comes from the model with a plib extension. The same preference key
        // is passed here as in the open chooser.
        File file = guiUtil.getSaveFile(MerlinApp.getApp(), d_md,
                MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, d_md.getNewFilename(".plib"),
                libExtension, Intl.intl("Pathfinder Library"));
        if (file == null) {
            return null;
        }
        
        // Save library objects only, not the entire model.
        MerlinData ls = new MerlinData(false);
        // The profile collection of the new MerlinData is replaced, so only the library's profiles
        // are written and not the open model.
        ls.profiles.clear();
        ls.profiles.addAll(library);
        
        // try-with-resources closes the stream even if writeObject throws. Any IOException is
        // shown to the user and turns into a null return.
        try (ObjectOutputStream oos = new MerlinOOS(new FileOutputStream(file))) {
            oos.writeObject(ls);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this,
                    e.getLocalizedMessage(),
                    Intl.intl("Error"),
                    JOptionPane.WARNING_MESSAGE);
            e.printStackTrace();
            return null;
        }
        
        return file;
    }

    /** 
     * Deserializes a library of profiles.
     * @param libFile The file to load.
     * @param displayErrors If true, an error dialog will be displayed to the
     * user if a general I/O error occurs.
     * @return A list of profiles loaded from the specified file, or null if the
     * file was not found or an error occurred.
     */
    private List<OccProfile> deserialize(String libFile, boolean displayErrors) {
        try {
            MerlinIO mio = new MerlinIO();
            // The callback cancels each flag that openModel hands it.
            MerlinIO.OpenResult result = mio.openModel(this, libFile, flag -> {
                flag.cancel();
            });
            // Copy the profiles so we're not dealing with references to the model.
            return new ArrayList<>(result.data.profiles.flatten(OccProfile.class));
        } catch (FileNotFoundException ex) {
            // Silently return. The calling code may prompt the user if necessary.
            return null;
        } catch (Exception ex) {
            // Display the standard message for all other exceptions.
            if (displayErrors) {
                JOptionPane.showMessageDialog(MerlinApp.getApp().getActiveFrame(),
                        String.format(Intl.intl("The file \"%s\" could not be read."), libFile));
            }
            return null;
        }
    }
    
    /**
     * Loads a library's profiles from the specified file.
     * @return True if the profiles were loaded successfully.
     */
    public boolean loadLibraryModelFromFile(String libFile, boolean displayErrors) {
        // A null from deserialize leaves d_libModel untouched, so a failed load keeps the profiles
        // that were already there.
        List<OccProfile> profiles = deserialize(libFile, displayErrors);
        if (profiles != null) {
            d_libModel = profiles;
        }
        return profiles != null;
    }

    /**
     * Loads a library's profiles from a library file.
     * @return True if the user selected a file and it was loaded successfully.
     */
    private boolean loadLibraryModel() {
        // Check to save the current unsaved library then prompt the user.
        if (!checkSaveNewLib()) {
            return false;
        }
        // Model files are accepted as well as libraries. Their profiles load, but
        // setCurrentLibrary marks them read-only because the extension is not plib.
        File file = guiUtil.getOpenFile(this, d_md, MerlinPrefs.LIB_DLG_OPEN_DIR_PREF,
                libExtension, Intl.intl("Pathfinder Profile Library"),
                pthExtension, Intl.intl("Pathfinder Model File (Read-only)"));
        if (file == null) {
            return false;
        }
        // isPredefined is false, so the chosen path becomes the stored last custom library.
        return loadLibraryModel(file.getAbsolutePath(), false);
    }
    
    /**
     * Shared by the combo box and the file chooser. Errors other than a missing file are shown to
     * the user. The label and read-only state change only after a successful read, and the finally
     * block ends the wait cursor on every path.
     */
    private boolean loadLibraryModel(String libFile, boolean isPredefined) {
        try {
            beginWaitCursor();
            if (!loadLibraryModelFromFile(libFile, true)) {
                return false;
            }
            setCurrentLibrary(libFile, isPredefined);
            return true;
        } finally {
            endWaitCursor();
        }
    }
    
    private void setCurrentLibrary(String currentLib, boolean isPredefined) {
        d_currentLib = currentLib;
        
        final File libFile = new File(d_currentLib);
        
        // Make read only if it's predefined or came from a model file (i.e., .pth)
        d_readOnly = isPredefined || !FilenameManager.splitFilename(currentLib)[1].toLowerCase().equals(libExtension);
        // A predefined library is read-only without any notice. A user file is read-only when the
        // lowercased second part from splitFilename is not plib, and the user is told. A part of
        // "PLIB" becomes "plib" and stays writable.
        if (d_readOnly && !isPredefined) {
            JOptionPane.showMessageDialog(this,
                    String.format(Intl.intl("Library %s is open for reading only."), libFile.getName()),
                    Intl.intl("Read-only Access"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
        
        // The label shows only the file name; the tooltip shows the full absolute path.
        final String title = String.format(Intl.intl("Library: %s"), libFile.getName());
        final String toolTip = String.format(Intl.intl("Library: %s"), libFile.getAbsolutePath());
        d_libLbl.setText(title);
        d_libLbl.setToolTipText(toolTip);
        
        // Predefined libraries are never stored, so choosing Custom brings back the last user
        // library rather than a predefined one.
        if (!isPredefined) {
            MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, d_currentLib);
        }
    }
    
    private void setListening(boolean listen) {
        d_cbListenerListening = listen;
    }

    /**
     * Starts an empty, unsaved library after offering to save the current one, and does nothing if
     * the user cancels. Custom is selected without firing a load. The caller must refresh the
     * library list itself, as CreateLibraryAction does.
     */
    public void createLibrary() {
        if (!checkSaveNewLib()) {
            return;
        }
        d_libModel = new ArrayList<>();
        d_libUnsaved = true;
        setCurrentLibrary("untitled.plib", false);
        setListening(false);
        d_predefinedCb.setSelectedItem(CUSTOM_LIB);
        setListening(true);
    }
    
    /**
     * Transfers objects from the source to the destination list.
     * @return The list of objects transferred, or an empty list if there was
     * nothing to transfer.
     */
    public List<OccProfile> copyListSelection(JList<OccProfile> src, JList<OccProfile> dst, List<OccProfile> dstModel) {
        List<OccProfile> objs = src.getSelectedValuesList();
        if (objs.isEmpty()) {
            return Collections.emptyList();
        }
        
        // Make sure each name in the collection is unique.
        Map<OccProfile, OccProfile> dups = new LinkedHashMap<>();
        // Each name is made unique against dstModel as it stood before this transfer. For example,
        // copying "Staff" into a list that holds "Staff" and "Staff (1)" gives a clone named
        // "Staff (2)".
        for (OccProfile o : objs) {
            String newName = getNewName(o, dstModel);
            
            // "Clone" the object and set the new name or not, whichever is necessary.
            OccProfile dup = o.clone();
            // The destination receives clones, not the source's own objects. Only clones whose
            // name clashed are renamed.
            if (!newName.equals(o.getName())) {
                dup.setName(newName);
            }
            dups.put(o, dup);
        }
        
        // Each original in objs is replaced by its clone at the same index, keeping the selection
        // order. The returned list therefore holds the clones that were added.
        for (OccProfile o : dups.keySet()) {
            int i = objs.indexOf(o);
            objs.remove(i);
            objs.add(i, dups.get(o));
        }
        
        // The clones are appended to the end of the destination. Rebuilding the list view through
        // loadList replaces its model and clears its selection.
        dstModel.addAll(objs);
        loadList(dstModel, dst);
        return objs;
    }
    
    /**
     * Removes the selected library profiles from d_libModel only; nothing on disk changes until
     * the library is saved.
     */
    private class DeleteLibraryObjectsAction extends KeyAdapter implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            delete();
        }
        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                delete();
            } else {
                // Other keys fall through to KeyAdapter's empty default.
                super.keyReleased(e);
            }
        }
        private void delete() {
            // The library is marked unsaved only when something was actually removed, so pressing
            // Delete with no selection leaves the flag alone.
            if (deleteObjs(d_libObjs, d_libModel)){
                d_libUnsaved = true;
            }
        }
    }

    /**
     * Deletes model profiles from the MerlinData itself, not just from the list, by running an
     * AMerlinOp through UIHook.run.
     */
    private class DeleteModelObjectsAction extends KeyAdapter implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            delete(d_modelObjs, d_curModel);
        }

        private void delete(JList<OccProfile> list, List<OccProfile> model) {
            // The selection is captured before the op is built, so the op works on this fixed set.
            List<OccProfile> objs = list.getSelectedValuesList();
            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    Delete.uiDelete(MerlinApp.getApp(), md, new HashSet<>(objs));
                    // Rather than removing the selection locally, the list is rebuilt from the
                    // model's profiles while reading between beginRead and endRead. It therefore
                    // shows whatever profiles remain after Delete.uiDelete.
                    model.clear();
                    d_md.beginRead();
                    model.addAll(d_md.profiles.flatten(OccProfile.class));
                    d_md.endRead();
                    loadList(model, list);
                    // Lets the owner refresh its own view of the profiles; skipped when no
                    // callback was given.
                    if (d_updateMgr != null) {
                        d_updateMgr.run();
                    }
                }
            };
            UIHook.run(LibraryDlg.this, "LibraryDlg.DeleteAction.actionPerformed", op, 0);
        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                delete(d_modelObjs, d_curModel);
            } else {
                super.keyReleased(e);
            }
        }
    }
    
    /**
     * Gets a name based on the original name that is unique among the collection.
     */
    private String getNewName(INamed i, Collection<? extends INamed> col) {
        // Tries the original name, then adds " (1)", " (2)" and so on until no member of col has
        // that name, rescanning the whole collection for each try. For example, "Walker" with
        // "Walker" and "Walker (1)" present returns "Walker (2)". An empty collection returns the
        // original name unchanged.
        String originalName = i.getName();
        String name = originalName;
        boolean isConflict;
        int dupCount = 1;
        do {
            isConflict = false;
            for (INamed o : col) {
                if (o.getName().equals(name)) {
                    isConflict = true;
                    break;
                }
            }
            if (isConflict) {
                name = originalName + " (" + dupCount++ + ')';
            }
        } while (isConflict);
        return name;
    }
    
    /**
     * setListData replaces the list's model with an array copy of the List. Later changes to the
     * List show only after another loadList.
     */
    private void loadList(List<OccProfile> model, JList<OccProfile> list) {
        list.setListData(theUtil.toArray(model, OccProfile.class));
    }
    
    /**
     * Returns false and changes nothing when the list has no selection. Otherwise it removes every
     * selected profile from model and refreshes the list.
     */
    private boolean deleteObjs(JList<OccProfile> list, List<OccProfile> model) {
        List<OccProfile> selectedObjs = list.getSelectedValuesList();
        if (selectedObjs.isEmpty()) {
            return false;
        }
        model.removeAll(selectedObjs);
        loadList(model, list);
        return true;
    }
    
    @Override
    public void setVisible(boolean b) {
        // Hiding is refused when the user cancels the save prompt or the save fails, so the dialog
        // stays open. Each showing runs init, which reloads the predefined library names.
        if (!b) {
            // Always give a chance to save modified libraries before closing the UI
            if (!checkSaveNewLib()) {
                return;
            }
        }
        else {
            init();
        }
        super.setVisible(b);
    }

    private void init() {
        MerlinApp.getApp().beginWaitCursor();
        loadPredefinedLibraries();
        MerlinApp.getApp().endWaitCursor();
    }

    /**
     * Lists the plib files in the install folder, then in the app data folder, as combo box
     * entries. listFiles returns null for a missing or unreadable folder, and the loader skips
     * that folder.
     */
    private void loadPredefinedLibraries() {
        // Search the installation folder before the user folder.
        File[] libFilesInstall = new File(d_predefinedLibInstallPath).listFiles();
        File[] libFilesAppData = new File(d_predefinedLibAppDataPath).listFiles();
        
        Consumer<File[]> loader = new Consumer<File[]>() {
            @Override
            public void accept(File[] libFiles) {
                if (libFiles == null) {
                    return;
                }
                for (File libFile : libFiles) {
                    // Only regular files whose name ends with plib are offered. The entry is the
                    // bare file name, which listenToCbChanges later joins with each folder path.
                    if (libFile.isFile() && libFile.getName().endsWith(libExtension)) {
                        d_predefinedCb.add(libFile.getName());
                    }
                }
            }
        };
        
        loader.accept(libFilesInstall);
        loader.accept(libFilesAppData);
        // Custom is added last and selected while listening is on. If this changes the selection,
        // listenToCbChanges reloads the last custom library.
        d_predefinedCb.add(CUSTOM_LIB);
        d_predefinedCb.setSelectedItem(CUSTOM_LIB);
    }
    
    private class CreateLibraryAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // createLibrary returns early when the user cancels its save prompt, and the reload
            // then just redraws the unchanged library.
            createLibrary();
            loadList(d_libModel, d_libObjs);
        }
    }
    
    private class SaveLibraryAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The result is ignored here. An I/O failure has already been shown by serialize, and
            // a cancelled chooser leaves the library unsaved.
            saveLibrary();
        }
    }
    
    private class LoadFromLibraryAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Application.getApp().beginWaitCursor();
            // The selected library profiles are first cloned into d_curModel and the left list.
            // pathObjs holds those clones, which are then added to the MerlinData.
            List<OccProfile> pathObjs = copyListSelection(d_libObjs, d_modelObjs, d_curModel);
            if (!pathObjs.isEmpty()) {
                // Updates are paused and the additions form one undo step named New Profile, so
                // the profiles and their copied shapes are undone together.
                d_md.pauseUpdates();
                Undo.begin(Intl.intl("New Profile"));

                // Add the objects to the end of the list.
                // Polygon vehicle shapes are copied into the global collection
                // under a name that is unique there.
                AddObject.add(d_md, d_md.profiles, d_md.profiles.flatten().size(), pathObjs);
                for (OccProfile profile : pathObjs) {
                    // The shape property is read, its vehicleShape is replaced by the renamed
                    // clone, and the property is written back with setProperty before the clone is
                    // added to the model.
                    OccProfile.OccShape shape = profile.getProperty(OccProfile.PROP_SHAPE);
                    if (shape.type.equals(VehicleShape.ShapeType.POLYGON)) {
                        VehicleShape vs = shape.vehicleShape;
                        String newName = getNewName(vs, d_md.vehicleShapes.flatten(VehicleShape.class));
                        VehicleShape dupedShape = vs.clone();
                        if (!newName.equals(vs.getName())) {
                            dupedShape.setName(newName);
                        }
                        shape.vehicleShape = dupedShape;
                        profile.setProperty(OccProfile.PROP_SHAPE, shape);
                        AddObject.add(d_md, d_md.vehicleShapes, d_md.vehicleShapes.flatten().size(), new VehicleShape[]{dupedShape});
                    }
                }
                Undo.end(d_md);
                d_md.resumeUpdates();
            }
            Application.getApp().endWaitCursor();
        }
    }
    
    private class SaveToLibraryAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Application.getApp().beginWaitCursor();
            
            // Clones are appended to d_libModel, and the library is marked unsaved only if
            // something was copied. The button is disabled while d_readOnly is set.
            List<OccProfile> objs = copyListSelection(d_modelObjs, d_libObjs, d_libModel);
            if (!objs.isEmpty()) {
                d_libUnsaved = true;
            }
            
            Application.getApp().endWaitCursor();
        }
    }

    private class LoadLibraryAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // loadLibraryModel has already offered the save and read the chosen file. On success
            // the list is filled and Custom is selected without loading anything again.
            if (loadLibraryModel()) {
                loadList(d_libModel, d_libObjs);
                setListening(false);
                d_predefinedCb.setSelectedItem(CUSTOM_LIB);
                setListening(true);
                d_libUnsaved = false;
            }
        }
    }
    
    private class ManagerRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = -7049889130747457100L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets colours and selection state, guiUtil adds its decoration,
            // and the text is then replaced with the profile name. Every value is cast to
            // OccProfile, which matches both lists' element type.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            guiUtil.decorateCellRenderer(d_md, value, this, isSelected, cellHasFocus);
            setText(((OccProfile) value).getName());
            return this;
        }
    }
}
