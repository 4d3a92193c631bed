/*
 * Builds one of three assisted-evacuation behavior actions, chosen by TYPE, and keeps its settings
 * in a PropertySet. Writes go through set, which takes the builder lock and switches TYPE when the
 * property is bound to a type. It then stores the value and fires the property plus both validity
 * keys. isValid and create read the same properties per type. update drops deleted teams and picks
 * a new team for ASSIST through reset.
 */
package merlin.builders;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;

public class AssistedEvacActionBuilder extends ABehaviorActionBuilder
		implements IEventObserver {
	public enum Type { WAIT_FOR_ASSISTANCE, DETACH_ASSISTANTS, ASSIST }
	
	/**
	 * A property tied to one Type: setting it also sets TYPE to that Type.
	 */
	public static class Prop<T> extends RWProp<T> {
		public final Type type;
		public Prop(Type type, Object name, T defVal) {
			super(name, defVal);
			this.type = type;
		}
		public Prop(Type type, Object name, Class<T> valClass) {
			super(name, valClass);
			this.type = type;
		}
	}
	
	public static final RWProp<Type>						TYPE                = new RWProp<Type>(                "AssistedEvacActionBuilder.TYPE", Type.ASSIST);
	/**
	 * Read-only; get computes it from isValid instead of reading the store.
	 */
	public static final RProp<Boolean>						VALID               = new RProp<Boolean>(              "AssistedEvacActionBuilder.VALID", false);

	public static final Prop<Set<AssistedEvacTeam>>			TEAMS               = new Prop<Set<AssistedEvacTeam>>( Type.WAIT_FOR_ASSISTANCE,  "AssistedEvacActionBuilder.TEAMS", Collections.emptySet());
	public static final Prop<AssistedEvacTeam>				TEAM                = new Prop<AssistedEvacTeam>(      Type.ASSIST,  "AssistedEvacActionBuilder.TEAM", AssistedEvacTeam.class);
	
	private PropertySet d_props;
	
	public AssistedEvacActionBuilder(MerlinData data, Type type) {
		super(data);
		d_props = new PropertySet();
		MerlinApp.getApp().getData().getEvents().addObserver(this);
		set(TYPE, type);
		reset();
	}
	
	public <T> void set(RWProp<T> prop, T val) {
		if (!lock()) return;
		try { setLocked(prop, val); }
		finally { release(); }
	}
	
	/**
	 * Caller holds the lock, so the nested TYPE write calls this method directly rather than set.
	 */
	private <T> void setLocked(RWProp<T> prop, T val) {
		pause();
		try {
			// a type-bound property also switches the builder to its type
			if (prop instanceof Prop)
				setLocked(TYPE, ((Prop<?>) prop).type);
			// An unchanged value fires nothing, though the TYPE switch above has already been
			// applied.
			if (Objects.equals(get(prop), val))
				return;
			d_props.setIfNotDefault(prop, val);
			firePropChanged(prop);
			firePropChanged(VALID);
			firePropChanged(ABehaviorActionBuilder.VALIDITY);
		} finally { resume(); }
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(RProp<T> prop) {
		// VALID is never stored, so its value always reflects the current TYPE and TEAM.
		if (prop == VALID) return (T) Boolean.valueOf(isValid());
		return d_props.get(prop);
	}
	
	@Override public boolean isValid() {
		switch (get(TYPE)) {
		case ASSIST:               return get(TEAM) != null;
		case WAIT_FOR_ASSISTANCE:  return true; // no state necessary
		case DETACH_ASSISTANTS:    return true; // no state necessary
		// Always add new cases above default
		default:              return false;
		}
	}
	
	@Override protected IBehaviorAction create() {
		switch (get(TYPE)) {
		// Reads the same properties that isValid checks, so ASSIST needs a non-null TEAM to be
		// valid.
		case ASSIST:               return new AssistOccupants(get(TEAM));
		case WAIT_FOR_ASSISTANCE:  return new WaitForAssistance(get(TEAMS));
		case DETACH_ASSISTANTS:    return new DetachAssistants();
		// Always add new cases above default => null
		default:              return null;
		}
	}
	
	@Override public void reset() {
		// With no team chosen, ASSIST takes the first team in the data; if there are none, TEAM
		// stays null and isValid is false.
		if (get(TYPE) == Type.ASSIST && get(TEAM) == null) {
			Collection<AssistedEvacTeam> teams = MerlinApp.getApp().getData().assistedEvacTeams.flatten(AssistedEvacTeam.class);
			if (!teams.isEmpty())
				set(TEAM, teams.iterator().next());
		}
	}

	@Override public void update(Events events) {
		super.update(events);
		Set<AssistedEvacTeam> myTeams = get(TEAMS);
		for (EventChannel<AssistedEvacTeam> channel : events.getAffectedChannels(AssistedEvacTeam.class)) {
			for (AssistedEvacTeam team : channel.getRemovedObjs()) {
				if (get(TEAM) == team) {
					set(TEAM, null);
					reset();
				}
				// The TEAMS set is changed in place, with no change event fired.
				myTeams.remove(team);
			}
		}
	}
}
