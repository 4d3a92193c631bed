/*
 * Base for tools that draw flat shapes on a horizontal plane at the builder's Z location.
 * getAddLoc turns the cursor's pick ray into a point on that plane, and getPlanarAddLoc and the
 * status message build on it. The default mouse handlers do nothing except pass drags on to the
 * tool's move handling. Subclasses supply the shape name.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

public abstract class NewPlanarGeomTool<T extends PlanarGeomBuilder> extends MerlinTool<T>
{
	public NewPlanarGeomTool(ModelView view, Func<? extends T, ? extends NewPlanarGeomTool<T>> func)
	{
		super(view, func);
	}

	@Override
	public void cancel()
	{
		props().cancel();
		super.cancel();
	}
	
	protected Point3d getLoc(Point2d loc)
	{
		if(loc == null)
			return null;
		
		return new Point3d(loc.x, loc.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
	}

	protected Point3d getAddLoc()
	{
		CursorTool.Ray r = getPickRay();
		
		// This is an exact comparison: a ray that already starts on the plane is used as it is.
		if(r.begin.z == props().getZLoc().getValue(Geometry.LENGTH_UNIT))
			return r.begin;
		else if(isOrthoView())
			return new Point3d(r.begin.x, r.begin.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
		else
		{
			Point3d out = new Point3d();
			
			// In perspective the ray is intersected with the plane z = ZLoc; if there is no
			// intersection, such as for a ray parallel to the plane, the result is null.
			if(!Inter3D.lineZPlaneIntersection(out, r.begin, r.dir, props().getZLoc().getValue(Geometry.LENGTH_UNIT), 1E-9))
				return null;

			return out;
		}
	}

	protected Point2d getPlanarAddLoc()
	{
		Point3d loc = getAddLoc();

		if(loc == null)
			return null;
		
		return new Point2d(loc.x, loc.y);
	}

	protected abstract String getShapeName();

	@Override
	protected String getStatusMessage()
	{
		return getShapeName() + ": " + toString(getAddLoc());
	}

	protected static class Func<T extends PlanarGeomBuilder, R extends NewPlanarGeomTool<T>> extends AToolFunction<R>
	{
		@Override
		public Cursor getCursor(R tool)
		{
			return null;
		}

		@Override
		public void mousePressed(R tool, MouseEvent evt)
		{
		}

		@Override
		public void mouseReleased(R tool, MouseEvent evt)
		{
		}

		@Override
		public void mouseMoved(R tool, MouseEvent evt)
		{
		}

		@Override
		public void mouseDragged(R tool, MouseEvent evt)
		{
			// A drag is handled as a move, so the tool's move handling keeps running while a
			// button is held.
			tool.mouseMoved(evt);
		}
	}
}
