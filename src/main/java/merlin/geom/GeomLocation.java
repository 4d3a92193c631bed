package merlin.geom;

import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Keeps the geometry of the model (all {@link IMerlinGeomSrc} except the
 * occupants, which the {@link AgentOverlapDetector} holds) in a
 * {@link GeomLocator} so it can be found by location. Added and changed
 * geometry is only put in the locator on {@link #updateDirty()}, so that
 * many changes in one edit cost one update each.
 */
public class GeomLocation {
	private final GeomLocator d_locator;
	private Set<IMerlinGeomSrc> d_dirty;

	public GeomLocation(MerlinData data) {
		d_locator = new GeomLocator(data);
		d_dirty = new LinkedIdentityHashSet<>();
	}

	/** @return the locator, holding all geometry added so far */
	public GeomLocator getLocator() {
		updateDirty();
		return d_locator;
	}

	/** @return the bounds of all located geometry */
	public AABox getBounds() {
		return getLocator().getBounds();
	}

	public synchronized void add(IMerlinGeomSrc src) {
		if (!(src instanceof EgressAgent))
			d_dirty.add(src);
	}

	public synchronized void update(IMerlinGeomSrc src) {
		add(src);
	}

	public synchronized void remove(IMerlinGeomSrc src) {
		d_dirty.remove(src);
		d_locator.remove(src);
	}

	/** Puts the added and changed geometry in the locator at its current bounds. */
	public synchronized void updateDirty() {
		if (d_dirty.isEmpty())
			return;
		for (IMerlinGeomSrc src : d_dirty)
			d_locator.update(src);
		d_dirty = new LinkedIdentityHashSet<>();
	}
}
