/*
 * Keeps one team's settings in a PropertySet and sends every property write through changedEvt.
 * The static helpers edit the occupant order list of every team in the app's data, and each
 * records an undo restore entry before editing.
 */
package merlin.data;

import inferno.data2.ai.AssistOccupantsOrder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PropertySet;

/**
 * A data class used to represent one set of assistance settings. This consists of fields describing the set of
 * occupants in need of assistance and the order in which to assist them. The occupants are kept in the
 * PROP_OCC_ASSIST_ORDER list without duplicates.
 */
public class AssistedEvacTeam extends AMerlinObj implements Serializable, ICompElement, IRestorable
{

	private static final long serialVersionUID = -1921363056388890558L;
	public static final Prop<String> PROP_NAME = new Prop<>("AssistedEvacTeam.NAME", "");
	public static final Prop<String> PROP_DESC = new Prop<>("AssistedEvacTeam.DESC", "");

	public static final Prop<List<EgressAgent>> PROP_OCC_ASSIST_ORDER 	= new Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
	public static final Prop<List<EgressAgent>> PROP_OCCS_TO_ASSIST 	= new Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
	public static final Prop<Boolean> 			PROP_ASSIST_ALL 		= new Prop<>("AssistedEvacTeam.ASSIST_ALL", true);
	public static final Prop<AssistOccupantsOrder> PROP_ASSIST_ORDER 	= new Prop<>("AssistedEvacTeam.ASSIST_ORDER", AssistOccupantsOrder.DISTANCE);

	/**
	 * Every public static Prop of this class except the three rejected ones. PROP_TYPES is this
	 * same set, returned by getPropTypes for any index.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = 	
				IPropertySet.getAllDeclaredPublicStaticProps(AssistedEvacTeam.class)
							.stream().filter(Filters.reject(PROP_OCCS_TO_ASSIST, PROP_ASSIST_ORDER, PROP_ASSIST_ALL))
							.collect(Collectors.toList());
	public static final Set<Object> PROP_TYPES = new HashSet<>(ALL_PROPS);
	
	private PropertySet d_props = new PropertySet();
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}



	public String getName()
	{
		return (String)getProperty(PROP_NAME);
	}



	public void setName(final String name)
	{
		setProperty(PROP_NAME, name);
	}
	
	

	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof AssistedEvacTeam))
			return;
		// Takes over the other team's PropertySet object itself, then fires a parameterless change
		// event.
		d_props = ((AssistedEvacTeam)obj).d_props;
		changedEvt();
	}

	@SneakyThrows
	public AssistedEvacTeam clone()
	{
		AssistedEvacTeam copy = (AssistedEvacTeam)super.clone();
		// Copies the property set, and then gives the copy its own occupant list.
		copy.d_props = (PropertySet)d_props.clone();
		/*
		 * make it a unique memory location per team
		 */
		List<EgressAgent> occs = getProperty(PROP_OCC_ASSIST_ORDER);
		copy.setProperty(PROP_OCC_ASSIST_ORDER, new ArrayList<>(occs));
		
		return copy;
	}
	
	/**
	 * The restore snapshot is a clone, so later edits leave it unchanged.
	 */
	public Object getRestoreObj()
	{
		return clone();
	}


	public Set<Object> getPropTypes(int j)
	{
		return PROP_TYPES;
	}


	public <T> void setProperty(Object propId, T value)
	{
		// Identifiers that are not Props are ignored.
		if (propId instanceof Prop)
		{
			setProperty((Prop<T>)propId, value);
		}
	}

	public <T> void setProperty(Prop<T> propId, T value)
	{
		d_props.set(propId, value);
		changedEvt(propId);
	}

	public Object getProperty(Object propId)
	{
		if (propId instanceof Prop)
		{
			return getProperty((Prop<?>)propId);
		}
		return NOT_SUPPORTED;
	}

	public <T> T getProperty(Prop<T> propId)
	{
		return (T)d_props.get(propId);
	}

	/**
	 * Returns the previous value and fires no change event.
	 */
	public <T> T removeProperty(Prop<T> propId)
	{
		T old = getProperty(propId);
		d_props.remove(propId);
		return old;
	}
	

	public String toString()
	{
		return getName();
	}
	
	
	public static void removeAgentsFromAssistedEvacTeams()
	{
		MerlinData data = MerlinApp.getApp().getData();
		
		Collection<AssistedEvacTeam> allTeams = data.assistedEvacTeams
				.getDeepMembers(AssistedEvacTeam.class);
		
		// The restore entry is recorded before any list changes, so undo brings back every team's
		// previous list.
		Undo.insertUndoEntry_restore(data, allTeams);

		// for each team keep only the agents that still want assistance
		allTeams.forEach(
			team -> {
				// Builds a new list holding only the agents whose getAssistanceDesired is true, in
				// their existing order.
				List<EgressAgent> agents = (team.getProperty(PROP_OCC_ASSIST_ORDER))
						.stream().filter(agent -> agent.getAssistanceDesired()).collect(Collectors.toList());
				team.setProperty(PROP_OCC_ASSIST_ORDER, agents);
			});
	}
	
	public static void removeAgentsFromAssistedEvacTeams(Collection<EgressAgent> agents, boolean removeAll)
	{
		MerlinData data = MerlinApp.getApp().getData();
		
		Collection<AssistedEvacTeam> allTeams = data.assistedEvacTeams
				.getDeepMembers(AssistedEvacTeam.class);
		
		Undo.insertUndoEntry_restore(data, allTeams);
		
		Consumer<List<EgressAgent>> editMethod; 
		
		if (removeAll)
		{
			// With removeAll, every team's list is emptied.
			editMethod = List::clear;
		}
		else
		{
		// A Set argument is used as it is. Any other collection is wrapped in an IdentityHashSet,
		// so matching is by identity.
		Predicate<EgressAgent> pred = Filters.accept(
												(agents instanceof Set) 
												?
												(Set<EgressAgent>)agents 
												:
												new IdentityHashSet<>(agents) 
											);
			
		// create the function to filter them from a list
			editMethod = occs -> occs.removeIf(pred);
		}
		
		allTeams.forEach(
				team -> {
					List<EgressAgent> occs = team.getProperty(PROP_OCC_ASSIST_ORDER);
					// Example: agents {a, b} turn a team list [a, c, b] into [c]. The list is
					// edited in place and then set again so that a change event fires.
					editMethod.accept(occs);
					team.setProperty(PROP_OCC_ASSIST_ORDER, occs);
				});
	}



	/**
	 * Appends only agents not already in the list and keeps the existing order. Example: [a, b]
	 * plus [b, c] gives [a, b, c]. The stored list is changed in place.
	 */
	public void addOccsToAssist(List<EgressAgent> toAssist)
	{
		List<EgressAgent> toReturn = getProperty(PROP_OCC_ASSIST_ORDER);

		toAssist.forEach(
				toAdd -> {
					if (!toReturn.contains(toAdd))
						toReturn.add(toAdd);
				});		
		
		setProperty(PROP_OCC_ASSIST_ORDER, toReturn);
	}
}
