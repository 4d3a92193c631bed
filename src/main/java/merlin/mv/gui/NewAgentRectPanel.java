/*
 * Links an OccupancyPanel to an AgentRectDropper. The dropper's count, spacing, profile
 * distribution and behavior distribution are loaded into the occupancy panel. Each change the
 * panel reports is sent back to the dropper through the base panel's update command.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.OccupancyPanel;

/**
 * The count, placement, profiles and behaviors of the occupants that the Add
 * Occupants tool places in the rectangle drawn.
 */
@SuppressWarnings("serial")
public class NewAgentRectPanel extends APropEditPanel<AgentRectDropper>
{
    private final MerlinData d_data;
    private final OccupancyPanel d_occupancy;

    public NewAgentRectPanel(MerlinApp app, MerlinData data)
    {
        super(AgentRectDropper.COUNT_CHANGED, AgentRectDropper.SPACING_CHANGED, AgentRectDropper.PROFILE_CHANGED,
                AgentRectDropper.BEHAVIOR_CHANGED);
        d_data = data;
        d_occupancy = new OccupancyPanel(app, data);
        // Each notice from the occupancy panel starts an update toward the props, naming the
        // occupancy panel as the source.
        d_occupancy.addObserver((o, arg) -> getUpdateToCommand().updateProp(d_occupancy, true));
        addSection(d_occupancy);
    }

    @Override
    protected void updateFromProps(AgentRectDropper props)
    {
        // The model data goes along with the count and spacing.
        d_occupancy.set(props.getOccCount(), props.getSpacing(), d_data);
        d_occupancy.setProfileDist(props.getProfileDist());
        d_occupancy.setBehaviorDist(props.getBehaviorDist());
    }

    @Override
    protected void updateToProps(AgentRectDropper props)
    {
        // Count and spacing are written only when the panel gives non-null values, otherwise the
        // dropper keeps its own; the two distributions are always written.
        if (d_occupancy.getCount() != null)
            props.setOccCount(d_occupancy.getCount());
        if (d_occupancy.getSpacing() != null)
            props.setSpacing(d_occupancy.getSpacing());
        props.setProfileDist(d_occupancy.getProfileDist());
        props.setBehaviorDist(d_occupancy.getBehaviorDist());
    }
}
