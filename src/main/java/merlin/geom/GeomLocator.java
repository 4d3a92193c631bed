package merlin.geom;

import java.util.Collection;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

/** GeomLocator is a general-purpose class used to efficiently locate objects in 3D space (given an ITest)
 * by adding and removing them from an RTree. It does not allow for querying by object type.
 * If the object's bounds are null or infinite, the object is stored in a set and is returned in all
 * queries (subject to the visibility and enabled options) regardless of the size or shape of the search box. */
public class GeomLocator {
	
	//////////////////////////////
	//	Display Constants
	//////////////////////////////
	
	public static final int INCLUDE_INVISIBLE = 1;
	/**
	 * Options are bit flags combined with |. Passing INCLUDE_INVISIBLE | INCLUDE_DISABLED (3)
	 * returns everything.
	 */
	public static final int INCLUDE_DISABLED = 2;
	
	//////////////////////////////
	//	Fields
	//////////////////////////////
	
	private final MerlinData d_data;							//used to check visibility
	private final RTree<IDisplayableGeomSrc> d_finite;			//locates all IDisplayableGeomSrcs that have a finite, non-null bounding box
	/**
	 * Members of this set are returned by every find(), whatever the search box.
	 */
	private final Set<IDisplayableGeomSrc> d_infinite;			//any items with a null or infinite bounding box go here instead of in d_finite
	
	//////////////////////////////
	//	Methods
	//////////////////////////////
	
	public GeomLocator(MerlinData data) {
		d_data = data;
		d_finite = new RTree<IDisplayableGeomSrc>(2, 16);
		d_infinite = new LinkedIdentityHashSet<IDisplayableGeomSrc>();
	}
	
	/** Gets the bounds of all finite geometry stored in this Locator */
	public AABox getBounds() { return d_finite.getBoundingBox(); }
	
	/** Temporarily stop allowing the rtree to condense */
	public void pauseCondensing() { d_finite.pauseCondensing(); }
	
	/** Resume condensing of the rtree */
	public void resumeCondensing() { d_finite.resumeCondensing(); }
	
	/** Adds an element to the tree */
	public void add(IDisplayableGeomSrc geom) {
		AABox box = geom.getBounds();
		// A null or infinite box cannot be indexed, so the object goes to the set that is reported
		// on every search.
		if(box == null || box.isInfinite()) d_infinite.add(geom);
		else d_finite.insert(box, geom);
	}
	
	public void add(Collection<? extends IDisplayableGeomSrc> geoms) {
		for(IDisplayableGeomSrc s : geoms) add(s);
	}
	
	/** Removes an element from the tree, or from the set of non-finite elements. Returns true if the
	 * operation was successful. */
	public boolean remove(IDisplayableGeomSrc geom) {
		pauseCondensing();
		boolean success = true;
		// The set is checked first. An object found there counts as success without touching the
		// tree.
		if(!d_infinite.remove(geom)) //if not in infinite, then search finite tree
			success = d_finite.remove(geom);
		resumeCondensing();
		return success;
	}
	public boolean remove(Collection<? extends IDisplayableGeomSrc> geoms) {
		pauseCondensing();
		boolean success = true;
		// &= does not short-circuit, so every element is removed even after one fails.
		for(IDisplayableGeomSrc geom : geoms) success &= remove(geom);
		resumeCondensing();
		return success;
	}
	
	/** Updates the bounding box of the corresponding value */
	public void update(IDisplayableGeomSrc geom) { remove(geom); add(geom); }

	/** Executes a search on the tree, as well as all objects with non-finite bounds. */
	public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, final int options) {
		find(test, result, d_finite, options);
		// Non-finite items are never tested against the box. Each one passes the option filters
		// and is reported as INTERSECTS.
		find(result, d_infinite, options);
	}
	/** Helper function applies options properly */
	private void find(ITest<AABox> test,
			IResult<? super IDisplayableGeomSrc> result, RTree<IDisplayableGeomSrc> tree, final int options) {
		
		IResult<? super IDisplayableGeomSrc> results = result;
		// The filtering wrapper is built only when a flag is missing. With both flags set, the
		// caller's result gets every hit unchanged.
		if((options & INCLUDE_INVISIBLE) == 0 || (options & INCLUDE_DISABLED) == 0) {
			//new result function hides invisible or disabled things		
			results = new IResult<IDisplayableGeomSrc>() {											
				@Override
				public void mark(IDisplayableGeomSrc u, Containment c) {
					if((options & INCLUDE_INVISIBLE) == 0 && !isVisible(u)) return;
					if((options & INCLUDE_DISABLED) == 0 && !isEnabled(u)) return;
					result.mark(u, c);
				}
			};
		}
		//else use given result as-is
		
		//search for finite items over this tree
		tree.find(test, results);
	}
	/** Finds any non-finite items */
	private void find(IResult<? super IDisplayableGeomSrc> result,
			Set<IDisplayableGeomSrc> set, int options) {
		
		for(IDisplayableGeomSrc geom : set) {
			if((options & INCLUDE_INVISIBLE) == 0 && !isVisible(geom)) continue;
			if((options & INCLUDE_DISABLED) == 0 && !isEnabled(geom)) continue;
			result.mark(geom, Containment.INTERSECTS);
		}
	}

	//////////////////////////////
	//	Display modes
	//////////////////////////////
	
	private boolean isVisible(IDisplayableGeomSrc u) { return d_data.isVisible(u); }
	protected boolean isEnabled(IDisplayableGeomSrc u) {
		if(u instanceof ICompElement) {
			Object isEnabled = ((ICompElement) u).getProperty(MerlinData.ENABLED);
			// A missing or non-Boolean ENABLED property counts as enabled, as does anything that
			// is not an ICompElement.
			return isEnabled instanceof Boolean ? (Boolean) isEnabled : true;
		}
		return true;
	}
	
	//////////////////////////////
	//	Etc
	//////////////////////////////
	
	/** Clears the tree */
	public void reset() { d_finite.clear(); }
	
	
}
