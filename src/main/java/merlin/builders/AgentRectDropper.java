/*
 * Drops a block of occupants into a dragged rectangle. When the tool's drag passes its tolerance,
 * the callback given to the superclass calls createRect on the tool's props, which must be this
 * dropper. Count, spacing, profile and behavior settings are changed through lock-guarded setters
 * that fire change keys. createRect hands them to AddOccupants inside a UI operation. As an event
 * observer it prunes deleted profiles and behaviors from the two weighted urns.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupants;
import merlin.actions.OccGenerator;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.mv.tools.NewAgentRectTool;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class AgentRectDropper extends RectBuilder implements IEventObserver {
	/**
	 * Change keys fired by the matching setters below.
	 */
	public static final Object		COUNT_CHANGED = "AgentRectDropper.COUNT_CHANGED";
	public static final Object		SPACING_CHANGED = "AgentRectDropper.SPACING_CHANGED";
	public static final Object		PROFILE_CHANGED = "AgentRectDropper.PROFILE_CHANGED";
	public static final Object		BEHAVIOR_CHANGED = "AgentRectDropper.BEHAVIOR_CHANGED";
	
	private final MerlinData d_data;
	private OccupancySpec d_occupancy;
	private UnitDouble d_searchTimeout = OccGenerator.DEF_SEARCH_TIMEOUT;
	private int d_maxNumTries = OccGenerator.DEF_MAX_NUM_TRIES;
	private IUrn<OccProfile> d_profileDist;
	private IUrn<Behavior> d_behaviorDist;
	/**
	 * Occupant count chosen in the UI; it reaches d_occupancy only when fixOccSpec runs at the
	 * start of createRect, whereas setSpacing writes straight into d_occupancy.
	 */
	private IOccCount d_occType;
	private final NameGenerator d_nameGenerator;
	
	public AgentRectDropper(MerlinData data,
			WorkingPlane workingPlane, final NewAgentRectTool tool) {
		// Runs as the superclass callback; a drag within tolerance 1 creates nothing, and
		// tool.props() must return this dropper for the cast to hold.
		super(data, workingPlane, (data1, p, m) -> {
			if (tool.dragAboveTolerance(1)) {
				((AgentRectDropper) tool.props()).createRect(
						MerlinApp.getApp().getActiveFrame(),
						Collections.singletonList(tool.getModel()));
			}
		});
		d_data = data;
		d_nameGenerator = new NameGenerator(
				Intl.intl("AddToRectTool") + "_");
		d_occupancy = d_data.getDefaultOccupancySpec();
		d_occupancy.setOccCount(new ConstOccCount(10));
		d_occupancy.setSpacing(1);
		d_occType = new ConstOccCount(10);
		// Seeds each urn with the first profile and, below, the first behavior in the data, so
		// both sets must be non-empty or next() throws NoSuchElementException.
		OccProfile profile = d_data.profiles.getMembers(OccProfile.class).iterator().next();
		d_profileDist = new Urn<OccProfile>(profile);
		Behavior model = d_data.behaviors.getMembers(Behavior.class).iterator().next();
		d_behaviorDist = new Urn<Behavior>(model);
		d_data.getEvents().addObserver(this);
	}
	
	@Override public void update(Events events) {
		d_profileDist = updateDist(events, d_profileDist, OccProfile.class,
				d_data.profiles.getDeepMembers(OccProfile.class));
		d_behaviorDist = updateDist(events, d_behaviorDist, Behavior.class,
				d_data.behaviors.getDeepMembers(Behavior.class));
	}
	
	private static <T> IUrn<T> updateDist(Events events, IUrn<T> dist, Class<T> type, Collection<T> members) {
		Map<T, Double> weights = dist.getWeights();
		// The remaining weight is topped up only when a removed object was actually weighted;
		// otherwise removeAll returns false and the weights pass through unchanged.
		if (weights.keySet().removeAll(events.getEvents(type).getRemovedObjs())) {
			double sum = sum(weights.values());
			if (theUtil.lt(sum, 1, 1e-6)) {
				assert !members.isEmpty();
				T rep = members.iterator().next();
				// Gives rep its old weight plus the missing share: {A:0.5, B:0.5} with B removed
				// and rep A gives A = 1 - (0.5 - 0.5) = 1; if rep is an unweighted C, C = 1 - 0.5
				// = 0.5.
				weights.put(rep, 1 - (sum - (weights.containsKey(rep) ? weights.get(rep) : 0)));
			}
		}
		return UrnUtil.newUrn(weights);
	}
	
	private static double sum(Collection<Double> values) {
		double sum = 0;
		for (Double value : values)
			sum += value;
		return sum;
	}

	public IUrn<OccProfile> getProfileDist() { return d_profileDist; }
	public void setProfileDist(IUrn<OccProfile> profileDist) {
		// If lock() fails the call is dropped with no value stored and no event fired; the other
		// setters behave the same way.
		if (!lock()) return;
		d_profileDist = profileDist;
		firePropChanged(PROFILE_CHANGED);
		release();
	}

	public IUrn<Behavior> getBehaviorDist() { return d_behaviorDist; }
	public void setBehaviorDist(IUrn<Behavior> behaviorDist) {
		if (!lock()) return;
		d_behaviorDist = behaviorDist;
		firePropChanged(BEHAVIOR_CHANGED);
		release();
	}
	
	public IOccCount getOccCount() { return d_occType; }
	public void setOccCount(IOccCount occType) {
		if (!lock()) return;
		d_occType = occType;
		firePropChanged(COUNT_CHANGED);
		release();
	}

	public int getSpacing() { return d_occupancy.getSpacing(); }
	public void setSpacing(int spacing) {
		if (!lock()) return;
		d_occupancy.setSpacing(spacing);
		firePropChanged(SPACING_CHANGED);
		release();
	}

	private void fixOccSpec() {
		d_occupancy.setOccCount(d_occType);
	}
	
	public void createRect(Component comp, final Collection<Model> faces) {
		fixOccSpec();
		UIHook.run(comp, "AgentRectDropper.createRect", new AMerlinOp() {
			@Override public void run(MerlinApp app, MerlinData data) {
				// Each drop gets a fresh name from the localized prefix, registered with the
				// generator right away.
				String presetName = d_nameGenerator.generateName();
				d_nameGenerator.registerName( presetName );
				// A new unseeded Random per drop, so placements differ from one drop to the next.
				AddOccupants.addOccupants(app, data, new Random(),
						d_searchTimeout, d_maxNumTries, faces,
						d_occupancy, d_profileDist,
						d_behaviorDist, presetName);
			}
		}, UIHook.RESTORE_FOCUS);
	}

}
