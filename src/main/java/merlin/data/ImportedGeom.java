/*
 * Holds one imported geometry node with its per-primitive display props, a visibility flag and an
 * option bit set, and exposes them through the generic property keys. getProperty walks the props
 * in runs, using getUniformCount to find how many primitives share the same props, and folds them
 * into one material array, one colour or one opacity; when runs differ it returns a NonUniform
 * wrapper that still holds the props. setProperty builds a new props source with PropsBuilder and
 * swaps it in through setDisplayProps, which fires changedEvt. readObject turns geometry and uv
 * data from older streams into a single pruned node.
 */
package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Set;

import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** Leaf only */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, ICompElement, IRestorable {
	static final long serialVersionUID = 1L;

	// options for the geometry
	public static final int OPT_EXCLUDE_FROM_ROOM_EXTRACTION = 1;

	/**
	 * Property keys are compared by identity (==) in getProperty and setProperty, so callers must
	 * pass these exact objects, not equal strings.
	 */
	public static final Object PROP_OPTIONS = "OPTIONS";
	public static final Object PROP_OPT_INCLUDE = "OPT_INCLUDE";
	public static final Object PROP_MATERIAL = "MATERIAL";
	public static final Object PROP_DISPLAY_PROPS = "DISPLAY_PROPS";
	public static final Object PROP_GEOM = "GEOM";

	/**
	 * getPropTypes returns these keys for every group; PROP_DISPLAY_PROPS is handled by
	 * getProperty and setProperty but is not in this set.
	 */
	public static final Set<Object> PROP_TYPES;
	static {
		PROP_TYPES = Sets.fromArrayLHS(
				MerlinData.VISIBILITY,
				NamedMerlinObj.NAME,
				PROP_OPTIONS,
				PROP_OPT_INCLUDE,
				PROP_MATERIAL,
				PROP_GEOM,
				MerlinData.COLOR,
				MerlinData.OPACITY
			);
	}

	/** Construct with the given name and empty geometry.
	 * @param name name of the geometry
	 */
	public ImportedGeom(String name) {
		this(name, DisplayGeom.EMPTY);
	}

	/**
	 * The wrapper is split into its node and props, which are the two references the object keeps.
	 */
	public ImportedGeom(String name, DisplayGeom displayGeom) {
		this(name, displayGeom.node, displayGeom.props);
	}

	/** Construct with given name, geometry, and display props.
	 */
	public ImportedGeom(String name, IGeomNode geom, IPropsSrc props) {
		super(name);
		d_geom = geom;
		d_propsSrc = props;
		// A new object starts visible with no option bits set.
		d_visible = true;
		d_options = 0;
	}

	// called by serialization
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		// Only streams written before VER_0110 need the conversion below.
		boolean priorVer = MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0110);

		// An old stream with no stored uv is treated as having none, so the cast below sees NO_UV
		// rather than null.
		if (d_uv == null && priorVer) {
			d_uv = Elements.NO_UV;
		}

		if (priorVer) {
			IElemSource geomUV = (IElemSource) d_uv;
			// After conversion the uv data lives in the geometry node, so the field stays null.
			d_uv = null;

			// older versions may store a plain geometry instead of a node
			IGeomNode sourceGeom = null;
			// Older streams may hold a bare IGeom; wrapping it as a node with no elements gives
			// the IGeomNode that every other method casts d_geom to.
			if (d_geom instanceof IGeom) {
				sourceGeom = GeomNodeUtil.newNode((IGeom)d_geom, Elements.NONE);
			} else {
				assert ( d_geom instanceof IGeomNode);
				sourceGeom = (IGeomNode)d_geom;
			}

			if ( geomUV == Elements.NO_UV) {
				d_geom = sourceGeom;
			} else {

				// separate out uv's
				d_geom = sourceGeom.applyUVElements("uvset", (index,origUV) -> geomUV.getPrimSource(index));
			}
			// Both branches end with the node pruned.
			d_geom = ((IGeomNode) d_geom).prune();
		}
	}

	/**
	 * Sets or clears the bits in flag: with d_options 0, setOptions(true, 1) gives 1 and fires
	 * changedEvt, while a call that leaves the value unchanged fires nothing.
	 */
	public void setOptions(boolean set, int flag) {
		int options = set ? (d_options | flag) : (d_options & ~flag);
		if (options == d_options) return;
		d_options = options;
		changedEvt();
	}

	/**
	 * True only when every bit of flag is set, so a multi-bit flag with one bit clear gives false.
	 */
	public boolean getOptions(int flag) {
		return (d_options & flag) == flag;
	}

	/**
	 * Shallow copy: geometry and props references are shared, and the setters here replace these
	 * references rather than change the objects, so the copy from getRestoreObj keeps the old
	 * state.
	 */
	@Override
	public Object clone() {
		try {
			// rethrow passes any failure, including CloneNotSupportedException, on without
			// wrapping it.
			return (ImportedGeom)super.clone();
		}
		catch (Throwable e) { throw rethrow(e); }
	}

	@Override
	public void restoreFrom(Object copyFrom) {
		// Any other type is ignored and nothing changes.
		if (!(copyFrom instanceof ImportedGeom)) return;
		ImportedGeom from = (ImportedGeom) copyFrom;

		// The fields below are written directly, with no changedEvt of their own; pause and resume
		// bracket them together with setName.
		pauseUpdates();
		this.setName(from.getName());
		d_geom = from.d_geom;
		d_propsSrc = from.d_propsSrc;
		d_visible = from.d_visible;
		d_options = from.d_options;
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj() {
		return this.clone();
	}

	/**
	 * displayProps is not used, so the null passed by getDisplayGeom() is accepted; the result
	 * wraps the current node and props.
	 */
	@Override
	/** Get the geometry to display. */
	public DisplayGeom getDisplayGeom(IDisplayProps displayProps) {
		return new DisplayGeom((IGeomNode) d_geom, d_propsSrc);
	}

	public DisplayGeom getDisplayGeom() {
		return getDisplayGeom(null);
	}

	/**
	 * Both setters fire changedEvt, so the pair is bracketed by pause and resume.
	 */
	public void setDisplayGeom(DisplayGeom displayGeom) {
		pauseUpdates();
		setGeom(displayGeom.node);
		setDisplayProps(displayGeom.props);
		resumeUpdates();
	}

	/**
	 * Picking uses exactly the display geometry.
	 */
	@Override
	/** Get the geometry to use for picking. */
	public DisplayGeom getPickGeom() {
		return getDisplayGeom();
	}

	@Override
	public IGeomNode getGeom() {
		return (IGeomNode) d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom) {
		d_geom = geom;
		changedEvt();
	}

	public void setDisplayProps(IPropsSrc props) {
		d_propsSrc = props;
		changedEvt();
	}

	public IPropsSrc getDisplayProps() {
		return d_propsSrc;
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean show) {
		// Fires only the VISIBILITY event, even when show is unchanged.
		d_visible = show;
		changedEvt(MerlinData.VISIBILITY);
	}

	@Override
	public Set<Object> getPropTypes(int group) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object type) {
		// PROP_OPT_INCLUDE is the inverse of the exclude bit, so options 1 reads as false.
		if (type == MerlinData.VISIBILITY) return isVisible();
		else if (type == NamedMerlinObj.NAME) return getName();
		else if (type == PROP_OPTIONS) return d_options;
		else if (type == PROP_OPT_INCLUDE) return !getOptions(OPT_EXCLUDE_FROM_ROOM_EXTRACTION);
		else if (type == PROP_DISPLAY_PROPS) return getDisplayProps();
		else if (type == PROP_GEOM) return getGeom();
		else if (type == PROP_MATERIAL) {
			// The loop steps by runs: getUniformCount gives how many primitives from i share the
			// props at i, capped at count - i. With 5 primitives in runs of 3 and 2,
			// materials[0..2] and [3..4] are filled from two lookups.
			int count = getGeom().getNumPrims(7);
			IMaterial[] materials = new IMaterial[count];
			for (int i=0; i < count; ) {
				IMaterial mat = d_propsSrc.get(i).getMaterial();
				int uCount = d_propsSrc.getUniformCount(i, count - i);

				Arrays.fill(materials,i,i+uCount,mat);
				i += uCount;
			}
			return materials;
		}
		else if (type == MerlinData.COLOR) {
			int count = getGeom().getNumPrims(7);
			// With no primitives the colour reads as white.
			if (count == 0) return Color.WHITE;
			Color color = null;
			for (int i=0; i < count; ) {
				Color c = d_propsSrc.get(i).getColor();
				// Alpha is forced to 255 so runs that differ only in opacity count as the same
				// colour.
				c = new Color(c.getRed(),c.getGreen(),c.getBlue(),255);
				int uCount = d_propsSrc.getUniformCount(i, count - i);

				if (color == null) {
					color = c;
				} else if (!color.equals(c)) {
					// At the first differing run the first colour is returned wrapped with the
					// current props, so setting it back restores every per-primitive colour.
					return new NonUniformColor(color, d_propsSrc);
				}
				i += uCount;
			}
			return color;
		}
		else if (type == MerlinData.OPACITY) {
			int count = getGeom().getNumPrims(7);
			// With no primitives the opacity reads as 0.
			if (count == 0) return new Opacity(0f);
			Float opacity = null;
			for (int i=0; i < count; ) {
				// Alpha 0..255 is scaled to 0..1, so 128 gives about 0.502.
				float o = (float) d_propsSrc.get(i).getColor().getAlpha() / 255f;
				int uCount = d_propsSrc.getUniformCount(i, count - i);

				if (opacity == null) {
					opacity = o;
				} else if (! theUtil.eq(opacity.floatValue(), o, 0.0)) {
					return new NonUniformOpacity(d_propsSrc);
				}
				i += uCount;
			}
			return new Opacity(opacity);
		}
		else return NOT_SUPPORTED;
	}
	/**
	 * Its RGBA is the first run's colour; originalProps lets setProperty(COLOR, ...) restore the
	 * props it was read from.
	 */
	private static class NonUniformColor extends Color {
		public final IPropsSrc originalProps;
		public NonUniformColor(Color c, IPropsSrc orig) {
			super(c.getRed(),c.getGreen(),c.getBlue(),c.getAlpha());
			originalProps = orig;
		}
	}

	private static class NonUniformOpacity implements IOpacity {
		public final IPropsSrc originalProps;
		public NonUniformOpacity(IPropsSrc orig) {
			originalProps = orig;
		}
		@Override
		public float getValue() {
			// Reports the alpha of primitive 0 as the single value.
			return originalProps.get(0).getColor().getAlpha() / 255f;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T val) {
		// Each branch calls a setter that fires changedEvt, except PROP_OPTIONS, which writes the
		// bits directly and fires only when they change; PROP_OPT_INCLUDE true clears the exclude
		// bit.
		if (key == MerlinData.VISIBILITY) 		setVisible((Boolean)val);
		else if (key == NamedMerlinObj.NAME) 	setName((String) val);
		else if (key == PROP_OPTIONS) { 			int t = (Integer)val; if (t == d_options) return; d_options = t; changedEvt(); }
		else if (key == PROP_OPT_INCLUDE) 		setOptions(!(Boolean)val, OPT_EXCLUDE_FROM_ROOM_EXTRACTION);
		else if (key == PROP_DISPLAY_PROPS) 	setDisplayProps(	(IPropsSrc) val);
		else if (key == PROP_GEOM) 				setGeom(		(IGeomNode) val);
		else if (key == PROP_MATERIAL) {
			IMaterial[] mats = (IMaterial[]) val;
			PropsBuilder pb = new PropsBuilder();

			// A one-element array applies that material to every primitive; any other length gives
			// one entry per primitive. With 4 primitives, mats of length 1 gives count 4 and each
			// run gets mats[0].
			int count = mats.length != 1 ? mats.length : getGeom().getNumPrims(7);
			assert count == getGeom().getNumPrims(7);
			for (int i=0; i < count; ) {
				IPrimProps prop = d_propsSrc.get(i);

				int uCount = d_propsSrc.getUniformCount(i,count - i);

				// One material keeps each run as a single add; several materials add each
				// primitive on its own, since its material may differ within the run.
				if (mats.length == 1) {
					if (prop.getMaterial() != mats[0]) {
						prop = prop.setMaterial(mats[0]);
					}
					pb.add(prop, uCount);
				} else {
					for (int j=i; j < i + uCount; j++) {
						IPrimProps toAdd = (prop.getMaterial() != mats[j]) ?
								prop.setMaterial(mats[j]) : prop;
						pb.add(toAdd);
					}
				}
				i += uCount;
			}

			// The built props replace the old ones in one step and fire changedEvt.
			setDisplayProps(pb.finalizeProps());
		} else if (key == MerlinData.COLOR) {
			// build up new props for each face
			Color newColor = (Color) val;
			// A NonUniformColor from getProperty puts back its saved props rather than painting
			// every primitive one colour.
			if (newColor instanceof NonUniformColor) {
				setDisplayProps(((NonUniformColor) newColor).originalProps);
			} else {
				PropsBuilder newProps = new PropsBuilder();

				int count = getGeom().getNumPrims(7);
				for (int i=0; i < count; ) {
					IPrimProps prop = d_propsSrc.get(i);
					int uCount = d_propsSrc.getUniformCount(i,count - i);

					// preserve the alpha of the existing color
					Color existing = prop.getColor();
					int alpha = existing.getAlpha();

					// A null colour means white; each run keeps its own alpha.
					Color setColor = (newColor == null) ?
							new Color(255,255,255,alpha) :
								new Color(newColor.getRed(),newColor.getGreen(),newColor.getBlue(), alpha);

							if (!setColor.equals(existing)) {
								// Only changed colours go through ColorPool and get new props;
								// unchanged runs are added as they are.
								setColor = ColorPool.get(setColor);

								prop = prop.setColor(setColor);
							}
							newProps.add(prop, uCount);
							i += uCount;
				}
				setDisplayProps(newProps.finalizeProps());
			}
		} else if (key == MerlinData.OPACITY) {
			if (val instanceof NonUniformOpacity) {
				setDisplayProps(((NonUniformOpacity) val).originalProps);
			} else {
				// Opacity becomes alpha by truncation, so 0.5 gives 127.
				int newAlpha = (int) (((IOpacity)val).getValue() * 255f);

				PropsBuilder newProps = new PropsBuilder();

				int count = getGeom().getNumPrims(7);
				for (int i=0; i < count; ) {
					IPrimProps prop = d_propsSrc.get(i);
					int uCount = d_propsSrc.getUniformCount(i, count - i);

					// keep the RGB of the existing color, replace its alpha
					Color existing = prop.getColor();

					Color setColor;
					// Each run keeps its RGB; only runs whose alpha differs get new props.
					if (newAlpha != existing.getAlpha()) {
						setColor = new Color(existing.getRed(), existing.getGreen(), existing.getBlue(), newAlpha);
						setColor = ColorPool.get(setColor);

						prop = prop.setColor(setColor);
					}
					newProps.add(prop, uCount);
					i += uCount;
				}
				setDisplayProps(newProps.finalizeProps());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private boolean d_visible;
	private int d_options;

	/**
	 * Typed Object because older streams may hold an IGeom here; after readObject, and through the
	 * constructors and setters, it holds an IGeomNode.
	 */
	private Object d_geom;
	private IPropsSrc d_propsSrc;
	/**
	 * Read only from pre-VER_0110 streams, and set to null by readObject once converted.
	 */
	private Object d_uv;

}
