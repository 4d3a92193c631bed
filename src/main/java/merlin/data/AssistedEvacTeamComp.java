/*
 * A group of assisted-evacuation teams and nested team groups. The top-level group starts with one
 * default team and gets it back when it is restored empty or reset.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam>
{
	
	static final long serialVersionUID = -1713272126346035603L;
	/**
	 * Accepts only teams and nested team groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(AssistedEvacTeam.class, AssistedEvacTeamComp.class);
	
	public AssistedEvacTeamComp()
	{
		this(Intl.intl("Assisted Evacuation Teams"));
		// Only this constructor adds the default team. Groups made by newGroup start empty.
		addDefault();
	}
	
	public AssistedEvacTeamComp(String id)
	{
		super(id);
	}
	
	private void addDefault()
	{
		AssistedEvacTeam team = new AssistedEvacTeam();
		team.setProperty(AssistedEvacTeam.PROP_NAME, Intl.intl("Default Team"));
		add(team);
	}
	
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}
	
	public Composite<?> newGroup(String name)
	{
		return new AssistedEvacTeamComp(name);		
	}

	public void restoreFrom(AssistedEvacTeamComp comp)
	{
		super.restoreFrom(comp);
		if(this.isEmpty())
			addDefault();
	}
	
	public void reset()
	{
		// Clearing and refilling inside one pause gives a single update.
		pauseUpdates();
		this.clear();
		addDefault();
		resumeUpdates();
	}
	
	public Object getProperty(Object propId)
	{
		// The team name property is answered with this group's own name.
		if (propId == AssistedEvacTeam.PROP_NAME)
		{
			return getName();
		}
		return super.getProperty(propId);
	}
	
	public String getNewGroupName()
	{
		return Intl.intl("Assisted Evacuation Team Group");
	}
}
