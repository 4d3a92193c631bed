/*
 * Models a camera tour as a composite of keyframes with its own property set, from which it
 * derives timing and a display path. TSTART, LOOP, REPEAT, CRSTYPE and visibility are stored in
 * d_props, while TLENGTH and TOTAL_TLENGTH are computed from the keyframes on every get and
 * ignored by set. The path is a Catmull-Rom spline through each keyframe's camera location, built
 * lazily into the transient d_geom cache. changedEvt drops that cache for any change that is not
 * purely a visibility change, so the next getGeom rebuilds it.
 */
package merlin.data.camera;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.EnumProp;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class CameraTour
	extends
		GeomComposite<CameraTourKeyFrame>
	implements
		ICameraObj,
		IPropertySet,
		IRestorable,
		IMerlinGeomSrc
{
	static final long serialVersionUID = 1L;
	
	public static final IPropertySet.Prop<UnitDouble> TSTART =
		new IPropertySet.Prop<UnitDouble>(
			0,
			new UnitDouble(0, SI.SECOND));

	public static final IPropertySet.Prop<Boolean> LOOP =
		new IPropertySet.Prop<Boolean>(1, Boolean.FALSE);

	public static final IPropertySet.Prop<Boolean> REPEAT =
		new IPropertySet.Prop<Boolean>(2, Boolean.FALSE);

	public static final EnumProp<CatmullRomSpline.Type> CRSTYPE =
		new EnumProp<CatmullRomSpline.Type>(
			3,
			CatmullRomSpline.Type.CHORDAL,
			new CRSTypeNameMapper(),
			CatmullRomSpline.Type.values());

	/**
	 * Derived values: get computes them from the keyframes, and set returns before storing
	 * anything under these keys.
	 */
	public static final IPropertySet.Prop<UnitDouble> TLENGTH =
		new IPropertySet.Prop<UnitDouble>(
			4,
			new UnitDouble(0, SI.SECOND));

	public static final IPropertySet.Prop<UnitDouble> TOTAL_TLENGTH =
		new IPropertySet.Prop<UnitDouble>(
			5,
			new UnitDouble(0, SI.SECOND));

	/**
	 * The editable property keys: the inherited GeomComposite keys plus the tour's own stored
	 * keys, leaving out the two derived length keys.
	 */
	public static final Set<Object> LOCAL_PROPS =
		Sets.appendLHS(
			GeomComposite.PROP_TYPES,
			new Object[] { TSTART, LOOP, REPEAT, CRSTYPE, MerlinData.VISIBILITY });

	private PropertySet d_props = new PropertySet();

	/**
	 * Cached path geometry; null means it must be regenerated, and being transient it is also
	 * rebuilt after deserialization.
	 */
	private transient IGeom d_geom;


	private static final Predicate<ICompElement> s_filter =
		new TypeFilter(CameraTourKeyFrame.class);


	public CameraTour(String name) { super(name); }

	@Override public Predicate<ICompElement> getFilter() { return s_filter; }

	@Override public Composite<?> newGroup(String name) { return null; }

	@Override public void add(ICompElement elem)
	{
		if (!getFilter().test(elem))
			return;
		super.add(elem);
	}

	/**
	 * Points the copy at d_props.clone() instead of the reference carried over by super.clone(),
	 * so later property sets on one tour do not go through the other's property set.
	 */
	@Override public Object clone()
	{
		CameraTour ret = (CameraTour)super.clone();

		ret.d_props = this.d_props.clone();

		return ret;
	}

	/**
	 * Objects that are not tours are ignored. Updates are paused so the base restore, rename and
	 * property copy reach listeners as one change, and changedEvt also clears the cached path.
	 */
	@Override public void restoreFrom(Object obj)
	{
		if (!(obj instanceof CameraTour))
			return;
		pauseUpdates();
		final CameraTour that = (CameraTour)obj;

		super.restoreFrom(obj);

		this.setName(that.getName());

		this.d_props = that.d_props.clone();

		changedEvt();
		resumeUpdates();
	}

	public Set<Object> getPropTypes(int flags) { return LOCAL_PROPS; }

	public <T> void setProperty(Object key, T val)
	{
		if (key instanceof IPropertySet.Prop<?>)
			this.<T>set((IPropertySet.Prop<T>)key, val);
		else
			super.setProperty(key, val);
	}
	public Object getProperty(Object key)
	{
		if (key instanceof IPropertySet.Prop<?>)
			return get((IPropertySet.Prop<?>)key);
		return super.getProperty(key);
	}

	/**
	 * Sums every keyframe's TWAIT plus the TREACH of each keyframe after the first; with LOOP on
	 * the first TREACH counts too, for the leg back to the start. Example: reach 2, 3, 4 s and
	 * wait 1 s each gives 1 + 4 + 5 = 10 s, or 12 s when looped. No keyframes gives 0 s.
	 */
	public UnitDouble getTLength()
	{
		final List<CameraTourKeyFrame> members =
			new ArrayList<CameraTourKeyFrame>(
				this.<CameraTourKeyFrame>flatten(
					CameraTourKeyFrame.class));

		UnitDouble lentick = new UnitDouble(0, SI.SECOND);

		boolean loop = this.get(LOOP);

		for (int ii=0; ii<members.size(); ii++)
		{
			final CameraTourKeyFrame kf = members.get(ii);
			if (ii != 0 || loop)
				lentick =
					lentick.add(kf.<UnitDouble>get(CameraTourKeyFrame.TREACH));
			lentick =
				lentick.add(kf.<UnitDouble>get(CameraTourKeyFrame.TWAIT));
		}

		return lentick;
	}
	/**
	 * Tour end time: the start offset TSTART plus the keyframe length, e.g. TSTART 5 s with a 10 s
	 * tour gives 15 s.
	 */
	public UnitDouble getTotalTLength()
	{
		return this.getTLength().add(this.get(TSTART));
	}

	/**
	 * The derived keys are checked by identity before the stored properties are read.
	 */
	public <T> T get(IPropertySet.Prop<T> prop)
	{
		if (prop == TLENGTH)
			return (T)this.getTLength();
		if (prop == TOTAL_TLENGTH)
			return (T)this.getTotalTLength();
		return (T)this.d_props.get(prop);
	}
	public <T> boolean isDefined(IPropertySet.Prop<T> prop)
	{
		return this.d_props.isDefined(prop);
	}
	/**
	 * Derived keys cannot be set. A value equal to the current one is not stored and fires no
	 * event, so no redundant geometry rebuild follows.
	 */
	public <T> void set(IPropertySet.Prop<T> prop, T val)
	{
		if (prop == TLENGTH || prop == TOTAL_TLENGTH)
			return;
		if (!theUtil.equal(val, this.get(prop)))
		{
			this.d_props.<T>set(prop, val);
			changedEvt(prop);
		}
	}
	/**
	 * Fires a change only when the key was actually defined.
	 */
	public <T> void remove(IPropertySet.Prop<T> prop)
	{
		if (this.d_props.isDefined(prop))
		{
			this.d_props.remove(prop);
			changedEvt(prop);
		}
	}

	/**
	 * A visibility-only change keeps the cached path, because the keyframe positions and spline
	 * settings it depends on are unchanged.
	 */
	public boolean changedEvt(Object... changes)
	{
		if (!changesExclusiveTo(changes, MerlinData.VISIBILITY))
			invalidateGeom();
		return super.changedEvt(changes);
	}

	/**
	 * The path is drawn as a green edge of width 3.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		final IGeomNode geom = this.getGeom();
		final IPrimProps.Edge edge =
			new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0);

		return new DisplayGeom(geom, edge);
	}

	/**
	 * Geometry is always derived from the keyframes, so external geometry is not accepted.
	 */
	public void setGeom(IGeomNode geom)
	{
		return;
	}
	/**
	 * Builds the cache on demand and wraps it in a new node on each call.
	 */
	public IGeomNode getGeom()
	{
		cacheGeom();
		return GeomNodeUtil.newNode(this.d_geom);
	}
	protected void cacheGeom()
	{
		if (this.d_geom == null)
		{
			this.d_geom = this.generateGeom();
		}
	}
	/**
	 * Fewer than two keyframes gives empty geometry. Otherwise the path runs through each
	 * keyframe's CAMDATA location in flatten order.
	 */
	protected IGeom generateGeom()
	{
		final Collection<CameraTourKeyFrame> keyframes =
			this.flatten(CameraTourKeyFrame.class);

		if (keyframes.size() < 2)
			return EmptyGeom.INSTANCE;

		Function<CameraTourKeyFrame, Point3d> location =
			new Function<CameraTourKeyFrame, Point3d>()
			{
				public Point3d apply(CameraTourKeyFrame arg)
				{ return arg.get(CameraTourKeyFrame.CAMDATA).loc; }
			};


		return getPath(keyframes, location);
	}

	protected void invalidateGeom()
	{
		this.d_geom = null;
	}
	/**
	 * Reads LOOP and CRSTYPE straight from d_props, maps each input through loc in iteration
	 * order, and hands the points to the spline generator. The order of the input therefore sets
	 * the order of the path.
	 */
	protected <T> ICurve getPath(
		Collection<T> in,
		Function<? super T, Point3d> loc)
	{
		final boolean looped = (Boolean)this.d_props.get(LOOP);
		final CatmullRomSpline.Type spline_type =
			(CatmullRomSpline.Type)this.d_props.get(CRSTYPE);

		// build out converted path lists

		final List<Point3d> conv = new ArrayList<Point3d>(in.size());

		for (T obj : in)
		{
			conv.add(loc.apply(obj));
		}

		return GeomUtil.<Point3d>generatePathCatmullRom(
			conv,
			looped,
			spline_type);
	}


	/**
	 * Gives the localized display names for spline types; any other type maps to an empty string.
	 */
	private static final class CRSTypeNameMapper
		implements
			Function<CatmullRomSpline.Type, String>
	{
		public String apply(CatmullRomSpline.Type type)
		{
			switch (type)
			{
			case UNIFORM:
				return Intl.intl("Uniform");
			case CHORDAL:
				return Intl.intl("Chordal");
			case CENTRIPETAL:
				return Intl.intl("Centripetal");
			default:
				return "";
			}
		}
	}
}
