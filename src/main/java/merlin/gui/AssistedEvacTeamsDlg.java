/*
 * Lists the model's assisted evacuation teams in the shared manager dialog, beside a team editor
 * panel, with New, Rename and Delete buttons. The constructor builds the editor and the actions.
 * init then binds them to the model data and the manager, and optionally selects a team. The New
 * action's callback opens a fresh dialog of this kind with the created team selected, so the user
 * can edit the team straight away.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

/**
 * Manages the model's assisted evacuation teams.
 */
@SuppressWarnings("serial")
public class AssistedEvacTeamsDlg extends ManagerDlg<AssistedEvacTeam, ManagerDlg.IManager<AssistedEvacTeam>>
{
    private final IEditor<AssistedEvacTeam> d_editor;

    public AssistedEvacTeamsDlg(JFrame parent, UnitSystem us)
    {
        super(parent, Intl.intl("Edit Assisted Evacuation Teams"), AssistedEvacTeam.class);
        // Kept in a field because the base init takes the editor as an argument, and this
        // subclass's init supplies it.
        d_editor = new AssistedEvacTeamsPanel(parent);
        final String newLabel = Intl.intl("New Assisted Evacuation Team");
        // The order matters: the base updateActions treats element 0 (New) as always available,
        // and enables Rename and Delete only while a team is chosen.
        d_actions = new Action[] {
            newAction(new NewActionListener<AssistedEvacTeam>(new NewObject<AssistedEvacTeam>(AssistedEvacTeam.class,
                    d -> d.assistedEvacTeams,
                    d -> d.assistedEvacTeamNameGen,
                    (m, team) -> {
                        // A new dialog is built, not this one reused, so the new team opens in its
                        // own modal window bound to the manager passed in.
                        AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(),
                                MerlinApp.getApp().getUnitSystem());
                        dlg.init(MerlinApp.getApp().getData(), m, team);
                        dlg.doModal();
                    },
                    newLabel,
                    AssistedEvacTeam.PROP_NAME,
                    AssistedEvacTeamComp.class,
                    d -> new AssistedEvacTeam()))),
            new RenameAction<AssistedEvacTeam>(AssistedEvacTeam.PROP_NAME, newLabel, (MerlinData d) -> d.assistedEvacTeams),
            new DeleteAction<AssistedEvacTeam>(),
        };
        // Runs before init has bound an editor, so at this point it only disables Rename and
        // Delete, since nothing is selected yet.
        updateActions();
    }

    public void init(MerlinData data, ManagerDlg.IManager<AssistedEvacTeam> mgr, AssistedEvacTeam focusObj)
    {
        super.init(data, mgr, d_editor, d_actions);
        updateActions();
        // A null focus keeps the base behaviour, which selects the first listed team if there is
        // one.
        if (focusObj != null)
            getList().select(focusObj);
    }
}
