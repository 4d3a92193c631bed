package merlin.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.data.AMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Abstract base class used for most egress geometry components. This class
 * provides basic support for component visibility/enabling.
 * 
 * @see IEgressComp
 */
public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public AEgressComp(String name) {
		super(name);
	}

	/**
	 * Capacity -- defined in this superclass so that egress components storing a
	 * capacity can share the property
	 */
	public static final Object PROP_CAPACITY = "AEgressComp.CAPACITY";

	/**
	 * Capacity enabled (Boolean)
	 */
	public final static Object PROP_CAPACITY_ENABLED = "AEgressComp.CAPACITY_ENABLED";

	public final static Set<Object> PROP_TYPES = Sets.fromArrayLHS(MerlinData.VISIBILITY, NAME, MerlinData.COLOR,
			MerlinData.OPACITY, MerlinData.ENABLED, PROP_CAPACITY, PROP_CAPACITY_ENABLED);

	/* --- state variables --- */
	private boolean d_visible = true;

	private boolean d_enabled = true; // initially enabled

	private Color d_color = null;

	/**
	 * Stored as transparency (1 - opacity), so the 0 default reads back as opacity 1.
	 */
	private float d_transparency = 0f;

	/* --------- RestorableObjHolder interface -------- */

	@Override
	public void restoreFrom(Object restoreObj) {
		AEgressComp obj = (AEgressComp) restoreObj;
		// Every setter below may fire a change event; any newly restored field belongs inside this
		// pause/resume bracket.
		pauseUpdates();

		setName(obj.getSetName());
		setVisible(obj.isVisible());
		setEnabled(obj.isEnabled());
		setColor(obj.getColor());
		setOpacity(obj.getOpacity());

		resumeUpdates();
	}

	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		// Field initializers do not run during deserialization, so a stream without this field
		// would leave it false; setting it before defaultReadObject keeps such components enabled.
		d_enabled = true; // for backward compatibility
		is.defaultReadObject();
	}

	@SneakyThrows
	@Override
	public Object getRestoreObj() {
		// The clone is the snapshot later passed to restoreFrom; SneakyThrows rethrows
		// CloneNotSupportedException unchecked.
		return clone();
	}

	/* ---- Egress component properties ---- */

	/**
	 * color accessor
	 */
	@Override
	public Color getColor() {
		return d_color;
	}

	/**
	 * color mutator
	 * 
	 * @param c the new color value
	 */
	@Override
	public void setColor(Color c) {
		// Fires an event only on an actual change.
		if (!theUtil.equal(d_color, c)) {
			d_color = c;
			changedEvt();
		}
	}

	/**
	 * opacity mutator
	 * 
	 * @param v the new opacity value
	 */
	@Override
	public void setOpacity(float v) {
		// flip
		v = 1.0F - v;

		// Exact comparison on the flipped value: setOpacity(0.25) stores 0.75, and a second
		// setOpacity(0.25) fires no event.
		if (theUtil.eq(v, d_transparency, 0))
			return;
		d_transparency = v;
		changedEvt();
	}

	/**
	 * opacity accessor
	 */
	@Override
	public float getOpacity() {
		return 1.0F - d_transparency;
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		// Enabling also changes what isVisible reports and what is connected, so visibility,
		// topology and general listeners are all notified.
		if (enabled != d_enabled) {
			d_enabled = enabled;

			// through the roof -- edge building state has changed
			this.changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL,
					MerlinData.TOPOLOGY);
		}
	}

	/**
	 * Base components have no connected objects; returns an immutable empty list.
	 */
	public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData m) {
		return Collections.emptyList();
	}

	/* ---- AMerlinObj properties ----- */

	/**
	 * visible mutator
	 * 
	 * @param isVisible controls the visibility of the geometry
	 */
	@Override
	public void setVisible(boolean isVisible) {
		// Unlike the other setters, this fires an event even when the value is unchanged.
		d_visible = isVisible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/* Implements AMerlinObj abstract method */
	@Override
	public boolean isVisible() {
		// A disabled component reports invisible whatever d_visible holds.
		return d_visible && d_enabled;
	}

	/* Implements AMerlinObj abstract method */
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object type, T val) {
		if (type == MerlinData.VISIBILITY)
			setVisible((Boolean) val);
		if (type == MerlinData.ENABLED)
			setEnabled((Boolean) val);
		else if (type == NAME)
			setName((String) val);
		else if (type == MerlinData.COLOR)
			setColor((Color) val);
		else if (type == MerlinData.OPACITY)
			setOpacity(((IOpacity) val).getValue());
	}

	/* Implements AMerlinObj abstract method */
	@Override
	public Object getProperty(Object type) {
		if (type == MerlinData.VISIBILITY)
			return isVisible();
		else if (type == MerlinData.ENABLED)
			return isEnabled();
		else if (type == NAME)
			return getName();
		else if (type == MerlinData.COLOR)
			return getColor();
		else if (type == MerlinData.OPACITY)
			return new Opacity(getOpacity());

		// PROP_CAPACITY and PROP_CAPACITY_ENABLED are listed in PROP_TYPES but are not handled
		// here, so they yield NOT_SUPPORTED unless a subclass overrides.
		return NOT_SUPPORTED;
	}

	/* Implements AMerlinObj abstract method */
	@Override
	public Set<Object> getPropTypes(int modType) {
		// The same static set is returned for every modType and to every caller.
		return PROP_TYPES;
	}

	/**
	 * utility method used to compare "properties" of two AEgressComps
	 */
	@Override
	public boolean propEquals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof AEgressComp))
			return false;

		AEgressComp other = (AEgressComp) o;
		return super.propEquals(other) && theUtil.equal(d_color, other.d_color);
	}

	/* ---- IEgressComp props ---- */

	@Override
	public Collection<Pair<IEgressComp, ConflictType>> getConflicts() {
		// Base components never report conflicts.
		return Collections.emptyList();
	}
}
