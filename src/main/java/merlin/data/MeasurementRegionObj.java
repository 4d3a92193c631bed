/*
 * Represents a named axis-aligned box region with visible and enabled flags, paired with a JSON
 * string that lists it under density-regions with its min, max and name. The constructor, setName
 * and setGeom rebuild that JSON whenever the box or name changes, while restoreFrom copies it as
 * stored. For display the box becomes a group of twelve edge segments plus the box, with props for
 * twelve black edges and six translucent red faces.
 */
package merlin.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.geom.IMerlinGeomSrc;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Sets;

public class MeasurementRegionObj extends NamedMerlinObj
implements ICompElement, Cloneable, IRestorable, IMerlinGeomSrc {
	static final long serialVersionUID = 1L;

	public static final Set<Object> PROP_TYPES;
	static {
		PROP_TYPES = Sets.fromArrayHS(
			NamedMerlinObj.NAME,
			MerlinData.VISIBILITY,
			MerlinData.ENABLED
			);
	}

	/**
	 * Both flags start true; isVisible needs both.
	 */
	private boolean d_visible = true;
	private boolean d_enabled = true;
	private AABox 	d_box;
	private String  d_json;

	/**
	 * The JSON is built at once, so getJson has a value from construction on.
	 */
	public MeasurementRegionObj(AABox bounds, String name) {
		super(name);
		d_box = bounds;

		constructJson();
	}

	private void constructJson() {
		JSONObject jbox = new JSONObject();
		// The corners are written with their toString form, not as numbers.
		jbox.put("min",d_box.getMin().toString());
		jbox.put("max",d_box.getMax().toString());
		jbox.put("name",getName());

		JSONArray jboxList = new JSONArray();
		jboxList.add(jbox);

		JSONObject root = new JSONObject();
		root.put("density-regions", jboxList);

		setJson(root.toJSONString());
	}

	private void setJson(String s) {
		d_json = s;
	}
	public String getJson() {
		return d_json;
	}

	/**
	 * The JSON is rebuilt after super.setName so it carries the new name.
	 */
	@Override
	public void setName(String n) {
		super.setName(n);
		constructJson();
		changedEvt();
	}


	@Override
	public void restoreFrom(Object fromObj) {
		// The cast is unchecked, so another type throws ClassCastException.
		MeasurementRegionObj el = (MeasurementRegionObj) fromObj;
		d_box = el.d_box;
		d_visible = el.d_visible;
		d_enabled = el.d_enabled;
		// super.setName skips this class's override, and setJson copies the saved JSON rather than
		// rebuilding it; one TOPOLOGY event then covers all fields.
		super.setName(el.getName());
		setJson(el.d_json);
		changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public MeasurementRegionObj clone() {
		// Shallow copy shares d_box, but setGeom replaces the box rather than changing it, so a
		// restore copy keeps the old bounds.
		try { return (MeasurementRegionObj) super.clone(); }
		catch (Throwable e) { throw rethrow(e); }
	}

	@Override
	public Set<Object> getPropTypes(int group) {
		return PROP_TYPES;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object key, T val) {
		if (key == NAME) {
			setName((String)val);
		}
		else if (key == MerlinData.VISIBILITY) {
			setVisible((Boolean)val);
		}
		else if (key == MerlinData.ENABLED) {
			setEnabled((Boolean)val);
		}
	}

	@Override
	public Object getProperty(Object key) {
		if (key == NAME) {
			return getName();
		}
		else if (key == MerlinData.VISIBILITY) {
			return isVisible();
		}
		else if (key == MerlinData.ENABLED) {
			return isEnabled();
		}
		else return NOT_SUPPORTED;
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	/**
	 * VISIBILITY fires too, since isVisible depends on d_enabled; nothing fires when the value is
	 * unchanged.
	 */
	public void setEnabled(boolean enable) {
		if (enable != d_enabled) {
			d_enabled = enable;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}

	@Override
	public void setVisible(boolean show) {
		d_visible = show;
		changedEvt(MerlinData.VISIBILITY);
	}

	@Override
	public boolean isVisible() {
		// A disabled region reads as hidden whatever d_visible holds.
		return d_visible && d_enabled;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps incoming) {
		// Props are added in a fixed order: twelve edges, then six faces.
		PropsBuilder builder = new PropsBuilder();

		// First we define the border of each side. 
		for(int i = 0; i < 12; ++i) {
			builder.add(new IPrimProps.Edge(Color.BLACK, 2d, IPrimProps.DEF_STIPPLE, 0));
		}

		// Then we define the side colors.
		Color sideColor = new Color(255, 0, 0, 120);

		// Alpha 120 of 255 makes the faces partly transparent.
		for(int i = 0; i < 6; ++i) {
			builder.add(new IPrimProps.Face(sideColor, null, 0));
		}

		// Get the current geometry.
		AABoxGeom measureArea = getMeasureAreaGeom();

		// Then we get each point of the AABox.
		Point3d minPt = measureArea.min;
		Point3d maxPt = measureArea.max;

		Point3d minMinPt = measureArea.min;
		// Corner names give x then y as min or max; names with Top use maxPt.z, the others
		// minPt.z. For the box (0,0,0)-(1,2,3), maxMinPt is (1,0,0) and minMaxTopPt is (0,2,3).
		Point3d maxMinPt = new Point3d(maxPt.x, minPt.y, minPt.z);
		Point3d maxMaxPt = new Point3d(maxPt.x, maxPt.y, minPt.z);
		Point3d minMaxPt = new Point3d(minPt.x, maxPt.y, minPt.z);

		Point3d minMinTopPt = new Point3d(minPt.x, minPt.y, maxPt.z);
		Point3d maxMinTopPt = new Point3d(maxPt.x, minPt.y, maxPt.z);
		Point3d maxMaxTopPt = measureArea.max;
		Point3d minMaxTopPt = new Point3d(minPt.x, maxPt.y, maxPt.z);

		// Then we form each of the line segments.   
		List<IGeom> lineSegs = new ArrayList<IGeom>();

		// Bottom side of the cube.                         
		lineSegs.add(new LineSeg(minMinPt, maxMinPt));
		lineSegs.add(new LineSeg(maxMinPt, maxMaxPt));
		lineSegs.add(new LineSeg(maxMaxPt, minMaxPt));
		lineSegs.add(new LineSeg(minMaxPt, minMinPt));

		// Lines connecting the top and the bottom.
		lineSegs.add(new LineSeg(minMinPt, minMinTopPt));
		lineSegs.add(new LineSeg(maxMinPt, maxMinTopPt));
		lineSegs.add(new LineSeg(maxMaxPt, maxMaxTopPt));
		lineSegs.add(new LineSeg(minMaxPt, minMaxTopPt));

		// Top side of the cube.
		lineSegs.add(new LineSeg(minMinTopPt, maxMinTopPt));
		lineSegs.add(new LineSeg(maxMinTopPt, maxMaxTopPt));
		lineSegs.add(new LineSeg(maxMaxTopPt, minMaxTopPt));
		lineSegs.add(new LineSeg(minMaxTopPt, minMinTopPt));

		List<IGeom> elems = new ArrayList<IGeom>();
		elems.addAll(lineSegs);
		// The box itself goes last, after the twelve segments.
		elems.add(measureArea);

		// Create the Geometry.
		IGeom gp = GeomUtil.group(elems);

		return new DisplayGeom(GeomNodeUtil.newNode(gp), builder);
	}

	@Override
	public void setGeom(IGeomNode gn) {
		// The node is flattened and only an AABoxGeom is taken; any other shape is ignored with no
		// event.
		IGeom g = gn.flatten().getLocalGeom();

		if (! (g instanceof AABoxGeom)) {
			return;
		}
		// We have been passed the new AABoxGeom
		AABoxGeom geom = (AABoxGeom) g;
		// set the bounds
		Point3d min = (Point3d)geom.min;
		Point3d max = (Point3d)geom.max;
		// A new AABox is made, so clones still sharing the old one keep their bounds.
		d_box = new AABox(min, max);

		constructJson();
		changedEvt();
	}

	@Override
	public IGeomNode getGeom() {
		// Each call builds a fresh node from d_box.
		return GeomNodeUtil.newNode(getMeasureAreaGeom());
	}

	private AABoxGeom getMeasureAreaGeom() {
		return new AABoxGeom(d_box);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
