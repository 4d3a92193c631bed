/*
 * Dialog for managing occupant profiles, built on ManagerDlg with a ProfilesPanel editor and four
 * actions: new, library, rename and delete. When an edited profile is applied, it checks every
 * agent that inherits the profile for parameters it overrides locally, and can warn that those
 * agents will not follow the change. The warning only informs; validation still succeeds. A
 * manager must be given through init before the new, library and delete actions are enabled.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.property.INamedProp;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;

public class ProfilesDlg extends ManagerDlg<OccProfile, ManagerDlg.IManager<OccProfile>>
{
    private final IEditor<OccProfile> d_editor;

    private ManagerDlg.IManager<OccProfile> d_mgr;

    public ProfilesDlg(javax.swing.JFrame owner, UnitSystem us)
    {
        super(owner, Intl.intl("Edit Profiles"), OccProfile.class);
        this.d_editor = new ProfilesPanel(owner);

        // The same localized name serves as the label for new profiles and is passed to the rename
        // action.
        final String newName = Intl.intl("New Profile");
        this.d_actions = new Action[] {
            newAction(new NewActionListener<>(new NewObject<>(
                OccProfile.class,
                (data) -> data.profiles,
                (data) -> data.profNameGen,
                (mgr, obj) -> {
                    // Creating a profile opens a fresh ProfilesDlg on the main frame, bound to the
                    // same manager and preselecting the new object.
                    ProfilesDlg dlg = new ProfilesDlg(
                        MerlinApp.getApp().getMainFrame(),
                        MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                    dlg.doModal();
                },
                newName,
                OccProfile.PROP_NAME,
                OccProfileComp.class,
                (props) -> new OccProfile()))),
            new LibraryAction(),
            new RenameAction(OccProfile.PROP_NAME, newName, (data) -> data.profiles),
            new DeleteAction()
        };
        // No manager is set yet, so this disables the new, library and delete actions until init
        // runs.
        this.updateActions();
    }

    /**
     * If the profile was modified, warns about occupants that define
     * changed parameters locally.
     */
    @Override
    protected boolean validateEditor(IEditor<OccProfile> editor, boolean applyChanges, boolean silently)
    {
        // The modified flag is read before the base validation runs, so the warning decision
        // reflects the editor state the user left, whatever the base call does to the flag.
        boolean profModified = d_editor.isModified();
        if( ! super.validateEditor(editor, applyChanges, silently) )
            return false;
        // Unchanged profiles and failed base validation both skip the agent scan.
        if( !profModified )
            return true;

        final int index = d_edix;
        OccProfile prof = this.getList().getItem(index);
        // With no item at the edited index there is nothing to compare, and validation passes.
        if( prof == null )
            return true;

        return validateProfile(prof, applyChanges, silently);
    }

    /**
     * Always returns true: the warning never blocks applying, and it is shown only when applying
     * and when the user has not turned it off.
     */
    protected boolean validateProfile(OccProfile prof, boolean applyChanges, boolean silently)
    {
        if( !applyChanges )
            return true;

        // check whether locally stored props could be affected
        if( !MerlinPrefs.getBoolean(MerlinPrefs.ShowCustomProfilesWarning) )
            return true;

        final MerlinData data = getMerlinData();
        // Agents and profiles are read under the data read lock, released in finally even if
        // building or showing the dialog throws.
        data.beginRead();
        try
        {
            // build up warning
            Map<INamedProp, List<EgressAgent>> localProps = getLocalPropsMap(prof);
            if( !localProps.isEmpty() )
            {
                String msgText;
                // With one changed property the message names it, and names the agent too when
                // only one agent overrides it.
                if( localProps.size() == 1 )
                {
                    Map.Entry<INamedProp, List<EgressAgent>> local = localProps.entrySet().iterator().next();
                    String propName = local.getKey().getDisplayName();

                    if( local.getValue().size() == 1 )
                    {
                        msgText = String.format(
                            Intl.intl("Occupant <b>%1$s</b> has a custom <b>%2$s</b> defined and will not be<br>" +
                                "affected by the %3$s change."),
                            local.getValue().get(0).getName(), propName, propName);
                    }
                    else
                    {
                        msgText = String.format(
                            Intl.intl("%1$d occupants have a custom <b>%2$s</b> defined and will not be<br>" +
                                "affected by the %3$s change."),
                            local.getValue().size(), propName, propName);
                    }
                }
                else
                {
                    // many props affected; combine data to distinct agents
                    Set<EgressAgent> affectedAgents = new HashSet<>();
                    // Several properties can be overridden by the same agent, so agents are merged
                    // into a set. For example A→[x, y] and B→[y] gives two distinct occupants.
                    for( List<EgressAgent> agents : localProps.values() )
                        affectedAgents.addAll(agents);

                    if( affectedAgents.size() == 1 )
                    {
                        msgText = String.format(
                            Intl.intl("Occupant <b>%s</b> has custom profile parameters defined and might not be<br>" +
                                "affected by the profile changes."),
                            affectedAgents.iterator().next().getName());
                    }
                    else
                    {
                        msgText = String.format(
                            Intl.intl("%d occupants have profile parameters defined and might not be<br>" +
                                "affected by the profile changes."),
                            affectedAgents.size());
                    }
                }
                msgText = "<html>" + msgText + "</html>";

                guiCheckBox chkHide = new guiCheckBox(Intl.intl("Do not show this message again."));
                guiPanel warnPanel = new guiPanel();
                GridBagHelper warnH = new GridBagHelper(warnPanel);
                warnH.addFilledRow(msgText);
                warnH.addFilledRow(chkHide);
                warnH.finalizeRows();

                JOptionPane.showMessageDialog(
                    this, warnPanel, Intl.intl("Custom Agents"),
                    JOptionPane.WARNING_MESSAGE);

                // The preference is stored as the negation of the checkbox, so ticking it turns
                // the warning off for later applies.
                MerlinPrefs.set(MerlinPrefs.ShowCustomProfilesWarning, !chkHide.isSelected());
            }
        }
        finally
        {
            data.endRead();
        }

        return true;
    }

    private Map<INamedProp, List<EgressAgent>> getLocalPropsMap(OccProfile prof)
    {
        // get changed props from profile panel
        ProfilesPanel panel = (ProfilesPanel)d_editor;
        // Only the properties the panel reports as changed for this profile are checked; with
        // none, the agent scan is skipped.
        Collection<INamedProp> props = panel.getChanges(prof);
        if(props.isEmpty())
            return Collections.emptyMap();

        // find all agents affected locally
        Map<INamedProp, List<EgressAgent>> localProps = new HashMap<>();
        for( EgressAgent agent : getMerlinData().agents.getDeepMembers(EgressAgent.class) )
        {
            // Only agents whose profile's parent is this exact profile instance are considered.
            if( agent.getProfile().getProfParent() == prof )
            {
                for( INamedProp p : props )
                {
                    // A changed property counts only if it is an IPropertySet.Prop that the
                    // agent's own profile defines locally; the agent keeps its own value for that
                    // property.
                    if( (!(p instanceof IPropertySet.Prop)
                        || !agent.getProfile().isDefinedLocally((IPropertySet.Prop)p)) )
                        continue;

                    // Each property gets its own list, created on first use, so an agent can
                    // appear under several properties.
                    List<EgressAgent> affectedAgents = localProps.computeIfAbsent((INamedProp)p, (k) -> new ArrayList<>());
                    affectedAgents.add(agent);
                }
            }
        }
        return localProps;
    }

    public void init(MerlinData data, ManagerDlg.IManager<OccProfile> manager, OccProfile selection)
    {
        // The manager must be stored before updateActions runs, because every enable rule below
        // tests it.
        this.d_mgr = manager;
        super.init(data, this.d_mgr, this.d_editor, this.d_actions);
        this.updateActions();

        if( selection != null )
            this.getList().select(selection);
    }

    @Override
    public void updateActions()
    {
        // Index 0 is new, 1 is library, 3 is delete. Library needs a selection, and delete also
        // needs at least two profiles, so the last one cannot be removed.
        this.d_actions[0].setEnabled(d_mgr != null);
        this.d_actions[1].setEnabled(d_mgr != null && this.getList().getSelectedIx() > -1);
        this.d_actions[3].setEnabled(d_mgr != null && this.getList().getSelectedIx() > -1
            && this.getList().getNumItems() > 1);
    }
}
