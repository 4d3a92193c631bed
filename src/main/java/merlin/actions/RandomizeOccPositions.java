/*
 * Moves the occupants of the selected occupiable spaces to newly generated positions. A shared
 * modal dialog first asks whether each occupant stays in its own room and whether spacing is
 * random or uniform. The constructor registers for selection changes, so update enables the action
 * only while some selected space holds occupants. run saves each occupant's location and
 * orientation seed, records an undo restore entry, and runs OccGenerator under the model write
 * lock, either once per space or once across all spaces. If generation fails, the saved values are
 * put back, the undo operation is cleared and a warning is shown later on the Swing event thread.
 */
package merlin.actions;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class RandomizeOccPositions extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new RandomizeOccPositions(),
            Intl.intl("Randomize Occupants' Positions..."));

    /**
     * Seed 0 makes the placements repeatable from one application start to the next. The generator
     * lives as long as the action, so each run continues the sequence where the previous run
     * stopped.
     */
    private Random d_rgen = new Random(0);
    /**
     * One dialog is kept for all runs, so its radio choices carry over. It is created lazily with
     * the first parent passed to getPlacementDialog.
     */
    private static PlacementDialog s_placementDialog;

    public RandomizeOccPositions()
    {
        SelectionObserver.add(this, IEgressOccupiable.class);
        // update ignores its argument, so passing null here just sets the initial enabled state.
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        PlacementDialog pd = getPlacementDialog(app.getActiveFrame());
        // Only a dialog result of 1 continues; any other result returns before the model is read
        // or changed.
        if (pd.doModal() != 1)
            return;

        Set<IEgressOccupiable> occSpaces = md.selection.getDeepSelected(IEgressOccupiable.class);
        Set<EgressAgent> occupants = SelectOccupants.getOccupantsInNodes(md, occSpaces);
        // Holds the profile parents of every occupant; it is used only to work out the largest
        // diameter handed to each OccGenerator.
        Set nodes = new LinkedHashSet<>();
        // Locations and orientation seeds are saved before anything moves, so a failed generation
        // can be undone by hand below.
        Map<EgressAgent, OccLocation> origLocs = new LinkedHashMap<>();
        Map<EgressAgent, Long> origSeeds = new LinkedHashMap<>();

        for (EgressAgent oi : occupants)
        {
            nodes.add(oi.getProfile().getProfParent());
            origLocs.put(oi, oi.getLocInfo());
            origSeeds.put(oi, oi.getOrientSeed());
        }

        md.beginWrite();
        try
        {
            // Builds a fresh generator on each call. Its models come from the spaces passed in,
            // but its maximum diameter always comes from all occupants' nodes, so per-room runs
            // share the same size bound. The call returns whether generation succeeded.
            BiFunction<Set<IEgressOccupiable>, Set<EgressAgent>, Boolean> doGenerate = (Set<IEgressOccupiable> spaces,
                    Set<EgressAgent> subOcc) -> {
                OccGenerator gen = new OccGenerator(md, d_rgen, OccGenerator.getModels(spaces),
                        OccGenerator.getMaxDiam(nodes), AddOccupants.searchTimeout, 400, null, null);

                // The requested count equals the number of occupants passed in, so existing
                // occupants are repositioned rather than new ones added. Spacing is 0 for uniform
                // and 1 for random.
                return gen.generate(subOcc.size(), pd.getSpacing(), OccGenerator.OPT_FROM_EXISTING, subOcc);
            };

            Undo.begin(Intl.intl("Randomize Occupants' Positions"));
            // The restore entry is recorded before any position changes, so undo returns occupants
            // to where they were.
            Undo.insertUndoEntry_restore(md, occupants);
            boolean allGood = true;
            if (pd.stayInRooms())
            {
                for (IEgressOccupiable iocc : occSpaces)
                {
                    Set<IEgressOccupiable> singleOcc = Collections.singleton(iocc);
                    // Each space is generated alone with only its own occupants. The loop stops at
                    // the first failure; spaces already handled are restored below along with the
                    // rest.
                    allGood &= doGenerate.apply(singleOcc, iocc.getOccupants());
                    if (!allGood)
                        break;
                }
            }
            else
            {
                // All occupants of all selected spaces are placed together, so an occupant may end
                // up in any selected space.
                allGood &= doGenerate.apply(occSpaces, occupants);
            }

            if (!allGood)
            {
                // invokeLater shows the warning after run has returned and the write lock has been
                // released, instead of blocking while the lock is held.
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(app.getMainFrame(),
                            Intl.intl("Pathfinder was unable to randomize occupants' positions without overlap."),
                            Intl.intl("Failed to Randomize Occupants' Positions"), JOptionPane.WARNING_MESSAGE);
                });
                // Every occupant is restored from the saved maps, including those in spaces the
                // loop never reached.
                for (EgressAgent oi : occupants)
                {
                    oi.setLocation(origLocs.get(oi));
                    oi.setOrientSeed(origSeeds.get(oi));
                }
                // The model has already been put back by hand, so the undo operation begun above
                // is cleared before Undo.end.
                Undo.clearCurrentOp();
            }
            Undo.end(md);
        }
        finally
        {
            // In finally so the write lock is released even if generation throws.
            md.endWrite();
        }
    }

    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getApp().getData();
        // Can't mass randomize if there are no occupants.
        boolean enabled = !md.selection.flatten(IEgressOccupiable.class, occSpace -> !occSpace.getOccupants().isEmpty())
                .isEmpty();
        // True when at least one selected occupiable space has a non-empty occupant set.
        setEnabled(enabled);
    }

    /**
     * The parent is used only when the dialog is first created; later parents are ignored.
     */
    public static PlacementDialog getPlacementDialog(Window parent)
    {
        if (s_placementDialog == null)
            s_placementDialog = new PlacementDialog(parent);
        return s_placementDialog;
    }

    /**
     * Two exclusive radio groups: room scope and spacing style.
     */
    private static class PlacementDialog extends guiDialog
    {
        private final guiRadioButton rbUniform, rbRandom, rbCurrentRoom, rbAnyRoom;

        public PlacementDialog(Window parent)
        {
            super(parent, Intl.intl("Randomize Occupants' Positions"), 9);

            // Set up pane
            rbUniform = new guiRadioButton(Intl.intl("Uniform"), false);
            rbRandom = new guiRadioButton(Intl.intl("Random"), true);
            Dimension buttonSize = rbRandom.getPreferredSize();
            // The compound multiply truncates back to int, so a preferred width of 100 becomes
            // 120.
            buttonSize.width *= 1.2;
            rbRandom.setPreferredSize(buttonSize);
            // The group makes the two buttons mutually exclusive; the group object itself is not
            // kept.
            new guiButtonGroup(rbUniform, rbRandom);

            rbCurrentRoom = new guiRadioButton(Intl.intl("Reposition within Current Room"), true);
            rbAnyRoom = new guiRadioButton(Intl.intl("Reposition within Any Selected Room"), false);
            new guiButtonGroup(rbCurrentRoom, rbAnyRoom);

            GridBagHelper gbh = new GridBagHelper(getDialogPane());
            gbh.addRow(Intl.intl("Occupant Room:"));
            gbh.addIdentRow(rbCurrentRoom);
            gbh.addIdentRow(rbAnyRoom);
            gbh.addRow(Intl.intl("Occupant Position:"));
            gbh.addIdentRow(rbRandom);
            gbh.addIdentRow(rbUniform);
            gbh.finalizeRows();
        }

        /**
         * 0 for uniform and 1 for random; run passes this as the spacing argument to generate.
         */
        public int getSpacing()
        {
            if (rbUniform.isSelected())
                return 0;
            return 1;
        }

        /**
         * True selects the per-space loop in run; false places all occupants across all selected
         * spaces at once.
         */
        public boolean stayInRooms()
        {
            return rbCurrentRoom.isSelected();
        }
    }
}
