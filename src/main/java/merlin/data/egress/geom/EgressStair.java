package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

/**
 * A stair between two room edges: a corridor made of steps of a given tread
 * rise and tread run. A corridor that is not a stair is a ramp.
 */
public class EgressStair extends EgressCorridor {
	static final long serialVersionUID = 1L;

	/** Height of one step (UnitDouble). */
	public static final Object RISE = "Stair.RISE";
	/** Depth of one step (UnitDouble). */
	public static final Object RUN = "Stair.RUN";

	public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressCorridor.PROP_TYPES, new Object[] { RISE, RUN });

	/** draw option of {@link IMerlinDispProps#getCorridorDrawOptions()}: show the steps */
	public static final int DRAW_STEPS = 1;

	private UnitDouble d_rise;
	private UnitDouble d_run;

	/**
	 * A stair whose boundary was computed from the attached edges (old files).
	 */
	public EgressStair(String name, IEgressOccupiable r1, IEgressOccupiable r2, LineSeg l1, LineSeg l2,
			double tloc, UnitDouble width, UnitDouble rise, UnitDouble run, Point3d[] boundary) {
		super(name, r1, r2, l1, l2, tloc, width, boundary);
		d_rise = rise;
		d_run = run;
	}

	public EgressStair(String name, IEgressOccupiable r1, IEgressOccupiable r2, CorridorGeom geom,
			UnitDouble rise, UnitDouble run) {
		super(name, r1, r2, geom);
		d_rise = rise;
		d_run = run;
	}

	public UnitDouble getRise() {
		return d_rise;
	}

	public void setRise(UnitDouble rise) {
		if (Objects.equals(rise, d_rise))
			return;
		d_rise = rise;
		changedEvt(RISE);
	}

	public UnitDouble getRun() {
		return d_run;
	}

	public void setRun(UnitDouble run) {
		if (Objects.equals(run, d_run))
			return;
		d_run = run;
		changedEvt(RUN);
	}

	/** @return the number of steps: the height of the stair over the tread rise */
	public int getNumSteps() {
		Point3d[] b = getBoundary();
		if (b == null || b.length < 4)
			return 0;
		double height = Math.abs(Util3D.getMidPoint(b[2], b[3]).z - Util3D.getMidPoint(b[0], b[1]).z);
		double rise = d_rise.getValue(Geometry.LENGTH_UNIT);
		return rise > 0 ? (int) Math.max(1, Math.round(height / rise)) : 0;
	}

	@Override
	public boolean propEquals(Object o) {
		return super.propEquals(o) && o instanceof EgressStair && Objects.equals(d_rise, ((EgressStair) o).d_rise)
				&& Objects.equals(d_run, ((EgressStair) o).d_run);
	}

	@Override
	public void restoreFrom(Object obj) {
		pauseUpdates();
		super.restoreFrom(obj);
		EgressStair other = (EgressStair) obj;
		setRise(other.d_rise);
		setRun(other.d_run);
		resumeUpdates();
	}

	@Override
	public Set<Object> getPropTypes(int i) {
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object propType, T value) {
		if (propType == RISE)
			setRise((UnitDouble) value);
		else if (propType == RUN)
			setRun((UnitDouble) value);
		else
			super.setProperty(propType, value);
	}

	@Override
	public Object getProperty(Object propType) {
		if (propType == RISE)
			return getRise();
		if (propType == RUN)
			return getRun();
		return super.getProperty(propType);
	}

	/**
	 * Adds the edges of the steps to the display when the display options ask
	 * for them.
	 */
	@Override
	protected IGeom appendOnewayGeom(IMerlinDispProps egProps, IGeom onewayGeom, PropsBuilder builder,
			CorridorGeom corrGeom) {
		IGeom geom = super.appendOnewayGeom(egProps, onewayGeom, builder, corrGeom);
		Point3d[] b = corrGeom.getBoundary();
		int nSteps = getNumSteps();
		if ((egProps.getCorridorDrawOptions() & DRAW_STEPS) == 0 || b == null || b.length < 4 || nSteps < 2)
			return geom;

		List<IGeom> steps = new ArrayList<>(nSteps - 1);
		for (int i = 1; i < nSteps; i++) {
			double t = (double) i / nSteps;
			steps.add(new LineSeg(Util3D.linesegPoint(b[0], b[3], t), Util3D.linesegPoint(b[1], b[2], t)));
		}
		GeomGroup stepGeom = new GeomGroup(steps);
		builder.add(egProps.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, getOpacity()),
				stepGeom.getNumPrims(2));
		return GeomUtil.group(geom, stepGeom);
	}
}
