/*
 * Marks an obstruction inside a room by a face group id, plus an optional texture, and derives all
 * of its geometry from the owning room's model. Faces in that group form the blockage's surface,
 * and a filter on their edges picks its outline, which is drawn and handed to the simulator as a
 * boundary. Setting new geometry, visibility and opacity all act on the room, so the blockage has
 * little state of its own. The room reference is transient, so it must be written and read through
 * the topology methods in the same order as the rest of the stream.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

/**
 * An obstruction inside a room: the faces of the room's model that carry the
 * blockage's face group id. Occupants do not walk on it; its outline acts as
 * a wall.
 */
public class EgressBlockage extends NamedMerlinObj implements ICompElement, IMerlinGeomSrc, IRestorable, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** Material drawn on the blockage (Material). */
	public static final Object TEXTURE = "EgressBlockage.TEXTURE";

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, TEXTURE);

	private static final Color BLOCKAGE_COLOR = Color.GRAY;

	private int d_faceId;
	private Material d_texture;
	/** restored through the room's topology */
	private transient EgressRoom d_room;

	public int getFaceId() {
		return d_faceId;
	}

	public void setFaceId(int faceId) {
		// Setting the same id returns early, so no change event fires.
		if (faceId == d_faceId)
			return;
		d_faceId = faceId;
		changedEvt();
	}

	public void setRoom(EgressRoom room) {
		d_room = room;
	}

	public Material getTexture() {
		return d_texture;
	}

	public void setTexture(Material texture) {
		if (texture == d_texture)
			return;
		d_texture = texture;
		changedEvt(TEXTURE);
	}

	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_room);
	}

	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Must match writeTopology's single writeObject call; without it the room stays null after
		// deserialization and the blockage has no geometry.
		d_room = (EgressRoom) ois.readObject();
	}

	/* ---- geometry ---- */

	private Predicate<Face> getFaceFilter() {
		final int id = d_faceId;
		return f -> f.partOfGroup(id);
	}

	/** accepts the edges between the blockage and the rest of the room, and the room boundary edges of the blockage */
	private Predicate<Edge> getOutlineFilter() {
		final int id = d_faceId;
		return e -> {
			int in = 0;
			for (Face f : e.faces) {
				if (f.partOfGroup(id))
					in++;
			}
			// Worked case: an edge shared by one grouped face and one room face gives in=1 < 2, so
			// it is outline. An edge between two grouped faces gives in=2, so it counts only if
			// the edge is in group 1.
			return in > 0 && (in < e.faces.size() || e.partOfGroup(1));
		};
	}

	private EgressModelGeom getModelGeom(int flags) {
		// With no room an empty Model is used, so getGeom still returns a node, just with no
		// faces.
		Model model = d_room != null ? d_room.getModel() : new Model();
		return new EgressModelGeom(model, Filters.rejectAll(Edge.class), getFaceFilter(), getOutlineFilter(), flags);
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getModelGeom(0));
	}

	/** The blockage is a part of its room: new geometry replaces the room's model. */
	@Override
	public void setGeom(IGeomNode geom) {
		IGeom g = geom.flatten().getLocalGeom();
		// Geometry that does not flatten to an EgressModelGeom, or any geometry when there is no
		// room, is ignored without error.
		if (d_room != null && g instanceof EgressModelGeom)
			d_room.setModel(((EgressModelGeom) g).model);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		if (!(props instanceof IMerlinDispProps) || d_room == null)
			return DisplayGeom.EMPTY;
		IMerlinDispProps dprops = (IMerlinDispProps) props;
		EgressModelGeom geom = getModelGeom(EgressModelGeom.OPT_OPTIMIZE_FOR_DISPLAY);
		float opacity = d_room.getOpacity();
		// Faces use the fixed gray with the ROOM style, while edges use the BLOCKAGE style; both
		// take the room's opacity.
		IPrimProps faces = dprops.getFaceProps(d_room, IMerlinDispProps.EgressType.ROOM, BLOCKAGE_COLOR, opacity);
		IPrimProps edges = dprops.getEdgeProps(d_room, IMerlinDispProps.EgressType.BLOCKAGE, opacity);
		PropsBuilder pBuilder = new PropsBuilder();
		// Each props entry is sized by the geometry's primitive count, faces from getNumPrims(1)
		// and edges from getNumPrims(2).
		pBuilder.add(faces, geom.getNumPrims(1));
		pBuilder.add(edges, geom.getNumPrims(2));
		return new DisplayGeom(GeomNodeUtil.newNode(geom), pBuilder);
	}

	@Override
	public boolean isVisible() {
		// Visibility belongs to the room; with no room the blockage reports visible and setVisible
		// does nothing.
		return d_room == null || d_room.isVisible();
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_room != null)
			d_room.setVisible(visible);
	}

	/** Adds the outline of the blockage as a wall. */
	public void getInfernoGeom(List<InfernoGeom> dest) {
		if (d_room == null)
			return;
		EgressModelGeom outline = new EgressModelGeom(d_room.getModel(), Filters.rejectAll(Edge.class),
				Filters.rejectAll(Face.class), getOutlineFilter(), 0);
		// A blockage whose group has no outline edges adds no boundary.
		if (outline.getNumPrims(2) > 0)
			dest.add(new InfernoGeom(this, InfernoType.BOUNDARY, outline));
	}

	/* ---- ICompElement ---- */

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES;
	}

	@Override
	public Object getProperty(Object key) {
		// Keys are compared by identity, so only the TEXTURE constant itself matches, not an equal
		// string.
		return key == TEXTURE ? getTexture() : super.getProperty(key);
	}

	@Override
	public <T> void setProperty(Object key, T value) {
		if (key == TEXTURE)
			setTexture((Material) value);
		else
			super.setProperty(key, value);
	}

	/* ---- IRestorable ---- */

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object restoreObj) {
		EgressBlockage other = (EgressBlockage) restoreObj;
		// Pausing groups the three setters' events; each setter skips unchanged values. The room
		// reference is not restored.
		pauseUpdates();
		setName(other.getName());
		setFaceId(other.d_faceId);
		setTexture(other.d_texture);
		resumeUpdates();
	}
}
