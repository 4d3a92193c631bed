/*
 * Creates and maintains scene displays for manipulation handles. The manager wraps each IHandle in
 * a DisplayableHandle, which supplies its bounds and blue draw properties, and places it in a
 * Display built with the model view's shared display properties. Selection changes reach an
 * existing display through updateSelected.
 */
package merlin.mv.displays;

import java.awt.Color;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.displays.GeomDispMgr.Display;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

public class HandleDispMgr extends AMerlinDispMgr<IHandle, Display>
{
    public HandleDispMgr(MerlinData md, ModelScene scene)
    {
        super(md, IHandle.class, new DefSceneFinder(scene));
    }

    @Override
    protected Display createDisplay(IHandle ent, boolean visible, boolean isSelected)
    {
        // Display properties come from the running application's model view rather than from the
        // constructor, so the application must be running before a display is created.
        MerlinDispProps dp = MerlinApp.getApp().getModelView().getDisplayProps();
        DisplayableHandle dr = new DisplayableHandle(ent);
        Display disp = new Display(dp, dr);
        disp.setVisible(visible);
        disp.setSelected(isSelected);
        return disp;
    }

    public void updateSelected(IHandle ent, boolean isSel)
    {
        // Handles without a display are ignored, so calling this before a display exists has no
        // effect.
        Display disp = getDisplay(ent);
        if (disp != null)
            disp.setSelected(isSel);
    }

    public static class DisplayableHandle implements IDisplayableGeomSrc
    {
        private final IHandle d_handle;
        /**
         * Starts as true in the constructor, and only setVisible changes it.
         */
        private boolean d_visible;

        public DisplayableHandle(IHandle h)
        {
            d_handle = h;
            d_visible = true;
        }

        public IHandle getHandle()
        {
            return d_handle;
        }

        @Override
        public AABox getBounds()
        {
            // Allocates a new AABox on each call and fills it from the handle's geometry as it is
            // at call time.
            return d_handle.getGeom().getBoundingBox(new AABox());
        }

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps displayProps)
        {
            IGeomNode n = d_handle.getGeom();
            int alpha = 255;
            // make handles that have faces mostly transparent
            if (n.getNumPrims(1) > 0)
                alpha = 50;
            IPrimProps.GenericProps sp = new IPrimProps.GenericProps(new Color(0, 0, 255, alpha), null, 3, IPrimProps.DEF_STIPPLE, 7.0, 0);
            return new DisplayGeom(n, sp);
        }

        @Override
        public boolean isVisible() { return d_visible; }

        @Override
        public void setVisible(boolean visible) { d_visible = visible; }
    }
}
