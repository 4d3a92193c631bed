/*
 * Runs the interactive import command: it gathers the file filters of every registered IImporter,
 * asks for a file, picks the first importer whose extension matches, and shows a wizard made of a
 * location card followed by that importer's own cards. Options live in one ImportOptions object
 * per importer and extension, created once and reused on later imports. Per-file values are reset
 * on each run, and cleanup is called on both the options and the importer afterwards. The static
 * open method reads the file under a read lock and commits materials, geometry and extra objects
 * in one undoable step under a write lock.
 */
package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.CancelledException;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.material.MaterialCache;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class Import extends AMerlinOp
{
    /** property that is set on import to indicate to subsystems that the model has changed. */
    public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

    /** Import icon. */
    public static final Icon ICON = UIHook.loadIcon( "thunderheadeng/gui/graphics/Import16.gif" );
    public static final UIHook UI_HOOK;

    /** all registered importers. */
    private static final List<IImporter> s_importers = new ArrayList<>();

    /** cached per format options. */
    private static final Map<Pair<IImporter, String>, ImportOptions> s_cachedOptions = new HashMap<>();

    /**
     * Registration order matters because the lookup in run takes the first importer listing an
     * extension, so PSM wins over CAD, and CAD over CSV, if they ever share one. CSV is only
     * offered when the csvimport_enable system property is set, whatever its value.
     */
    static
    {
        UI_HOOK = new UIHook( new Import(), Intl.intl("&Import...,-,Import File,Import File"), ICON );

        registerImporter(new ImportPSM());
        registerImporter(new ImportCAD());

        if (System.getProperty("csvimport_enable") != null) {
            registerImporter(new ImportCSV());
        }
    }


    /**
     * Registers an importer.
     */
    public static void registerImporter(final IImporter importer) {
        // Importers are appended after the built-in ones, so an added importer is only chosen for
        // an extension that no earlier importer claims.
        s_importers.add(importer);
    }


    @Override
    public void run(final MerlinApp app, final MerlinData md) {
        // get a list of all supported importers* filefilters
        final List<String> filters;
        {
            // The combined list keeps each importer's entries in registration order and is handed
            // to the open dialog as one array.
            final List<String> list = new ArrayList<>();
            for (final IImporter impr : s_importers) {
                list.addAll(Arrays.asList(impr.getFileFilters()));
            }
            filters = list;
        }

        // allow user to choose file
        File fileToOpen;
        {
            fileToOpen = guiUtil.getOpenFile(
                    app, md, MerlinPrefs.OPEN_DIR_PREF, filters.toArray(new String[filters.size()]));
            // A null file means the user dismissed the chooser; nothing has been started yet, so
            // returning is enough.
            if (fileToOpen == null) return;
        }

        // get an importer
        final String ext = FilenameManager.getExtension(fileToOpen.getAbsolutePath());
        // A name with no extension can't be matched to any importer, so the user is told and the
        // command ends.
        if (ext.isEmpty()) {
            guiDialog.showInvalidEntryMessage(app.getActiveFrame(), Intl.intl("Could not determine file type."));
            return;
        }

        IImporter importerToUse = null;
        // The labeled break stops both loops on the first hit. Example: with filters {"csv",
        // "Occupant Positions CSV"}, a file ending in ".CSV" matches index 0, and the description
        // at index 1 is never compared.
        find: for (final IImporter potentialImporter: s_importers) {
            final String[] impFilters = potentialImporter.getFileFilters();
            // filters alternate extension and description; only the extensions are compared
            for (int i = 0; i < impFilters.length; i += 2) {
                if (ext.equalsIgnoreCase(impFilters[i])) {
                    importerToUse = potentialImporter;
                    break find;
                }
            }
        }
        // If no importer lists the extension, the assertion flags it when assertions are on;
        // otherwise the command just ends.
        assert importerToUse != null;
        if (importerToUse == null) {
            return;
        }

        // run the operation
        ImportOptions opts = null;
        // The wait cursor stays on through the dialog and the import; the finally block below
        // turns it off on every exit, including the early returns.
        app.beginWaitCursor();
        try {
            // see if we have initialized options stored for this (importer+extension) pair
            opts = s_cachedOptions.get(new Pair<>(importerToUse, ext));
            // Defaults are built only on the first import for this importer and extension; later
            // imports reuse the same object, so options chosen last time are kept.
            if (opts == null) {
                opts = new ImportOptions(md);
                importerToUse.initDefaultOptions(md, ext, opts);
                s_cachedOptions.put(new Pair<>(importerToUse, ext), opts);
            }

            // set dynamic options related to the file being imported
            try {
                // reset fills in the values tied to this particular file; if that fails the error
                // is shown and the finally block still cleans up.
                opts.reset( fileToOpen );
            } catch (final IOException ioe) {
                showError(app, fileToOpen.getAbsolutePath(), ioe);
                return;
            }

            // show opts dialog
            final AWizardCard<IPropertySet> importerStartingCard = importerToUse.getCard(opts);
            // The location card comes first and hands over to the importer's card through getNext.
            final AWizardCard<IPropertySet> startingCard = new WhereCard(importerStartingCard, fileToOpen);
            if (startingCard != null) {
                final WizardDlg dlg = new WizardDlg(
                        app.getActiveFrame(),
                        Intl.intl("Import"),
                        String.format(Intl.intl("Import %s"), fileToOpen.getName()),
                        startingCard);
                dlg.init(opts);
                // Any dialog result other than 1 ends the command without importing; cleanup still
                // runs.
                if (dlg.doModal() != 1) return;
            }

            // run the actual import
            open(app, md, fileToOpen.getPath(), importerToUse, opts);

        } finally {
            // Per-run cleanup happens before the options sit in the cache again: the options
            // first, then the importer, which can remove the keys it added in getCard.
            if (opts != null) opts.cleanup();
            importerToUse.cleanup(opts);
            app.endWaitCursor();
        }
    }
    



    /**
     * Imports a file with prepared options and returns false when the user declines to save the
     * current model or an error is shown, true otherwise, including when nothing was imported or
     * the import was cancelled. It begins and ends its own wait cursor, so it also works without
     * the dialog.
     */
    public static boolean open(final MerlinApp app,
            final MerlinData md,
            final String fileLoc,
            final IImporter importer,
            final ImportOptions opts) {

        app.beginWaitCursor();
        try {
            // create a new model
            if (opts.get(ImportOptions.NEW_MODEL)) {
                // A false answer means the user backed out of replacing the model, so nothing is
                // changed.
                final boolean usrwantscont = app.promptSaveIfModified();
                if ( !usrwantscont ) return false;
                // reset to an empty model first: importers place their objects (e.g. rooms in floors) in it
                md.beginWrite();
                try {
                    New.newModel(app, md);
                } finally {
                    md.endWrite();
                }
            }

            final IImporter.Result res;
            // The importer only reads the model here; all changes are applied later under the
            // write lock so they can be recorded for undo.
            md.beginRead();
            try {
                res = importer.read(app, fileLoc, opts);
            } finally {
                md.endRead();
            }
            // After pruning, an import that produced nothing leaves the model untouched and adds
            // no undo step.
            res.root.prune();
            if (res.root.isEmpty() && res.additionalObjs.isEmpty()) {
                return true;
            }

            // calculate the materials to add to the material table
            final IdentityHashSet usedmats = new IdentityHashSet();
            // Only materials referenced from the root's members count; the cache's added materials
            // are cut down to those, so materials the importer created but did not use stay out of
            // the table.
            ImportUtil.getUsedMaterials(res.root.getMembers(), usedmats);
            final Set matToAdd = new LinkedIdentityHashSet(((MaterialCache) opts.get(ImportOptions.MAT_CACHE).get()).getAddedMaterials());
            matToAdd.retainAll(usedmats);

            // commit the model changes
            md.beginWrite();
            try {
                // Everything up to Undo.end forms one undo step named Import.
                Undo.begin(Intl.intl("Import"));

                // add the undo entries and model additions

                // 1. materials
                if (!matToAdd.isEmpty()) {
                    // Each undo entry is a delete of what is about to be added, recorded before
                    // the add, so undoing the import removes the materials, the root and each
                    // extra object.
                    Undo.insertUndoEntry_delete(md, md.materials, matToAdd);
                    md.materials.addAll(matToAdd);
                }

                // 2. geometry
                if (!res.root.isEmpty()) {
                    Undo.insertUndoEntry_delete(md, md.sceneGeom, res.root);
                    md.sceneGeom.add(res.root);
                }

                // 3. other objects (e.g. agents, etc.)
                final Collection objsImported = new ArrayList<>();
                for (final Pair<GeomComposite<?>, ICompElement> insr: res.additionalObjs) {
                    // Each extra object goes into the group given as the first element of its
                    // pair, such as agents into md.agents.
                    Undo.insertUndoEntry_delete(md, insr.v1, insr.v2);
                    ((GeomComposite) insr.v1).add(insr.v2);
                    objsImported.add(insr.v2);
                }

                // select only the additionally imported objects
                if (!objsImported.isEmpty())
                    md.selection.set(objsImported);

                // signal to the ui that it should refit the cameras.
                md.getEvents().changed(md, ModelView.EVT_RESET_CAMERAS);

                Undo.end(md);
            } finally {
                md.endWrite();
            }
        } catch (final CancelledException cancelled) {
        } catch (final Exception ioe) {
            // A cancel lands in the empty catch above and falls through to return true with no
            // message; any other exception is reported and gives false.
            showError(app, fileLoc, ioe);
            return false;
        } finally {
            app.endWaitCursor();
        }

        System.gc();
        return true;

    }


    /**
     * Shows an error dialog naming the file, with the exception passed to guiUtil.showError.
     */
    private static void showError(final MerlinApp app, final String filename, final Exception e) {

        final String msg = String.format(Intl.intl("Error importing %s."), filename);
        guiUtil.showError(app, Intl.intl("Import Error"), msg, e);

    }


    
    /**
     * First wizard card: asks whether to import into a new model or the current one, stores the
     * answer as ImportOptions.NEW_MODEL and then passes control to the importer's own card, if
     * there is one.
     */
    private static class WhereCard extends AWizardCard<IPropertySet>
    {
        private final AWizardCard<IPropertySet> d_nextCard;
        private final guiRadioButton d_newModel;
        private final guiRadioButton d_currModel;
        
        public WhereCard(final AWizardCard<IPropertySet> importerWizardCard,
                final File fileToOpen) {
            super( Intl.intl("Import Location") );
            
            d_nextCard = importerWizardCard;
            

            // components
            d_newModel = new guiRadioButton( Intl.intl("Into a new model") );
            d_currModel = new guiRadioButton( Intl.intl("Into the current model") );
            
            // The group makes the two buttons exclusive, so exactly one is selected after
            // initFrom.
            new guiButtonGroup(d_newModel, d_currModel);
            
            final GridBagHelper helper = new GridBagHelper(this, true);
            
            helper.addRow(Intl.intl("Where should the data be imported?"));
            helper.addIdentRow(d_newModel);
            helper.addIdentRow(d_currModel);
            
            helper.finalizeRows();
        }
        
        @Override
        public boolean isActionEnabled( final IPropertySet state, final int actionMask ) {
            boolean enabled;
            switch ( actionMask ) {
            // Next is offered only when an importer card follows, and Finish only when none does;
            // any other action is disabled.
            case NEXT: enabled = (d_nextCard != null); break;
            case FINISH: enabled = (d_nextCard == null); break;
            case CANCEL: enabled = true; break;
            default: enabled = false;
            }

            return enabled;        
        }
        
        @Override
        public AWizardCard<?> getNext() {
            return d_nextCard;
        }

        @Override
        public void cancel() {
        }
        
        @Override
        public Dimension getPreferredSize() {
            // Sized to fit the larger of this card and the next one.
            return (d_nextCard != null) ? getMaxDimension(super.getPreferredSize(), d_nextCard.getPreferredSize()) : super.getPreferredSize();
        }

        @Override
        public void initFrom(final IPropertySet state) {
            // Follows the stored option, which persists in the cached options between imports.
            if ( state.get( ImportOptions.NEW_MODEL ) ) d_newModel.setSelected(true);
            else d_currModel.setSelected(true);
        }
        @Override
        public void saveTo( final IPropertySet state ) {
            state.set( ImportOptions.NEW_MODEL, d_newModel.isSelected() );
        }
        
    }


}
