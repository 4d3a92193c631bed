// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): an object drawn from lines and points given one by one.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/** Lines and points are collected between {@link #resetData()} and {@link #finalizeData()}, then shown. */
public class GenericActor extends Object3D
{
	private Color d_faceColor = Color.WHITE;
	private Color d_edgeColor = Color.BLACK;
	private Color d_vertexColor = Color.BLACK;
	private double d_pointSize = 1.0;

	private List<Object[]> d_building = new ArrayList<>();
	private volatile List<Object[]> d_shown = new ArrayList<>();

	public GenericActor()
	{
		nativeConstructed(GenericActor.class);
	}

	public void setFaceColor(Color c)
	{
		d_faceColor = c;
		changed();
	}

	public void setEdgeColor(Color c)
	{
		d_edgeColor = c;
		changed();
	}

	public void setVertexColor(Color c)
	{
		d_vertexColor = c;
		changed();
	}

	/** Size of points, in pixels. */
	public void setPointSize(double size)
	{
		d_pointSize = size;
		changed();
	}

	/** Starts collecting new data. */
	public void resetData()
	{
		d_building = new ArrayList<>();
	}

	/** A line in the edge colour. */
	public void addLine(Point3d a, Point3d b)
	{
		addLine(a, b, null);
	}

	public void addLine(Point3d a, Point3d b, Color c)
	{
		d_building.add(new Object[] {new Point3d(a), new Point3d(b), c});
	}

	public void addPoint(Point3d p)
	{
		d_building.add(new Object[] {new Point3d(p)});
	}

	/** Shows the data collected since {@link #resetData()}. */
	public void finalizeData()
	{
		d_shown = d_building;
		d_building = new ArrayList<>();
		changed();
	}

	@Override
	public AABox getBounds()
	{
		AABox box = new AABox();
		for (Object[] prim : d_shown) {
			box.add((Point3d) prim[0]);
			if (prim.length > 1)
				box.add((Point3d) prim[1]);
		}
		return box;
	}

	@Override
	protected void paintPlan(Graphics2D g, SceneView view)
	{
		g.setStroke(new BasicStroke(1f));
		double half = d_pointSize / 2;
		for (Object[] prim : d_shown) {
			Point2D a = view.project(((Point3d) prim[0]).x, ((Point3d) prim[0]).y, ((Point3d) prim[0]).z);
			if (prim.length > 1) {
				Point2D b = view.project(((Point3d) prim[1]).x, ((Point3d) prim[1]).y, ((Point3d) prim[1]).z);
				g.setColor(prim[2] != null ? (Color) prim[2] : d_edgeColor);
				g.draw(new Line2D.Double(a, b));
			}
			else {
				g.setColor(d_vertexColor);
				g.fill(new Rectangle2D.Double(a.getX() - half, a.getY() - half, d_pointSize, d_pointSize));
			}
		}
	}
}
