/*
 * Edits the profile and behavior that an AgentDropper gives to the occupants it places, with one
 * combo box for each, built from the model data for its type. updateFromProps selects the
 * dropper's current choices, and updateToProps writes the selections back.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.util.OccProfileListCellRenderer;

import thunderheadeng.gui.GridBagHelper;

/**
 * The profile and behavior of the occupants that the Add Occupant tool places.
 */
@SuppressWarnings("serial")
public class NewAgentPanel extends APropEditPanel<AgentDropper>
{
    private final MerlinComboBox<OccProfile> d_profile;
    private final MerlinComboBox<Behavior> d_behavior;

    public NewAgentPanel(MerlinData data)
    {
        // The dropper's profile and behavior change keys go to the base panel.
        super(AgentDropper.PROFILE_CHANGED, AgentDropper.BEHAVIOR_CHANGED);
        d_profile = initComboBox(new MerlinComboBox<OccProfile>(data, OccProfile.class));
        // Profiles are drawn in the list with their own cell renderer.
        d_profile.setRenderer(new OccProfileListCellRenderer());
        d_behavior = initComboBox(new MerlinComboBox<Behavior>(data, Behavior.class));
        GridBagHelper h = new GridBagHelper(this);
        h.addRow(Intl.intl("Profile:"), d_profile);
        h.addRow(Intl.intl("Behavior:"), d_behavior);
    }

    @Override
    protected void updateFromProps(AgentDropper props)
    {
        d_profile.setSelectedItem(props.getProfile());
        d_behavior.setSelectedItem(props.getBehavior());
    }

    @Override
    protected void updateToProps(AgentDropper props)
    {
        // A null selection is never written, so the dropper keeps its previous profile or behavior
        // instead of taking null.
        if (d_profile.getSelectedItem() != null)
            props.setProfile(d_profile.getSelectedItem());
        if (d_behavior.getSelectedItem() != null)
            props.setBehavior(d_behavior.getSelectedItem());
    }
}
