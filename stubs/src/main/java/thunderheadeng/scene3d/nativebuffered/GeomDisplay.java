// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.nativebuffered renderer (not available): shows the
// display geometry of a source. In this plan-view stand-in faces are filled (faintly) and outlined, lines and points
// drawn with their properties' colours, widths and stipples; a selected object is drawn in the highlight colour.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;

public class GeomDisplay extends Object3D
{
	public static final Color HIGHLIGHT = new Color(255, 200, 0);

	private static final int FILL = 0, OUTLINE = 1, LINE = 2, POINT = 3;

	/** Primitives of one kind sharing properties, in world coordinates. */
	private static class Layer
	{
		final int kind;
		final IPrimProps props;
		/** Each a point, a line or a triangle. */
		final List<Point3d[]> prims = new ArrayList<>();
		private ConvexHull[] d_pathClip;
		private Path2D.Double d_path;

		Layer(int kind, IPrimProps props)
		{
			this.kind = kind;
			this.props = props;
		}

		/** The lines or triangles inside the clip regions (all for null), as a path in world coordinates. */
		synchronized Path2D.Double path(ConvexHull[] clip)
		{
			if (d_path == null || d_pathClip != clip) {
				d_path = new Path2D.Double(Path2D.WIND_NON_ZERO);
				for (Point3d[] p : prims) {
					if (!inClip(clip, p))
						continue;
					d_path.moveTo(p[0].x, p[0].y);
					for (int i = 1; i < p.length; i++)
						d_path.lineTo(p[i].x, p[i].y);
					if (p.length > 2)
						d_path.closePath();
				}
				d_pathClip = clip;
			}
			return d_path;
		}
	}

	/** True if the primitive's centre lies in one of the regions (or there are none). */
	static boolean inClip(ConvexHull[] clip, Point3d... p)
	{
		if (clip == null)
			return true;
		Point3d c = new Point3d();
		for (Point3d q : p)
			c.add(q);
		c.scale(1.0 / p.length);
		for (ConvexHull h : clip) {
			if (h.contains(c))
				return true;
		}
		return false;
	}

