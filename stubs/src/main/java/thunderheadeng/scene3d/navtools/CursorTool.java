// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.navtools library (not available): a tool driven by the cursor in a scene view.
package thunderheadeng.scene3d.navtools;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.SceneView;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * A tool of a {@link SceneView}: the view hands it its left-button mouse events and keys. On every event the tool
 * picks under the cursor (P1; on a press also P0), snapping to a vertex or edge within a few pixels (else to the
 * nearest vertex of an unbounded primitive such as a grid, else the working plane), and then calls its
 * {@link AToolFunction}. It paints the snap point and, if asked, guides.
 */
public abstract class CursorTool
{
	/** Pixels within which the cursor snaps to a vertex or edge. */
	public static final int SNAP_PIXELS = 6;

	/** Pixels the cursor must move before a press becomes a drag. */
	public static final int DRAG_PIXELS = 3;

	/** A view ray: where it starts and its unit direction. */
	public static class Ray
	{
		public final Point3d begin;
		public final Vector3d dir;

		public Ray(Point3d begin, Vector3d dir)
		{
			this.begin = begin;
			this.dir = dir;
		}
	}

	/** What lies under the cursor at one moment. */
	public static class PickPoint
	{
		/** Screen position, in pixels. */
		public final Point screen;
		/** The picked point: the snapped vertex or edge point, else the point of the working plane. */
		public final Point3d referenceSnap;
		/** The hits that the tool's filter accepts, nearest first. */
		public final List<IsectInfo> snaps;
		/** The vertex or edge hit that referenceSnap snapped to, or null. */
		public final IsectInfo snappedTo;

		public PickPoint(Point screen, Point3d referenceSnap, List<IsectInfo> snaps, IsectInfo snappedTo)
		{
			this.screen = screen;
			this.referenceSnap = referenceSnap;
			this.snaps = snaps;
			this.snappedTo = snappedTo;
		}
	}

	private static final IIsectFilter ACCEPT_ALL = new DefaultFilter();

	private final SceneView d_view;
	@SuppressWarnings("rawtypes")
	private final AToolFunction d_func;
	private SnapMode d_snapMode = SnapMode.ANY;
	private IIsectFilter d_filter;
	private PickPoint d_p0;
	private PickPoint d_p1;
	private boolean d_pressed;

	protected CursorTool(SceneView view, AToolFunction<? extends CursorTool> func)
	{
		d_view = view;
		d_func = func;
	}

	public SceneView getView()
	{
		return d_view;
	}

	/** How to snap, and which hits count (null: all). */
	public void setSnapInfo(SnapMode mode, IIsectFilter filter)
	{
		d_snapMode = mode;
		d_filter = filter;
	}

	/** The pick at the last press (the current pick before any press). */
	public PickPoint getP0()
	{
		return d_p0 != null ? d_p0 : getP1();
	}

	/** The pick at the current cursor position. */
	public PickPoint getP1()
	{
		if (d_p1 == null)
			d_p1 = pick(new Point(d_view.getWidth() / 2, d_view.getHeight() / 2));
		return d_p1;
	}

	/** The view ray through the current (snapped) pick point. */
	public Ray getPickRay()
	{
		Point3d p = getP1().referenceSnap;
		Ray r = d_view.getRay(0, 0);
		return new Ray(new Point3d(p.x, p.y, r.begin.z), r.dir);
	}

	public boolean isOrthoView()
	{
		return !(d_view.getCamera() instanceof PerspectiveCamera);
	}

	/** True while a press has moved beyond the drag tolerance. */
	public boolean isDragging()
	{
		return d_pressed && aboveTolerance(getTolMode());
	}

	/** Whether P0 and P1 are apart: mode 0 by distance, mode 1 in both x and y (for rectangles). */
	public boolean aboveTolerance(int mode)
	{
		Point a = getP0().screen;
		Point b = getP1().screen;
		if (mode == 1)
			return Math.abs(a.x - b.x) > DRAG_PIXELS && Math.abs(a.y - b.y) > DRAG_PIXELS;
		return a.distance(b) > DRAG_PIXELS;
	}

	/** The tolerance mode that {@link #isDragging()} uses. */
	protected int getTolMode()
	{
		return 0;
	}

	/** Whether guide lines through the cursor are painted. */
	public boolean areGuidesVisible()
	{
		return false;
	}

	/** Whether the rectangle from P0 to P1 is painted while dragging. */
	protected boolean showDragGuides()
	{
		return false;
	}

	@SuppressWarnings("unchecked")
	public Cursor getCursor()
	{
		return d_func.getCursor(this);
	}

	@SuppressWarnings("unchecked")
	public void mousePressed(MouseEvent e)
	{
		d_p0 = d_p1 = pick(e.getPoint());
		d_pressed = true;
		d_func.mousePressed(this, e);
		d_view.repaint();
	}

