// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): the render component. This plan-view stand-in is a Swing panel that
// paints its scenes as seen from straight above (no GL, lighting or 3D camera), pans with the middle or right mouse
// button, zooms with the wheel, and hands the left button and the keys to its current cursor tool, which picks through
// the view's pick root on the working plane.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.util.IPropertySet;

public class SceneView extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Height of the eye above the working plane; pick rays run from there down as far again below. */
	public static final double EYE_HEIGHT = 1e5;

	private static final Set<SceneView> s_views = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final List<ModelScene> d_scenes = new CopyOnWriteArrayList<>();
	private final GeomPicker d_picker;
	private final ColorMgr d_colors;
	private Camera d_camera = new Camera();
	private CursorTool d_tool;
	private double d_workingZ;
	private boolean d_fitted;
	private final Matrix4d d_paintXform = new Matrix4d();
	private SceneRenderOptions d_paintOptions = new SceneRenderOptions();
	private ConvexHull[] d_paintClip;
	private Point d_panFrom;
	/** The scenes as last drawn, so that moving the cursor only redraws the tool. */
	private BufferedImage d_buffer;
	private volatile boolean d_scenesDirty = true;

	public SceneView(IPickRoot pickRoot, ColorMgr colors)
	{
		d_picker = new GeomPicker(pickRoot);
		d_colors = colors;
		d_paintXform.setIdentity();
		setFocusable(true);
		setOpaque(true);
		s_views.add(this);

		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
				if (SwingUtilities.isLeftMouseButton(e)) {
					if (d_tool != null)
						d_tool.mousePressed(e);
				}
				else
					d_panFrom = e.getPoint();
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (d_panFrom != null && !SwingUtilities.isLeftMouseButton(e))
					d_panFrom = null;
				else if (d_tool != null)
					d_tool.mouseReleased(e);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (d_panFrom != null) {
					pan(e.getX() - d_panFrom.x, e.getY() - d_panFrom.y);
					d_panFrom = e.getPoint();
				}
				else if (d_tool != null)
					d_tool.mouseDragged(e);
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				if (d_tool != null)
					d_tool.mouseMoved(e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				zoom(Math.pow(1.2, e.getPreciseWheelRotation()), e.getX(), e.getY());
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (d_tool != null)
					d_tool.keyPressed(e);
			}
		});
	}

	/** Repaints every view (objects call this when they change). */
	public static void repaintAll()
	{
		List<SceneView> views;
		synchronized (s_views) {
			views = new ArrayList<>(s_views);
		}
		for (SceneView v : views)
			v.scenesChanged();
	}

	/** The scenes must be drawn again (not just the tool over them). */
	private void scenesChanged()
	{
		d_scenesDirty = true;
		repaint();
	}

	/** Adds a scene; scenes are painted in the order they are added. */
	public void addScene(ModelScene scene)
	{
		d_scenes.add(scene);
		scenesChanged();
	}

	public Camera getCamera()
	{
		return d_camera;
	}

	public void setCamera(Camera camera)
	{
		d_camera = camera;
		scenesChanged();
	}

	public GeomPicker getPicker()
	{
		return d_picker;
	}

	/** The colour of a colour property in the current scheme. */
	public Color getColor(IPropertySet.Prop<Color> prop)
	{
		return d_colors.getColor(prop);
	}

	/** Makes the tool receive the view's left-button mouse events and keys (null for none). */
	public void setTool(CursorTool tool)
	{
		if (d_tool != null)
			d_tool.cancel();
		d_tool = tool;
		setCursor(tool != null ? tool.getCursor() : null);
		repaint();
	}

	/** Height of the plane on which picks that hit nothing lie. */
	public double getWorkingZ()
	{
		return d_workingZ;
	}

	public void setWorkingZ(double z)
	{
		d_workingZ = z;
	}

	/** World units per pixel. */
	public double getPixelSize()
	{
		return d_camera.getViewHeight() / Math.max(1, getHeight());
	}

	/** Screen x, y (pixels) of a world point; z is the world height. */
	public Point3d worldToScreen(Point3d p)
	{
		Point3d c = d_camera.getRecord().center;
		double s = 1.0 / getPixelSize();
		return new Point3d(getWidth() / 2.0 + (p.x - c.x) * s, getHeight() / 2.0 - (p.y - c.y) * s, p.z);
	}

	/** The point of the working plane under a screen point. */
	public Point3d screenToWorld(double sx, double sy)
	{
		Point3d c = d_camera.getRecord().center;
		double ps = getPixelSize();
		return new Point3d(c.x + (sx - getWidth() / 2.0) * ps, c.y - (sy - getHeight() / 2.0) * ps, d_workingZ);
	}

	/** The straight-down view ray through a screen point, starting at the eye height. */
	public CursorTool.Ray getRay(double sx, double sy)
	{
		Point3d p = screenToWorld(sx, sy);
		p.z = d_workingZ + EYE_HEIGHT;
		return new CursorTool.Ray(p, new Vector3d(0, 0, -1));
	}

	/** The clip regions of the scene being painted (null: none). */
	public ConvexHull[] getPaintClip()
	{
		return d_paintClip;
	}

	/** The render options of the scene being painted. */
	public SceneRenderOptions getPaintOptions()
	{
		return d_paintOptions;
	}

	/** Screen position of a world point, moved by the transform of the scene being painted. */
	public Point2D.Double project(double x, double y, double z)
	{
		Matrix4d m = d_paintXform;
		Point3d w = new Point3d(m.m00 * x + m.m01 * y + m.m02 * z + m.m03, m.m10 * x + m.m11 * y + m.m12 * z + m.m13, z);
		Point3d s = worldToScreen(w);
		return new Point2D.Double(s.x, s.y);
	}

	private void pan(double dxPixels, double dyPixels)
	{
		Point3d c = d_camera.getRecord().center;
		double ps = getPixelSize();
		d_camera.setPlanView(c.x - dxPixels * ps, c.y + dyPixels * ps, d_camera.getViewHeight());
	}

	/** Zooms by a factor (above 1 shows more) keeping the world point under the screen point in place. */
	private void zoom(double factor, double sx, double sy)
	{
		Point3d before = screenToWorld(sx, sy);
		Point3d c = d_camera.getRecord().center;
		d_camera.setPlanView(before.x + (c.x - before.x) * factor, before.y + (c.y - before.y) * factor, d_camera.getViewHeight() * factor);
	}

	/** Bounds of everything visible in the scenes. */
	private AABox getSceneBounds()
	{
		AABox box = new AABox();
		for (ModelScene s : d_scenes)
			box.add(s.getBounds());
		return box;
	}

	/** Fits the view to the given world box (nothing happens for an invalid box). */
	private void fit(AABox box)
	{
		if (box == null || !box.isValid() || box.isInfinite())
			return;
		double aspect = Math.max(1, getWidth()) / (double) Math.max(1, getHeight());
		double h = Math.max(box.getDepth(), box.getWidth() / aspect) * 1.1;
		d_camera.setPlanView((box.getMinX() + box.getMaxX()) / 2, (box.getMinY() + box.getMaxY()) / 2, Math.max(h, 1.0));
	}

	/** Fits the view to everything in the scenes. */
	public void fitView()
	{
		fit(getSceneBounds());
	}

	@Override
	protected void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		if (!d_fitted && getWidth() > 0) {
			// the first time the view is shown it fits what it shows
			d_fitted = true;
			fitView();
		}
		Graphics2D g = (Graphics2D) g0.create();
		try {
			AffineTransform dev = g.getTransform();
			int bw = (int) Math.ceil(getWidth() * dev.getScaleX()), bh = (int) Math.ceil(getHeight() * dev.getScaleY());
			if (d_scenesDirty || d_buffer == null || d_buffer.getWidth() != bw || d_buffer.getHeight() != bh) {
				d_scenesDirty = false;
				d_buffer = new BufferedImage(Math.max(1, bw), Math.max(1, bh), BufferedImage.TYPE_INT_ARGB);
				Graphics2D bg = d_buffer.createGraphics();
				try {
					bg.scale(dev.getScaleX(), dev.getScaleY());
					bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					for (ModelScene s : d_scenes) {
						d_paintXform.set(s.getTransform());
						d_paintOptions = s.getDrawProps();
						d_paintClip = s.getClipRegions();
						s.paintPlan(bg, this);
					}
				}
				finally {
					d_paintXform.setIdentity();
					bg.dispose();
				}
			}
			g.drawImage(d_buffer, 0, 0, getWidth(), getHeight(), null);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (d_tool != null)
				d_tool.paint(g);
		}
		finally {
			g.dispose();
		}
	}
}
