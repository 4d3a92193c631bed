package merlin.mv.tools;

import java.awt.Point;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.nativebuffered.SceneView;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Chooses the object under the cursor of a tool among those its selection
 * filter accepts.
 */
public class Merlin3DSelector
{
    private final GeomPicker d_picker;

    public Merlin3DSelector(GeomPicker picker)
    {
        d_picker = picker;
    }

    public GeomPicker getPicker()
    {
        return d_picker;
    }

    /** The objects that can be chosen with the tool. */
    protected IIsectFilter getSelectionFilter(CursorTool tool)
    {
        return new DefaultFilter();
    }

    /** The nearest object under the tool's cursor that the selection filter accepts, or null. */
    public Object select(CursorTool tool)
    {
        SceneView view = tool.getView();
        Point s = tool.getP1().screen;
        CursorTool.Ray r = view.getRay(s.x, s.y);
        Point3d end = new Point3d();
        end.scaleAdd(2 * SceneView.EYE_HEIGHT, r.dir, r.begin);
        List<IsectInfo> hits = d_picker.pick(r.begin, end, CursorTool.SNAP_PIXELS * view.getPixelSize(),
                getSelectionFilter(tool));
        for (IsectInfo hit : hits)
            if (!hit.infinite)
                return hit.obj;
        return null;
    }
}