	@SuppressWarnings("unchecked")
	public void mouseReleased(MouseEvent e)
	{
		d_p1 = pick(e.getPoint());
		d_func.mouseReleased(this, e);
		d_pressed = false;
		d_view.repaint();
	}

	@SuppressWarnings("unchecked")
	public void mouseDragged(MouseEvent e)
	{
		d_p1 = pick(e.getPoint());
		d_func.mouseDragged(this, e);
		d_view.repaint();
	}

	@SuppressWarnings("unchecked")
	public void mouseMoved(MouseEvent e)
	{
		d_p1 = pick(e.getPoint());
		d_func.mouseMoved(this, e);
		d_view.repaint();
	}

	/** Escape cancels the current gesture. */
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			cancel();
	}

	/** Ends the current gesture. */
	public void finish()
	{
		endGesture();
	}

	/** Abandons the current gesture. */
	public void cancel()
	{
		endGesture();
	}

	private void endGesture()
	{
		d_pressed = false;
		d_p0 = null;
		d_view.repaint();
	}

	private PickPoint pick(Point screen)
	{
		double tol = SNAP_PIXELS * d_view.getPixelSize();
		Ray r = d_view.getRay(screen.x, screen.y);
		Point3d end = new Point3d(r.begin);
		end.scaleAdd(2 * SceneView.EYE_HEIGHT, r.dir, r.begin);
		List<IsectInfo> hits = d_view.getPicker().pick(r.begin, end, tol, ACCEPT_ALL);

		List<IsectInfo> snaps = new ArrayList<>();
		for (IsectInfo ii : hits) {
			if (d_filter == null || (d_filter.acceptPickObject(ii.obj) && d_filter.acceptGeomType(ii.obj, ii.type)))
				snaps.add(ii);
		}
		Point3d onPlane = d_view.screenToWorld(screen.x, screen.y);
		List<IsectInfo> cands = d_snapMode == SnapMode.ANY ? hits : snaps;
		IsectInfo best = nearest(cands, onPlane, tol, true, false);
		if (best == null)
			best = nearest(cands, onPlane, tol, false, false);
		if (best == null)
			best = nearest(cands, onPlane, Double.MAX_VALUE, true, true);
		Point3d ref = best != null ? new Point3d(best.isectPoint) : onPlane;
		return new PickPoint(screen, ref, Collections.unmodifiableList(snaps), best);
	}

	/** The vertex (or edge) hit nearest to p in plan, within tol, among the hits on bounded (or unbounded) primitives. */
	private static IsectInfo nearest(List<IsectInfo> hits, Point3d p, double tol, boolean vertices, boolean infinite)
	{
		IsectInfo best = null;
		double bestD = tol;
		for (IsectInfo ii : hits) {
			if (ii.infinite != infinite)
				continue;
			boolean isVertex = ii.type == GeomType.VERTEX || ii.type == GeomType.FACE_VERTEX;
			boolean isEdge = ii.type == GeomType.EDGE || ii.type == GeomType.FACE_EDGE;
			if (vertices ? !isVertex : !isEdge)
				continue;
			double d = Math.hypot(ii.isectPoint.x - p.x, ii.isectPoint.y - p.y);
			if (d <= bestD) {
				bestD = d;
				best = ii;
			}
		}
		return best;
	}

	/** Paints the snap point, and the guides if asked. */
	public void paint(Graphics2D g)
	{
		if (d_p1 == null)
			return;
		Point3d s = d_view.worldToScreen(d_p1.referenceSnap);
		if (areGuidesVisible()) {
			g.setColor(d_view.getColor(SceneColors.TOOL_GUIDES_COLOR));
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f));
			g.draw(new Line2D.Double(0, s.y, d_view.getWidth(), s.y));
			g.draw(new Line2D.Double(s.x, 0, s.x, d_view.getHeight()));
		}
		if (showDragGuides() && isDragging()) {
			Point3d s0 = d_view.worldToScreen(getP0().referenceSnap);
			g.setColor(d_view.getColor(SceneColors.TOOL_COLOR));
			g.setStroke(new BasicStroke(1.5f));
			g.draw(new Rectangle2D.Double(Math.min(s0.x, s.x), Math.min(s0.y, s.y), Math.abs(s.x - s0.x), Math.abs(s.y - s0.y)));
		}
		if (d_p1.snappedTo != null) {
			g.setColor(d_view.getColor(SceneColors.SNAP_POINT_COLOR));
			g.setStroke(new BasicStroke(2f));
			g.draw(new Rectangle2D.Double(s.x - 4, s.y - 4, 8, 8));
		}
	}
}
