/*
 * Collects points, widths and termination criteria for a corridor between two occupiable spaces
 * and turns them into an EgressCorridor on demand. build searches through CorridorUtil under the
 * data's read lock and caches the result in d_corr. Width, point, door and criteria setters call
 * markDirty before firing their change key. finish adds the built corridor inside an undoable
 * write, then clears points and width negation and fires COMPLETED. Subclasses supply the undo
 * name and corridor names, and may override the boundary generator and corridor factory.
 */
package merlin.builders;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

abstract public class CorridorBuilder extends MerlinProps {
	public static final Object			NAME_CHANGED = "CorrBuilder.NAME_CHANGED";
	public static final Object			COMPLETED = "CorrBuilder.COMPLETED";
	public static final Object			CANCELLED = "CorrBuilder.CANCELLED";
	public static final Object			WIDTH_CHANGED = "CorrBuilder.WIDTH_CHANGED";
	public static final Object			DOOR1_WIDTH_CHANGED = "CorrBuilder.DOOR1_WIDTH_CHANGED";
	public static final Object			DOOR2_WIDTH_CHANGED = "CorrBuilder.DOOR2_WIDTH_CHANGED";
	public static final Object			POINT_SET = "CorrBuilder.POINT_SET";
	public static final Object			TERM_CRITERIA_CHANGED = "CorrBuilder.TERM_CRITERIA_CHANGED";

	/**
	 * Width, point and termination-criteria changes, each of which clears the cached corridor
	 * before firing.
	 */
	public static final Object[]		VALIDITY_CHANGES = { WIDTH_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED };

	public enum Mode { ONE_POINT, TWO_POINT }
	
	protected final MerlinData d_data;
	public final Mode d_mode;
	
	private UnitDouble d_width;
	private UnitDouble d_door1Width, d_door2Width;
	private UnitDouble d_maxEdgeAngle;
	/**
	 * Index of the point being placed; commitLastPoint cycles it 0, 1, 2, 0 over the three slots,
	 * and reset returns it to 0 only in TWO_POINT mode.
	 */
	private int d_pointIx;
	private Point3d[]	d_points;
	private CorridorUtil.ITermCriteria d_termCriteria;
	
	/**
	 * Cached build result; null means not yet built, dirty, or the last search failed.
	 */
	protected EgressCorridor d_corr = null;

	public CorridorBuilder(MerlinData data, Mode mode, CorridorUtil.ITermCriteria criteria) {
		d_data = data;
		d_mode = mode;
		
		d_width = new UnitDouble(48.0, NonSI.INCH);
		d_maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE;
		d_door1Width = d_door2Width = EgressCorridor.DOOR_STAIR_WIDTH;
		
		d_pointIx = 0;
		d_points = new Point3d[3];

		d_termCriteria = criteria;
	}
	
	protected CorridorUtil.IBoundaryGen getBoundaryGen() {
		return new CorridorUtil.SlopedBoundaryGen(0);
	}
	
	protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
		// Default name; finish replaces it with generateNextName before the corridor is added.
		return new EgressCorridor(Intl.intl("Corridor"), room1, room2, geom);
	}
	
	protected abstract String getActionName();
	protected abstract String generateNextName(MerlinData data);
	
	public Mode getMode() { return d_mode; }
	
	public EgressCorridor build() {
		// Only a non-null corridor is cached, so a failed search is redone on every call,
		// including calls made through isValid.
		if (d_corr != null) return d_corr;

		d_data.beginRead();
		
		CorridorUtil.SearchResult result;
		if (d_mode == Mode.ONE_POINT)
			result = findOnePoint();
		else
			result = findTwoPoint();
		
		d_data.endRead();
		
		if (result == null) d_corr = null;
		else {
			d_corr = build(result.geom, result.room1, result.room2);
			// Door widths are applied after the search, so they do not affect which corridor is
			// found.
			d_corr.getDoor1().setWidth(d_door1Width);
			d_corr.getDoor2().setWidth(d_door2Width);
		}
		
		return d_corr;
	}
	
	private CorridorUtil.SearchResult findOnePoint() {
		// ONE_POINT: point 0 alone searches by width; once point 1 is also set, the two points
		// drive the search instead.
		if (d_points[0] == null) return null;
		if (d_points[1] == null)
			return CorridorUtil.findCorr(d_data, d_points[0], d_width, 1e-6, d_termCriteria, getBoundaryGen(), 0);
		else
			return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], 1e-6, d_termCriteria, getBoundaryGen(), 0);
	}
	
	private CorridorUtil.SearchResult findTwoPoint() {
		// TWO_POINT needs end points 0 and 2; point 1 is optional and, when present, takes the
		// place of the width in the search.
		if (d_points[0] == null || d_points[2] == null)
			return null;
		
		// Only results whose boundary has exactly four points are accepted.
		Predicate<CorridorUtil.SearchResult> pred = r -> r.geom.boundary.length == 4;
		
		if (d_points[1] == null)
			return CorridorUtil.findCorr(d_data, d_points[0], d_points[2], d_width, d_maxEdgeAngle.getValue(SI.RADIAN),
					1e-6, true, 0, pred);
		else return CorridorUtil.findCorr(d_data, d_points[0], d_points[1], d_points[2], d_maxEdgeAngle.getValue(SI.RADIAN),
				1e-6, true, 0, pred);
	}
	
	private void reset() {
		// Points are cleared only in TWO_POINT mode; ONE_POINT keeps its points but still drops
		// the cached corridor.
		if (d_mode == Mode.TWO_POINT) {
			d_pointIx = 0;
			Arrays.fill(d_points, null);
		}
		markDirty();
	}
	
	public int getCurrentStep() { return d_pointIx; }
	public void cancel() {
		reset();
		firePropChanged(CANCELLED);
	}
	
	private boolean isValidIndex(int ix) {
		// ONE_POINT allows index 0 or 1 and TWO_POINT indices up to 2; callers check this only by
		// assert.
		return (ix >= 0 && d_mode == Mode.ONE_POINT && ix <= 1)
				|| (d_mode == Mode.TWO_POINT && ix <= 2);
	}
	
	public Point3d getPoint(int ix) {
		assert isValidIndex(ix);
		return d_points[ix];
	}
	public void setPoint(int ix, Point3d val, boolean doCommit) {
		if (!lock()) return;
		assert isValidIndex(ix);
		// Stored as a copy, so later changes to the caller's point do not move it.
		d_points[ix] = val == null ? null : new Point3d(val);
		if (doCommit) commitLastPoint();
		markDirty();
		firePropChanged(POINT_SET);
		release();
	}
	
	public void commitLastPoint() {
		// Wraps over the three slots: from 2 it returns to 0.
		d_pointIx = (d_pointIx + 1) % d_points.length;
	}
	
	protected void markDirty() {
		d_corr = null;
	}
	
	public boolean isValid() { return build() != null; }

	
	public UnitDouble getWidth() {
		return d_width;
	}
	public void setWidth(UnitDouble val) {
		if (!lock()) return;
		pause();
		d_width = val;
		markDirty();
		firePropChanged(WIDTH_CHANGED);
		// The door clamps run after release because setDoor1Width and setDoor2Width lock for
		// themselves; pause and resume bracket both parts.
		release();
		// keep door widths valid
		if ((d_door1Width   != EgressCorridor.DOOR_STAIR_WIDTH)
		&&   d_door1Width.compareTo(d_width.abs())>0)
			setDoor1Width(d_width.abs());
		if ((d_door2Width   != EgressCorridor.DOOR_STAIR_WIDTH)
		&&   d_door2Width.compareTo(d_width.abs())>0)
			setDoor2Width(d_width.abs());
		resume();
	}
	
	public UnitDouble getDoor1Width  () { return d_door1Width ; }
	public void       setDoor1Width  (UnitDouble val) { 
		// keep door widths valid
		if ((val            != EgressCorridor.DOOR_STAIR_WIDTH)
		&&   val.compareTo(d_width.abs())>0)
			val = d_width.abs();
		setProperty(CorridorBuilder.class, "d_door1Width", val, true, DOOR1_WIDTH_CHANGED);
	}
	
	public UnitDouble getDoor2Width  () { return d_door2Width ; }
	public void       setDoor2Width  (UnitDouble val) { 
		// keep door widths valid
		if ((val            != EgressCorridor.DOOR_STAIR_WIDTH)
		&&   val.compareTo(d_width.abs())>0)
			val = d_width.abs();
		setProperty(CorridorBuilder.class, "d_door2Width", val, true, DOOR2_WIDTH_CHANGED);
	}

	protected void setProperty(Class<? extends CorridorBuilder> clazz, String name, Object val, boolean tryResets, Object prop) {
		if (!lock()) return;
		// set the named field reflectively
		try {
			// Looks the field up on clazz, so a subclass can pass its own class to set its own
			// fields; failures are only printed, and markDirty and the event still run.
			Field f = clazz.getDeclaredField(name);
			boolean priv = f.isAccessible();
			f.setAccessible(true);
			f.set(this, val);
			// Restores the field's earlier accessibility flag.
			f.setAccessible(priv);
		} catch (Exception e) { e.printStackTrace(); }
		
		if (tryResets) markDirty();
		firePropChanged(prop);
		release();
	}

	public void finish(Component comp) {
		EgressCorridor corr = build();
		if (corr == null) return;
		// The name is set on the cached corridor, which is the same object handed to the
		// operation.
		corr.setName(generateNextName(d_data));
		UIHook.run(comp, "CorridorBuilder.finish", new AMerlinOp() {
			@Override public void run(MerlinApp app, MerlinData data) {
				data.beginWrite();
				try {
					// Undo.begin and Undo.end wrap the add so it forms one undoable step named by
					// the subclass.
					Undo.begin(getActionName());
					NewCompUtil.addEgressComp(data, new IEgressComp[] {corr});
					Undo.end(data);
				} finally {
					data.endWrite();
				}
			}
		}, UIHook.RESTORE_FOCUS);
		// Runs after UIHook.run returns, clearing the cached corridor and, in TWO_POINT mode, the
		// points.
		reset();
		resetShifts();
		firePropChanged(COMPLETED);
	}
	
	/**
	 * Called by finish; taking the absolute width clears a negation and, through setWidth,
	 * re-clamps the door widths.
	 */
	protected void resetShifts() {
		// use abs of width to clear any negation of the width
		setWidth(getWidth().abs());
	}

	
	public CorridorUtil.ITermCriteria getTermCriteria() {
		return d_termCriteria;
	}
	
	public void setTermCriteria(CorridorUtil.ITermCriteria val) {
		setProperty(CorridorBuilder.class, "d_termCriteria", val, true, TERM_CRITERIA_CHANGED);
	}
	
	public boolean areStartPointsValid3() {
		if (d_points[0]==null || d_points[1]==null) return false;
		d_data.beginRead();
		// Valid when at least one starting segment exists between points 0 and 1.
		try {             return !CorridorUtil.getValidStartingSegs    (d_data, d_points[0], d_points[1], 1e-6, 0).isEmpty(); }
		finally { d_data.endRead(); }
	}
	
	// just get the actual input points
	public Point3d[] getStartPoints3() {
		if (d_points[0]==null || d_points[1]==null) return null;
		// Returns the stored Point3d objects themselves, not copies.
		return new Point3d[] { d_points[0], d_points[1]};
	}
	
	// get the beginning points from the side of the first input point
	public Point3d[] getStartPoints2() {
		if (d_points[0]==null) return null;
		d_data.beginRead();
		try {
			// The width is converted to Geometry.LENGTH_UNIT before the lookup from point 0's
			// side.
			return CorridorUtil.getBeginningPointsFromSide(d_data, d_points[0], getWidth().getValue(Geometry.LENGTH_UNIT), true, 0);
		}
		finally { d_data.endRead(); }
	}
}