	private final INativeDisplayProps d_props;
	private final IDisplayableGeomSrc d_geom;
	private volatile List<Layer> d_layers = new ArrayList<>();
	private volatile AABox d_bounds = new AABox();

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc geom)
	{
		d_props = props;
		d_geom = geom;
		nativeConstructed(GeomDisplay.class);
		update();
	}

	/** Asks the source for its display geometry again. */
	public void update()
	{
		DisplayGeom dg = d_geom.getDisplayGeom(d_props);
		List<Layer> layers = new ArrayList<>();
		AABox bounds = new AABox();
		dg.visit(d_props.getCurveError(), d_props.getFaceError(), new DisplayGeom.IPrimVisitor()
		{
			@Override
			public void triangle(Point3d a, Point3d b, Point3d c, IPrimProps props)
			{
				double area = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
				bounds.add(a).add(b).add(c);
				if (Math.abs(area) < 1e-12)
					return;
				layer(layers, FILL, props).prims.add(area > 0 ? new Point3d[] {a, b, c} : new Point3d[] {a, c, b});
			}

			@Override
			public void faceEdge(Point3d a, Point3d b, IPrimProps props)
			{
				bounds.add(a).add(b);
				layer(layers, OUTLINE, props).prims.add(new Point3d[] {a, b});
			}

			@Override
			public void line(Point3d a, Point3d b, IPrimProps props)
			{
				bounds.add(a).add(b);
				layer(layers, LINE, props).prims.add(new Point3d[] {a, b});
			}

			@Override
			public void point(Point3d a, IPrimProps props)
			{
				bounds.add(a);
				layer(layers, POINT, props).prims.add(new Point3d[] {new Point3d(a)});
			}
		});
		layers.sort((l1, l2) -> l1.kind - l2.kind);
		d_layers = layers;
		d_bounds = bounds;
		changed();
	}

	private static Layer layer(List<Layer> layers, int kind, IPrimProps props)
	{
		Layer last = layers.isEmpty() ? null : layers.get(layers.size() - 1);
		if (last != null && last.kind == kind && last.props.equals(props))
			return last;
		for (Layer l : layers) {
			if (l.kind == kind && l.props.equals(props))
				return l;
		}
		Layer l = new Layer(kind, props);
		layers.add(l);
		return l;
	}

	@Override
	public AABox getBounds()
	{
		return d_bounds;
	}

	@Override
	protected void paintPlan(Graphics2D g, SceneView view)
	{
		SceneRenderOptions opts = view.getPaintOptions();
		boolean fill = opts.get(ISceneRenderOptions.FILL_FACES);
		boolean edges = opts.get(ISceneRenderOptions.SHOW_EDGES);
		boolean points = opts.get(ISceneRenderOptions.SHOW_POINTS);
		double faceOpacity = opts.get(ISceneRenderOptions.FACE_OPACITY);

		Point2D o = view.project(0, 0, 0), ex = view.project(1, 0, 0), ey = view.project(0, 1, 0);
		AffineTransform at = new AffineTransform(ex.getX() - o.getX(), ex.getY() - o.getY(), ey.getX() - o.getX(), ey.getY() - o.getY(), o.getX(), o.getY());
		at.concatenate(toAffine(getTransform()));
		boolean sel = isSelected();
		ConvexHull[] clip = view.getPaintClip();
		for (Layer l : d_layers) {
			Color c = sel ? HIGHLIGHT : l.props.getColor();
			switch (l.kind) {
				case FILL:
					if (fill) {
						int alpha = (int) Math.round(c.getAlpha() * faceOpacity * (sel ? 1.5 : 1.0));
						g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha))));
						g.fill(at.createTransformedShape(l.path(clip)));
					}
					break;
				case OUTLINE:
				case LINE:
					if (edges) {
						g.setColor(l.kind == OUTLINE && !sel ? c.darker() : c);
						g.setStroke(stroke(l.props, (l.kind == OUTLINE ? 1.0 : l.props.getLineWidth()) + (sel ? 1 : 0)));
						g.draw(at.createTransformedShape(l.path(clip)));
					}
					break;
				default:
					if (points) {
						g.setColor(c);
						double s = Math.max(2.0, l.props.getPointSize());
						for (Point3d[] p : l.prims) {
							if (!inClip(clip, p))
								continue;
							Point2D q = at.transform(new Point2D.Double(p[0].x, p[0].y), null);
							g.fill(new Rectangle2D.Double(q.getX() - s / 2, q.getY() - s / 2, s, s));
						}
					}
					break;
			}
		}
	}

	private static AffineTransform toAffine(javax.vecmath.Matrix4d m)
	{
		return new AffineTransform(m.m00, m.m10, m.m01, m.m11, m.m03, m.m13);
	}

	/** A stroke of the width (pixels) following the props' stipple: factor in the high 16 bits, bit pattern in the low. */
	static Stroke stroke(IPrimProps props, double width)
	{
		int stipple = props.getStipple();
		int pattern = stipple & 0xffff;
		if (pattern == 0xffff || pattern == 0)
			return new BasicStroke((float) width);
		int factor = Math.max(1, stipple >>> 16);
		List<Float> dashes = new ArrayList<>();
		boolean on = (pattern & 1) != 0;
		int run = 0;
		for (int bit = 0; bit < 16; bit++) {
			boolean b = (pattern >> bit & 1) != 0;
			if (b != on) {
				dashes.add((float) (run * factor));
				run = 0;
				on = b;
			}
			run++;
		}
		dashes.add((float) (run * factor));
		if ((pattern & 1) == 0)
			dashes.add(0, 0f);
		if (dashes.size() % 2 != 0)
			dashes.add(0f);
		float[] d = new float[dashes.size()];
		for (int i = 0; i < d.length; i++)
			d[i] = Math.max(dashes.get(i), 0.01f);
		return new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, d, 0f);
	}
}
