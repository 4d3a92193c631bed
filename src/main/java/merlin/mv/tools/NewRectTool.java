/*
 * Two-point tool for rectangles that supplies a tolerance mode and localized status text for the
 * first and second corners.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.mv.ModelView;

public class NewRectTool<T extends RectBuilder> extends ANewTwoPointTool<T>
{
	public NewRectTool(ModelView view)
	{
		super(view);
	}
	
	public NewRectTool(ModelView view, Func<T> func)
	{
		super(view, func);
	}
	
	@Override
	protected int getTolMode()
	{
		return 1;
	}
	
	@Override
	protected String getShapeName()
	{
		return Intl.intl("Rectangle");
	}
	
	@Override
	protected String getOnePointMessage(Point3d p0)
	{
		return String.format(Intl.intl("Rectangle - First corner: %s"), toString(p0));
	}

	@Override
	protected String getTwoPointMessage(Point3d p0, Point3d p1)
	{
		// Width and height are absolute values, so dragging left or down still reports positive
		// sizes: corners (5,2) and (1,6) give width 4 and height 4.
		double width = Math.abs(p1.x - p0.x);
		double height = Math.abs(p1.y - p0.y);
		
		return String.format(Intl.intl("Rectangle - Second corner: %1$s - width=%2$s, height=%3$s"), toString(p1), toString(width), toString(height));
	}
}
