package merlin.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * A movement group template: the settings of the movement groups that occupant
 * sources create, and how many members (of which profiles) such a group has.
 */
public class OccGroupTypeObj extends OccGroupObj
{
	static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<ICurve> PROP_PREF_NUMBER_OF_MEMBERS = new IPropertySet.Prop<>(
			"OccGroupTypeObj.PREF_NUMBER_OF_MEMBERS", new ConstantCurve(new UnitDouble(2, Unit.ONE)));
	public static final IPropertySet.Prop<Boolean> PROP_ALLOW_SMALLER_GROUPS = new IPropertySet.Prop<>(
			"OccGroupTypeObj.ALLOW_SMALLER_GROUPS", false);
	public static final IPropertySet.Prop<ICurve> PROP_MIN_NUMBER_OF_MEMBERS = new IPropertySet.Prop<>(
			"OccGroupTypeObj.MIN_NUMBER_OF_MEMBERS", null);
	/** Whether the members are given per profile (PROP_PROFILE_DATA) instead of as one count. */
	public static final IPropertySet.Prop<Boolean> PROP_SPECIFY_PROFILES = new IPropertySet.Prop<>(
			"OccGroupTypeObj.SPECIFY_PROFILES", false);
	public static final IPropertySet.Prop<Map<OccProfile, GroupCreationDataObj>> PROP_PROFILE_DATA = new IPropertySet.Prop<>(
			"OccGroupTypeObj.PROFILE_DATA", new LinkedHashMap<>());
	/** Profile of the group leader; null for any. */
	public static final IPropertySet.Prop<OccProfile> PROP_LEADER_PROFILE = new IPropertySet.Prop<>(
			"OccGroupTypeObj.LEADER_PROFILE", null);

	public static final Set<Object> PROP_TYPES = new HashSet<>(OccGroupObj.PROP_TYPES);
	static {
		PROP_TYPES.addAll(IPropertySet.getAllDeclaredPublicStaticProps(OccGroupTypeObj.class));
	}

	@Override
	public Set<Object> getPropTypes(int mode)
	{
		if (MerlinUtil.test(mode, 1))
			return PROP_TYPES;
		return super.getPropTypes(mode);
	}

	/**
	 * How many members a group gets: the preferred number, and, if smaller groups
	 * are allowed, the minimum number.
	 */
	public static class GroupCreationDataObj implements Serializable
	{
		static final long serialVersionUID = 1L;

		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		/** null unless smaller groups are allowed */
		public final ICurve minNumberOfMembers;

		public GroupCreationDataObj(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers)
		{
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}

		/** The group creation settings of a template. */
		public GroupCreationDataObj(OccGroupTypeObj type)
		{
			this(type.getProperty(PROP_PREF_NUMBER_OF_MEMBERS), type.getProperty(PROP_ALLOW_SMALLER_GROUPS),
					type.getProperty(PROP_MIN_NUMBER_OF_MEMBERS));
		}

		/** The settings for a profile that has no entry yet: no members of that profile. */
		public GroupCreationDataObj(OccProfile profile)
		{
			this(new ConstantCurve(new UnitDouble(0, Unit.ONE)), false, null);
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof GroupCreationDataObj))
				return false;
			GroupCreationDataObj d = (GroupCreationDataObj)o;
			return allowSmallerGroups == d.allowSmallerGroups && Objects.equals(prefNumberOfMembers, d.prefNumberOfMembers)
					&& Objects.equals(minNumberOfMembers, d.minNumberOfMembers);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(prefNumberOfMembers, allowSmallerGroups, minNumberOfMembers);
		}
	}

	public static class OccGroupTypeComp extends Composite<OccGroupTypeObj> implements Serializable
	{
		static final long serialVersionUID = 1L;

		private static final Predicate<ICompElement> s_filter = new TypeFilter<ICompElement>(OccGroupTypeObj.class,
				OccGroupTypeComp.class);

		public OccGroupTypeComp()
		{
			this(Intl.intl("Movement Group Templates"));
		}

		public OccGroupTypeComp(String name)
		{
			super(name);
		}

		@Override
		public Predicate<ICompElement> getFilter()
		{
			return s_filter;
		}

		@Override
		public Composite<?> newGroup(String name)
		{
			return new OccGroupTypeComp(name);
		}

		@Override
		public String getNewGroupName()
		{
			return Intl.intl("Movement Group Template Group");
		}
	}
}
