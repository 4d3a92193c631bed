/*
 * Stores the settings of an occupant source whose kind, region or component, is fixed when it is
 * built: a region source keeps its own box, while a component source keeps the door or room as a
 * property. Typed properties live in a per-object property set, reached through get, set and
 * remove, each of which fires a change event for its key. The generic setProperty and getProperty
 * route the enabled flag to a field, the keys in PROP_TYPES to the property set, and everything
 * else to the superclass. Geometry comes from the box or the component, and geometry edits only
 * ever move a region box.
 */
package merlin.data;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.geom.IMerlinGeomSrc;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * An occupant source: creates occupants during the simulation at a flow rate, with
 * profiles, behaviors and movement groups drawn from distributions. The occupants
 * appear either in a box-shaped region or at a component (a door or room).
 */
public class OccSourceObj extends NamedMerlinObj implements ICompElement, IRestorable, IMerlinGeomSrc, IPropertySet
{
	static final long serialVersionUID = 1L;

	public enum OccSourceType
	{
		/** occupants appear in a box */
		REGION,
		/** occupants appear at a door or room */
		COMPONENT
	}

	/**
	 * Flow rate as a function of time; by default a constant 1.0 in flow rate units, whatever the
	 * time.
	 */
	public static final Function1dProp PROP_FLOW_RATE = new Function1dProp("OccSourceObj.FLOW_RATE",
			new ConstFunction1d(SIUS.newud(1.0, UnitSystem.FLOW_RATE)), Intl.intl("Flow Rate"),
			Intl.intl("The number of occupants created per time."), Intl.intl("Flow Rate"),
			new Function1dProp.Var(Intl.intl("Time"), UnitSystem.TIME),
			new Function1dProp.Var(Intl.intl("Flow Rate"), UnitSystem.FLOW_RATE));
	/** create occupants even when there is not enough free space */
	public static final IPropertySet.Prop<Boolean> PROP_ENFORCE_FLOWRATE = new IPropertySet.Prop<>(
			"OccSourceObj.ENFORCE_FLOWRATE", false);
	public static final IPropertySet.Prop<IUrn<OccProfile>> PROP_PROFILE_DIST = new IPropertySet.Prop<>(
			"OccSourceObj.PROFILE_DIST", new Urn<OccProfile>());
	public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST = new IPropertySet.Prop<>(
			"OccSourceObj.BEHAVIOR_DIST", new Urn<Behavior>());
	public static final IPropertySet.Prop<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST = new IPropertySet.Prop<>(
			"OccSourceObj.GROUP_TEMPLATE_DIST", new Urn<OccGroupTypeObj>());
	/** the share of the created occupants that form movement groups */
	public static final IPropertySet.Prop<UnitDouble> PROP_GROUP_PROPORTION = new IPropertySet.Prop<>(
			"OccSourceObj.GROUP_PROPORTION", new UnitDouble(0, NonSI.PERCENT));
	/** the door or room of a component source */
	public static final IPropertySet.Prop<IEgressComp> PROP_COMPONENT = new IPropertySet.Prop<>(
			"OccSourceObj.COMPONENT", null);

	/**
	 * Collects every public static property key of this class, then adds the name, visibility and
	 * enabled keys so generic property access accepts them too; getPropTypes returns this one set
	 * for any flags.
	 */
	public static final Set<Object> PROP_TYPES = new HashSet<>(IPropertySet.getAllDeclaredPublicStaticProps(OccSourceObj.class));
	static {
		PROP_TYPES.add(NAME);
		PROP_TYPES.add(MerlinData.VISIBILITY);
		PROP_TYPES.add(MerlinData.ENABLED);
	}

	/**
	 * Final, so it picks once and for all whether d_box or PROP_COMPONENT describes the place; the
	 * region constructor leaves the component unset, the component constructor leaves d_box null.
	 */
	private final OccSourceType d_type;
	private AABox d_box;
	/**
	 * Replaced by a copy in clone and restoreFrom, so two sources never share one property set.
	 */
	private PropertySet d_props = new PropertySet();
	private boolean d_visible = true;
	private boolean d_enabled = true;

	/** A source in a region. */
	public OccSourceObj(String name, AABox box)
	{
		super(name);
		d_type = OccSourceType.REGION;
		d_box = box;
	}

	/** A source at a component. */
	public OccSourceObj(String name, IEgressComp comp)
	{
		super(name);
		d_type = OccSourceType.COMPONENT;
		// Written straight into the property set without a change event, since nothing can be
		// listening to an object still being built.
		d_props.set(PROP_COMPONENT, comp);
	}

	/** @return a filter accepting occupiable components that allow occupants. */
	public static <T> Predicate<T> occsAllowedFilter()
	{ return o -> o instanceof IEgressOccupiable && ((IEgressOccupiable)o).getOccupantsAllowed(); }

	public OccSourceType getType()
	{ return d_type; }

	/**
	 * Region sources never set this property in their constructor.
	 */
	public IEgressComp getComponent()
	{ return get(PROP_COMPONENT); }

	@Override
	public <T> T get(Prop<T> key)
	{ return d_props.get(key); }

	/**
	 * Fires a change event keyed by the property on every call, even when the value is unchanged.
	 */
	@Override
	public <T> void set(Prop<T> key, T value)
	{
		d_props.set(key, value);
		changedEvt(key);
	}

