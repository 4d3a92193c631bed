/*
 * Specializes SetChooser to assisted evacuation teams: the constructor hands it the model's team
 * collection and the team class, and the two accessors pass the chosen set through unchanged.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.util.Set;

import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

/**
 * Chooses a set of assisted evacuation teams.
 */
@SuppressWarnings("serial")
public class AETeamsChooser extends SetChooser<AssistedEvacTeam>
{
    public AETeamsChooser(MerlinData data)
    {
        super(data, intl("Assisted Evacuation Teams"), intl("any"), true, true, data.assistedEvacTeams,
                AssistedEvacTeam.class, null);
    }

    /**
     * Comes straight from the base chooser's getObjs, with no copy or filtering here.
     */
    public Set<AssistedEvacTeam> getTeams()
    {
        return getObjs();
    }

    public void setTeams(Set<AssistedEvacTeam> teams)
    {
        setObjs(teams);
    }
}
