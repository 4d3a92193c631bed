/*
 * Describes a vehicle body, with built-in wheelchair and bed defaults, as a property set holding
 * an outline polygon, attached-agent positions, a pivot, a height and display settings. The
 * geometry methods copy the stored points and rotate them about the local origin. They can then
 * shift them to a world position, or hand body and attachment points to VehicleBody to get an
 * outer outline. Writes through setProperty fire a change event.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;
import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class VehicleShape extends AMerlinObj implements Serializable, ICompElement, IRestorable{

	private static final long serialVersionUID = -425533861258326633L;
	public static enum AnimType {NORMAL, WHEELCHAIR, BED};
	public static enum ShapeType {POLYGON, CYLINDER};
	
	/**
	 * The static block below fills these and must stay above the Prop declarations that use them
	 * as defaults, because static initializers run in source order.
	 */
	private static Point3d[] pointsWheelchair;
	private static IPolygon polygonWheelchair;
	private static Point3d[] attachedAgentsPositionsWheelchair;
	
	private static Point3d[] pointsBed;
	private static IPolygon polygonBed;
	private static Point3d[] attachedAgentsPositionsBed;

	static {
		double width, length;
		width = 0.76;
		length = 1.32;
		// The wheelchair outline is a 1.32 by 0.76 rectangle centered on the origin, with corners
		// at (±0.66, ±0.38).
		pointsWheelchair = generateRectangle(length, width);
		polygonWheelchair = new NGon(pointsWheelchair);
		
		double length2 =1.72;
		// One attachment on the negative x side, at -(1.72/2 - 0.15) = -0.71.
		Point3d point1 = new Point3d(-(length2/2-0.15), 0, 0);
		attachedAgentsPositionsWheelchair = new Point3d[]{ point1 };
		
		width = 1.0;
		length = 2.15;
		double length3 = length+0.6;
		// The bed outline is a 2.15 by 1.0 rectangle with corners at (±1.075, ±0.5).
		pointsBed = generateRectangle(length, width);
		polygonBed = new NGon(pointsBed);
		
		// Two attachments at ±(2.75/2 - 0.15) = ±1.225 on the x axis, one beyond each end of the
		// bed's 1.075 half-length.
		Point3d point2 = new Point3d(-(length3/2-0.15), 0, 0);
		Point3d point3 = new Point3d(length3/2-0.15, 0, 0);
		attachedAgentsPositionsBed = new Point3d[]{ point2, point3 };
		
	}

	public static final VehicleShape NONE = null;
	
	/** Name String property key. */
	public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<String>("VehicleShape.NAME", "");
	
	public static final IPropertySet.Prop<String> PROP_DESC =  new IPropertySet.Prop<String>("VehicleShape.DESC", "");
	
	public static final IPropertySet.Prop<UnitDouble> PROP_HEIGHT = new IPropertySet.Prop<UnitDouble>("VehicleShape.HEIGHT", new UnitDouble(1.0, SI.METER));
	
	public static final IPropertySet.Prop<AnimType> PROP_ANIM_TYPE = new IPropertySet.Prop<AnimType>("VehicleShape.ANIM_TYPE", AnimType.NORMAL);
	
	public static final IPropertySet.Prop<UnitPoint3D> PROP_OCCAVATAR_OFFSET = new IPropertySet.Prop<UnitPoint3D>("VehicleShape.OCCAVATAR_OFFSET", 
			new UnitPoint3D(0.0, 0.0, 0.0, SI.METER));
	
	public static final IPropertySet.Prop<IAvatar> PROP_MODEL = new IPropertySet.Prop<IAvatar>("VehicleShape.MODEL", null);
	
	/**
	 * These Props carry the built-in wheelchair and bed geometry as their default values and are
	 * not listed in PROP_TYPES.
	 */
	public static IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<IPolygon>(
			"VehicleShape.POINTS_DEFAULT_WHEELCHAIR", polygonWheelchair);
	
	public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<Point3d[]>(
			"VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR", attachedAgentsPositionsWheelchair);
	
	public static IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<IPolygon>(
			"VehicleShape.POINTS_DEFAULT_BED_TWO_NURSES", polygonBed);
	
	public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<Point3d[]>(
			"VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR", attachedAgentsPositionsBed);
			
	
	/**
	 * The default values of the active outline and attachment Props are the wheelchair geometry.
	 */
	public static IPropertySet.Prop<IPolygon> PROP_POINTS = new IPropertySet.Prop<IPolygon>(
			"VehicleShape.POINTS", polygonWheelchair);
	
	public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = new IPropertySet.Prop<Point3d[]>(
			"VehicleShape.ATTACHED_AGENTS_POSITIONS", attachedAgentsPositionsWheelchair);
	
	public static IPropertySet.Prop<Point3d> PROP_PIVOT = new IPropertySet.Prop<Point3d>(
			"VehicleShape.PIVOT", new Point3d(0, 0 ,0));
	
	private PropertySet d_props = new PropertySet();

	/** The {@link IPropertySet.Prop Props} exposed by this class. */
	public static final Set<Object> PROP_TYPES = new LinkedHashSet<>();

	static {
		PROP_TYPES.add(PROP_NAME);
		PROP_TYPES.add(PROP_HEIGHT);
		PROP_TYPES.add(PROP_POINTS);
		PROP_TYPES.add(PROP_ATTACHED_AGENTS_POSITIONS);
		PROP_TYPES.add(PROP_PIVOT);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		ois.defaultReadObject();
	}
	
	@Override
	public String getName(){
		return this.getProperty(PROP_NAME);
	}
	
	@Override
	public void setName(String s){
		this.setProperty(PROP_NAME, s);
	}
	
	@Override
	public Set<Object> getPropTypes(int arg0) {
		return PROP_TYPES;
	}

	@Override
	public <T extends Object> void setProperty(Object propType, T value) {
		if (propType instanceof IPropertySet.Prop<?>){
			this.setProperty((IPropertySet.Prop<T>)propType, value);
		}
	}
	
	/**
	 * Stores the value first and then fires changedEvt for that Prop, so listeners read the new
	 * value.
	 */
	public <T extends Object> void setProperty(IPropertySet.Prop<T> propType, T value) {
		d_props.set(propType, value);
		changedEvt(propType);
	}

	@Override
	public Object getProperty(Object propType) {
		if (propType instanceof IPropertySet.Prop<?>){
			return this.getProperty((IPropertySet.Prop<?>)propType);
		}else{
			return NOT_SUPPORTED;
		}
	}
	
	public <T extends Object> T getProperty(IPropertySet.Prop<T> propType){
		return (T) (d_props.get(propType));
	}
	
	@Override
	@SneakyThrows
	public VehicleShape clone(){
		VehicleShape shape = (VehicleShape) super.clone();
		shape.d_props = d_props.clone();
		return shape;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (obj instanceof VehicleShape){
			// Adopts the other shape's PropertySet object itself, then fires a change event that
			// names no specific property.
			d_props = ((VehicleShape)obj).d_props;
			changedEvt();
		}
	}

	@Override
	public Object getRestoreObj() {
		return this.clone();
	}
	
	/**
	 * The world outline is loop 0 of the PROP_POINTS polygon, rotated about the local origin and
	 * then shifted to position.
	 */
	public Point3d[] getBodyPoints(Point3d position, double angle){
		return getPoints(position, angle, PolyUtil.getLoop(this.getProperty(PROP_POINTS),0, false));
	}
	
	public Point3d[] getBodyPoints(double angle){
		return getPoints(angle, this.getBodyPoints());
	}
	
	public Point3d[] getBodyPoints(){
		return PolyUtil.getLoop(this.getProperty(PROP_POINTS),0, false);
	}
	
	public Point3d[] getAttachedPositions(Point3d position, double angle){
		return getPoints(position, angle, this.getProperty(PROP_ATTACHED_AGENTS_POSITIONS));
	}
	
	public Point3d[] getAttachedPositions(double angle){
		return getPoints(angle, this.getProperty(PROP_ATTACHED_AGENTS_POSITIONS));
	}
	
	/**
	 * Rotation comes first, about the origin, and position is added afterwards. Adding in place is
	 * fine because getPoints(angle, points) returns new objects.
	 */
	private static Point3d[] getPoints(Point3d position, double angle, Point3d[] points){
		Point3d[] resultPoints = getPoints(angle, points);
		for (int i=0; i<resultPoints.length; i++){
			resultPoints[i].add(position);
		}
		
		return resultPoints;				
	}
	
	private static Point3d[] getPoints(double angle, Point3d[] points){
		// Each point is copied before it is rotated, so the stored Prop arrays and the shared
		// static defaults are left unchanged here.
		Point3d axisPoint = new Point3d(0, 0 ,0);
		Point3d[] result = new Point3d[points.length];
		for (int i=0; i<points.length; i++){
			result[i] = new Point3d(points[i]);
			Inter.rotateTuple2D(result[i], angle, axisPoint);
		}
		return result;
	}
	
	/**
	 * Passes the world-placed body outline and the attachment positions together to
	 * VehicleBody.calcOuterPoints.
	 */
	public Point3d[] getOuterPoints(Point3d position, double angle){
		return VehicleBody.calcOuterPoints(this.getBodyPoints(position, angle), Arrays.asList(this.getAttachedPositions(position, angle)));
	}
	
	/** 
	 * Returns the given <code>points</code> followed by copies of them raised by <code>maxZ</code>.*/
	public static Point3d[] get3dPoints(Point3d[] points, double maxZ){
		// For example, 4 points with maxZ 2 give 8 entries: indexes 0–3 are the original objects,
		// not copies, and indexes 4–7 are new points 2 higher.
		Point3d[] result3d = new Point3d[points.length*2];
		for (int i=0; i<points.length; i++){
			result3d[i] = points[i];
			result3d[i+points.length] = new Point3d(points[i].x, points[i].y, points[i].z+maxZ);
		}
		return result3d;
	}
	
	private static Point3d[] translatePoints(Point3d[] points, Point3d translate){
		Point3d[] newPoints = new Point3d[points.length];
		for (int i=0; i<points.length; i++){
			Point3d point = new Point3d(points[i]);
			point.sub(translate);
			newPoints[i] = point;
		}
		return newPoints;
	}
	
	private static Point3d[] generateRectangle(double length, double width){
		int i = 0;
		Point3d[] points = new Point3d[4];
		// Corners run counterclockwise from (-length/2, -width/2), giving a rectangle centered on
		// the origin.
		points[i++] = new Point3d(-length/2, -width/2, 0);
		points[i++] = new Point3d(length/2, -width/2, 0);
		points[i++] = new Point3d(length/2, width/2, 0);
		points[i++] = new Point3d(-length/2, width/2, 0);
		return points;
	}
}
