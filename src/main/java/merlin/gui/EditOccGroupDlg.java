/*
 * Lets the user redistribute the profiles and behaviors of every occupant in a set of occupant
 * groups, using two distribution editors. load flattens the groups into occupants under a read
 * lock. It shows the current share of each profile and behavior, and keeps the occupant list for
 * later. save then draws a profile and a behavior for each of those occupants. It needs load to
 * have run first, and the caller must hold the write lock and an open undo operation.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Redistributes the profiles and behaviors of the occupants of groups: each
 * occupant draws a new profile and behavior from the distributions.
 */
@SuppressWarnings("serial")
public class EditOccGroupDlg extends guiDialog
{
    private final MerlinData d_data;
    private final DistributionEditor<OccProfile> d_profiles;
    private final DistributionEditor<Behavior> d_behaviors;
    /**
     * Filled by load and used by save, so a save acts on the occupants of the last load.
     */
    private final List<EgressAgent> d_agents = new ArrayList<EgressAgent>();

    public EditOccGroupDlg(JFrame owner, MerlinData data)
    {
        super(owner, Intl.intl("Edit Occupant Group"), 9);
        d_data = data;
        d_profiles = new DistributionEditor<OccProfile>(data, Intl.intl("Profile"), data.profiles, OccProfile.class, null);
        d_behaviors = new DistributionEditor<Behavior>(data, Intl.intl("Behavior"), data.behaviors, Behavior.class, null);
        GridBagHelper h = new GridBagHelper(getDialogPane());
        h.addRow(Intl.intl("Profile:"), d_profiles, 1.0);
        h.addRow(Intl.intl("Behavior:"), d_behaviors, 1.0);
        h.finalizeRows();
        pack();
        setLocationRelativeTo(owner);
    }

    /** Shows the current distributions of the occupants of the groups. */
    public void load(Collection<EgressAgentComp> groups)
    {
        // Cleared first, so a second load does not add to the occupants of the previous one.
        d_agents.clear();
        d_data.beginRead();
        try {
            for (EgressAgentComp group : groups)
                d_agents.addAll(group.flatten(EgressAgent.class));
            List<OccProfile> profiles = new ArrayList<OccProfile>();
            List<Behavior> behaviors = new ArrayList<Behavior>();
            for (EgressAgent a : d_agents) {
                // The profile's parent is counted, which is also the object that setProfileParent
                // assigns in save.
                profiles.add(a.getProfile().getProfParent());
                behaviors.add(a.getBehavior());
            }
            d_profiles.setValue(UrnUtil.newUrn(fractions(profiles)));
            d_behaviors.setValue(UrnUtil.newUrn(fractions(behaviors)));
        }
        finally {
            d_data.endRead();
        }
    }

    /**
     * Gives each object 1/n for each time it appears among the n entries, merging duplicates.
     * Example: [A, A, B] gives A ≈ 0.667 and B ≈ 0.333. An empty list gives an empty map.
     */
    private static <T> Map<T, Double> fractions(List<T> objs)
    {
        Map<T, Double> m = new LinkedHashMap<T, Double>();
        for (T o : objs)
            m.merge(o, 1.0 / objs.size(), Double::sum);
        return m;
    }

    /**
     * Gives each occupant a profile and behavior drawn from the distributions.
     * The caller holds the write lock and an undo operation.
     */
    public void save()
    {
        IUrn<OccProfile> profiles = d_profiles.getValue();
        IUrn<Behavior> behaviors = d_behaviors.getValue();
        // The occupants' state is recorded for undo before any of them is changed.
        Undo.insertUndoEntry_restore(d_data, d_agents);
        // A fresh, unseeded Random is used for each save, so repeated saves draw different
        // assignments.
        Random rnd = new Random();
        for (EgressAgent a : d_agents) {
            // A null distribution, such as one shown as mixed, leaves that attribute of every
            // occupant unchanged.
            if (profiles != null)
                a.setProfileParent(profiles.getValue(rnd));
            if (behaviors != null)
                a.setBehavior(behaviors.getValue(rnd));
        }
    }
}