	@Override
	public <T> boolean isDefined(Prop<T> key)
	{ return d_props.isDefined(key); }

	@Override
	public <T> void remove(Prop<T> key)
	{
		d_props.remove(key);
		changedEvt(key);
	}

	@Override
	public Set<Object> getPropTypes(int flags)
	{ return PROP_TYPES; }

	/**
	 * The enabled key goes through setEnabled because it is kept in d_enabled, not in the property
	 * set; property keys listed in PROP_TYPES go to set, and every other key to the superclass.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T value)
	{
		if (key == MerlinData.ENABLED)
			setEnabled((Boolean)value);
		else if (key instanceof Prop && PROP_TYPES.contains(key))
			set((Prop<T>)key, value);
		else
			super.setProperty(key, value);
	}

	@Override
	public Object getProperty(Object key)
	{
		if (key == MerlinData.ENABLED)
			return d_enabled;
		if (key instanceof Prop && PROP_TYPES.contains(key))
			return get((Prop<?>)key);
		return super.getProperty(key);
	}

	/**
	 * A repeated value is a no-op; a real change fires visibility as well as enabled, because
	 * isVisible combines the two flags.
	 */
	public void setEnabled(boolean enable)
	{
		if (enable == d_enabled)
			return;
		d_enabled = enable;
		changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
	}

	/**
	 * A disabled source is hidden whatever d_visible holds.
	 */
	@Override
	public boolean isVisible()
	{ return d_visible && d_enabled; }

	@Override
	public void setVisible(boolean visible)
	{
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/**
	 * A region source wraps a new box geometry on each call; a component source borrows its
	 * component's geometry when the component can give one, and otherwise yields a node with empty
	 * geometry rather than null.
	 */
	@Override
	public IGeomNode getGeom()
	{
		if (d_type == OccSourceType.REGION)
			return GeomNodeUtil.newNode(new AABoxGeom(d_box));
		IEgressComp comp = getComponent();
		if (comp instanceof IMerlinGeomSrc)
			return ((IMerlinGeomSrc)comp).getGeom();
		return GeomNodeUtil.newNode(EmptyGeom.INSTANCE);
	}

	/** A region source takes the bounds of the (moved) box; a component source stays with its component. */
	@Override
	public void setGeom(IGeomNode node)
	{
		// Component sources ignore geometry edits, since their place follows the component.
		if (d_type != OccSourceType.REGION)
			return;
		// The node is flattened to a single local geometry; anything but an axis-aligned box
		// leaves the source as it was.
		IGeom g = node.flatten().getLocalGeom();
		if (!(g instanceof AABoxGeom))
			return;
		AABoxGeom box = (AABoxGeom)g;
		d_box = new AABox((Point3d)box.min, (Point3d)box.max);
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		Color edge = new Color(0, 160, 0);
		Color face = new Color(0, 200, 0, 100);
		// Component sources draw only a translucent face over the component's own geometry.
		if (d_type != OccSourceType.REGION)
			return new DisplayGeom(getGeom(), new IPrimProps.Face(face, null, 0));
		PropsBuilder builder = new PropsBuilder();
		// A box has 12 edges and 6 faces, so this adds one edge style per edge, stippled green at
		// width 2, and then one face style per face.
		for (int i = 0; i < 12; ++i)
			builder.add(new IPrimProps.Edge(edge, 2d, IPrimProps.DEF_STIPPLE, 0));
		for (int i = 0; i < 6; ++i)
			builder.add(new IPrimProps.Face(face, null, 0));
		return new DisplayGeom(getGeom(), builder);
	}

	@Override
	public void restoreFrom(Object obj)
	{
		// Casts without checking, so restoring from an object of another type throws
		// ClassCastException; d_type is final and is not copied.
		OccSourceObj that = (OccSourceObj)obj;
		pauseUpdates();
		setName(that.getName());
		// The box reference is taken over as is, while the property set is cloned so later set
		// calls on either object stay apart.
		d_box = that.d_box;
		d_props = that.d_props.clone();
		d_visible = that.d_visible;
		d_enabled = that.d_enabled;
		changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED);
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{ return clone(); }

	@Override
	public OccSourceObj clone()
	{
		// The superclass clone copies fields shallowly, so the property set is replaced by its own
		// copy here; the box is still shared.
		OccSourceObj ret = (OccSourceObj)super.clone();
		ret.d_props = d_props.clone();
		return ret;
	}

	public static class OccSourceComp extends Composite<OccSourceObj>
	{
		static final long serialVersionUID = 1L;

		private static final Predicate<ICompElement> s_filter = new thunderheadeng.util.TypeFilter<ICompElement>(
				OccSourceObj.class, OccSourceComp.class);

		/**
		 * Gives a new group its localized default title.
		 */
		public OccSourceComp()
		{ this(Intl.intl("Occupant Sources")); }

		public OccSourceComp(String name)
		{ super(name); }

		@Override
		public Predicate<ICompElement> getFilter()
		{ return s_filter; }

		/**
		 * Groups made inside this group are again occupant source groups, with the given name.
		 */
		@Override
		public Composite<?> newGroup(String name)
		{ return new OccSourceComp(name); }

		@Override
		public String getNewGroupName()
		{ return Intl.intl("Occupant Source Group"); }
	}
}
