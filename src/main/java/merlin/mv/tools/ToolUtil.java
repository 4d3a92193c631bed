package merlin.mv.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.nativebuffered.SceneView;
import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * Helpers of the tools.
 */
public class ToolUtil
{
    /**
     * The part of the view's frustum seen through a screen rectangle: its 8
     * corners (near face first, in the same order as the far face) and its 6
     * planes, normals pointing out.
     */
    public static ConvexHull getCamFrustum(SceneView view, Point2d a, Point2d b)
    {
        double x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x);
        double y0 = Math.min(a.y, b.y), y1 = Math.max(a.y, b.y);
        double[][] screen = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
        Point3d[] v = new Point3d[8];
        for (int i = 0; i < 4; i++) {
            CursorTool.Ray r = view.getRay(screen[i][0], screen[i][1]);
            v[i] = new Point3d(r.begin);
            v[i + 4] = new Point3d(r.begin);
            v[i + 4].scaleAdd(2 * SceneView.EYE_HEIGHT, r.dir, r.begin);
        }
        Point3d center = new Point3d();
        for (Point3d p : v)
            center.add(p);
        center.scale(1.0 / 8);
        Plane3d[] planes = {
            outward(v[0], v[1], v[2], center),
            outward(v[4], v[5], v[6], center),
            outward(v[0], v[1], v[5], center),
            outward(v[1], v[2], v[6], center),
            outward(v[2], v[3], v[7], center),
            outward(v[3], v[0], v[4], center),
        };
        return new ConvexHull(planes, v);
    }

    /** The plane through three points, its normal pointing away from the inside point. */
    private static Plane3d outward(Point3d p0, Point3d p1, Point3d p2, Point3d inside)
    {
        Vector3d e1 = new Vector3d(), e2 = new Vector3d(), n = new Vector3d();
        e1.sub(p1, p0);
        e2.sub(p2, p0);
        n.cross(e1, e2);
        n.normalize();
        Plane3d plane = new Plane3d(n, p0);
        return plane.distance(inside) > 0 ? plane.negate() : plane;
    }
}
