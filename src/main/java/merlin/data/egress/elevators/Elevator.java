package merlin.data.egress.elevators;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/**
 * An elevator: a car that serves a set of levels (its {@link ElevatorRoom}s,
 * one on each floor), with the timing of each level, the level occupants are
 * brought to (the discharge level) and the level the car starts at.
 */
public class Elevator extends GeomComposite<ElevatorRoom> implements IMerlinGeomSrc {
	static final long serialVersionUID = 1L;

	/** distance from the elevator within which occupants call it */
	public static final UnitDouble DEFAULT_ELEVATOR_CALL_DIST = new UnitDouble(2.0, SI.METER);

	/** level data of all levels (Map&lt;ElevatorRoom, LevelData&gt;) */
	public static final Object PROP_LEVEL_DATA = "Elevator.LEVEL_DATA";
	/** nominal load (UnitDouble, mass) */
	public static final Object PROP_NOMINAL_LOAD = "Elevator.NOMINAL_LOAD";
	/** call distance (UnitDouble) */
	public static final Object PROP_CALL_DISTANCE = "Elevator.CALL_DISTANCE";
	/** whether the car has two decks (Boolean) */
	public static final Object PROP_DOUBLE_DECK = "Elevator.DOUBLE_DECK";

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, MerlinData.VISIBILITY, MerlinData.ENABLED,
			PROP_NOMINAL_LOAD, PROP_CALL_DISTANCE, PROP_DOUBLE_DECK, PROP_LEVEL_DATA);

	private static final Color SHAFT_COLOR = Color.GRAY;

	/** The timing of one level. */
	public static class LevelData implements Serializable {
		static final long serialVersionUID = 1L;

		public final UnitDouble openTime;
		public final UnitDouble closeTime;
		/** travel time from the discharge level to this level */
		public final UnitDouble fromDischargeTime;
		/** travel time from this level to the discharge level */
		public final UnitDouble toDischargeTime;
		/** time before the car first serves this level */
		public final UnitDouble delay;

		public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble fromDischargeTime,
				UnitDouble toDischargeTime, UnitDouble delay) {
			this.openTime = openTime;
			this.closeTime = closeTime;
			this.fromDischargeTime = fromDischargeTime;
			this.toDischargeTime = toDischargeTime;
			this.delay = delay;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof LevelData))
				return false;
			LevelData l = (LevelData) o;
			return openTime.equals(l.openTime) && closeTime.equals(l.closeTime)
					&& fromDischargeTime.equals(l.fromDischargeTime) && toDischargeTime.equals(l.toDischargeTime)
					&& delay.equals(l.delay);
		}

		@Override
		public int hashCode() {
			return Objects.hash(openTime, closeTime, fromDischargeTime, toDischargeTime, delay);
		}
	}

	private Map<ElevatorRoom, LevelData> d_levelData = new LinkedHashMap<>();
	/** the levels the car serves first, in order; empty for no priority */
	private List<ElevatorRoom> d_levelPriority = new ArrayList<>();
	private ElevatorRoom d_dischargeRoom;
	private ElevatorRoom d_initRoom;
	private UnitDouble d_nominalLoad = getNominalLoadUD(new UnitDouble(4.0, SI.METER.pow(2)));
	private UnitDouble d_callDistance = DEFAULT_ELEVATOR_CALL_DIST;
	private boolean d_doubleDeck = false;
	private boolean d_enabled = true;

	public Elevator(String name) {
		super(name);
	}

	/**
	 * The rated load of a passenger car with the given floor area, after the
	 * ASME A17.1 minimum rated loads.
	 *
	 * @param area inside floor area of the car
	 * @param factor factor applied to the load
	 * @return the load in kilograms
	 */
	public static double getNominalLoad(UnitDouble area, double factor) {
		double a = area.getValue(SI.METER.pow(2));
		double load;
		if (a <= 4.65)
			load = 35.0 * a * a + 325.4 * a;
		else if (a <= 18.58)
			load = 2.45 * a * a + 469.6 * a;
		else
			load = 0.7 * a * a + 542.0 * a;
		return load * factor;
	}

	private static UnitDouble getNominalLoadUD(UnitDouble area) {
		return new UnitDouble(getNominalLoad(area, 1.0), SI.KILOGRAM);
	}

	/* ---- levels ---- */

	public LevelData getLevelData(ElevatorRoom room) {
		return d_levelData.get(room);
	}

	public void setLevelData(ElevatorRoom room, LevelData data) {
		if (Objects.equals(data, d_levelData.get(room)))
			return;
		d_levelData.put(room, data);
		changedEvt(PROP_LEVEL_DATA);
	}

	/** @return the levels the car serves first, in order (empty for no priority) */
	public List<ElevatorRoom> getLevelPriority() {
		return Collections.unmodifiableList(d_levelPriority);
	}

	public void setLevelPriority(List<ElevatorRoom> levels) {
		if (levels.equals(d_levelPriority))
			return;
		d_levelPriority = new ArrayList<>(levels);
		changedEvt();
	}

	public ElevatorRoom getDischargeRoom() {
		return d_dischargeRoom;
	}

	public void setDischargeRoom(ElevatorRoom room) {
		if (room == d_dischargeRoom)
			return;
		d_dischargeRoom = room;
		changedEvt();
	}

	public void setInitRoom(ElevatorRoom room) {
		if (room == d_initRoom)
			return;
		d_initRoom = room;
		changedEvt();
	}

	public UnitDouble getNominalLoad() {
		return d_nominalLoad;
	}

	public void setNominalLoad(UnitDouble load) {
		if (Objects.equals(load, d_nominalLoad))
			return;
		d_nominalLoad = load;
		changedEvt(PROP_NOMINAL_LOAD);
	}

	public UnitDouble getCallDistance() {
		return d_callDistance;
	}

	public void setCallDistance(UnitDouble dist) {
		if (Objects.equals(dist, d_callDistance))
			return;
		d_callDistance = dist;
		changedEvt(PROP_CALL_DISTANCE);
	}

	public boolean isDoubleDeck() {
		return d_doubleDeck;
	}

	public void setDoubleDeck(boolean doubleDeck) {
		if (doubleDeck == d_doubleDeck)
			return;
		d_doubleDeck = doubleDeck;
		changedEvt(PROP_DOUBLE_DECK);
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	/** Enables or disables the elevator with its levels and doors. */
	public void setEnabled(boolean enabled) {
		if (enabled == d_enabled)
			return;
		pauseUpdates();
		d_enabled = enabled;
		for (ElevatorRoom room : getMembers(ElevatorRoom.class)) {
			room.setEnabled(enabled);
			for (ElevatorDoor door : room.getElevatorDoors())
				door.setEnabled(enabled);
		}
		changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, MerlinData.TOPOLOGY);
		resumeUpdates();
	}

	@Override
	public boolean remove(ICompElement elem) {
		boolean removed = super.remove(elem);
		if (removed) {
			d_levelData.remove(elem);
			d_levelPriority.remove(elem);
			if (elem == d_dischargeRoom)
				d_dischargeRoom = null;
			if (elem == d_initRoom)
				d_initRoom = null;
		}
		return removed;
	}

	/* ---- properties ---- */

	@Override
	public Set<Object> getPropTypes(int type) {
		return MerlinUtil.test(type, 1) ? PROP_TYPES : super.getPropTypes(type);
	}

	@Override
	public Object getProperty(Object type) {
		if (type == MerlinData.ENABLED)
			return isEnabled();
		if (type == PROP_LEVEL_DATA)
			return new LinkedHashMap<>(d_levelData);
		if (type == PROP_NOMINAL_LOAD)
			return getNominalLoad();
		if (type == PROP_CALL_DISTANCE)
			return getCallDistance();
		if (type == PROP_DOUBLE_DECK)
			return isDoubleDeck();
		return super.getProperty(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object type, T value) {
		if (type == MerlinData.ENABLED)
			setEnabled((Boolean) value);
		else if (type == PROP_LEVEL_DATA) {
			d_levelData = new LinkedHashMap<>((Map<ElevatorRoom, LevelData>) value);
			changedEvt(PROP_LEVEL_DATA);
		} else if (type == PROP_NOMINAL_LOAD)
			setNominalLoad((UnitDouble) value);
		else if (type == PROP_CALL_DISTANCE)
			setCallDistance((UnitDouble) value);
		else if (type == PROP_DOUBLE_DECK)
			setDoubleDeck((Boolean) value);
		else
			super.setProperty(type, value);
	}

	@Override
	public Object clone() {
		Elevator clone = (Elevator) super.clone();
		clone.d_levelData = new LinkedHashMap<>();
		clone.d_levelPriority = new ArrayList<>();
		return clone;
	}

	@Override
	public Object getRestoreObj() {
		Elevator ret = (Elevator) super.getRestoreObj();
		ret.d_levelData = new LinkedHashMap<>(d_levelData);
		ret.d_levelPriority = new ArrayList<>(d_levelPriority);
		return ret;
	}

	@Override
	public void restoreFrom(Object from) {
		Elevator other = (Elevator) from;
		pauseUpdates();
		super.restoreFrom(from);
		d_levelData = new LinkedHashMap<>(other.d_levelData);
		d_levelPriority = new ArrayList<>(other.d_levelPriority);
		d_dischargeRoom = other.d_dischargeRoom;
		d_initRoom = other.d_initRoom;
		d_nominalLoad = other.d_nominalLoad;
		d_callDistance = other.d_callDistance;
		d_doubleDeck = other.d_doubleDeck;
		setEnabled(other.d_enabled);
		changedEvt();
		resumeUpdates();
	}

	/* ---- geometry: the shaft ---- */

	/**
	 * @return the shaft: vertical lines through the boundary corners of the
	 *         lowest level, from the lowest to the highest level
	 */
	private IGeom getShaftGeom() {
		ElevatorRoom lowest = null;
		double zMin = Double.POSITIVE_INFINITY, zMax = Double.NEGATIVE_INFINITY;
		for (ElevatorRoom room : getMembers(ElevatorRoom.class)) {
			AABox box = room.getBounds();
			if (box == null || !box.isValid())
				continue;
			if (box.getMinZ() < zMin) {
				zMin = box.getMinZ();
				lowest = room;
			}
			zMax = Math.max(zMax, box.getMaxZ());
		}
		if (lowest == null || zMax - zMin <= 0)
			return EmptyGeom.INSTANCE;

		Set<Point3d> corners = new LinkedHashSet<>();
		for (Edge e : lowest.getModel().getEdges()) {
			if (e.partOfGroup(1)) {
				corners.add(new Point3d(e.v1.loc.x, e.v1.loc.y, 0));
				corners.add(new Point3d(e.v2.loc.x, e.v2.loc.y, 0));
			}
		}
		List<IGeom> lines = new ArrayList<>(corners.size());
		for (Point3d c : corners)
			lines.add(new LineSeg(new Point3d(c.x, c.y, zMin), new Point3d(c.x, c.y, zMax)));
		return new GeomGroup(lines);
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getShaftGeom());
	}

	/** Moves the elevator so that its shaft takes the place of the given geometry. */
	@Override
	public void setGeom(IGeomNode geom) {
		AABox from = getBounds();
		AABox to = geom.getLocalGeom().getBoundingBox(new AABox());
		if (from == null || !from.isValid() || !to.isValid())
			return;
		Point3d c1 = from.getCenter(), c2 = to.getCenter();
		transform(TransformUtil.translate(c2.x - c1.x, c2.y - c1.y, c2.z - c1.z).getInfo());
	}

	/** Transforms the levels and their doors. */
	@Override
	public void transform(TransformInfo t) {
		if (t.isIdentity())
			return;
		pauseUpdates();
		for (ElevatorRoom room : getMembers(ElevatorRoom.class)) {
			room.transform(t);
			for (ElevatorDoor door : room.getElevatorDoors())
				door.transform(t);
		}
		changedEvt();
		resumeUpdates();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeom shaft = getShaftGeom();
		PropsBuilder builder = new PropsBuilder();
		builder.add(new IPrimProps.Edge(SHAFT_COLOR, 1.0, IPrimProps.DEF_STIPPLE, 0), shaft.getNumPrims(2));
		return new DisplayGeom(GeomNodeUtil.newNode(shaft), builder);
	}
}
