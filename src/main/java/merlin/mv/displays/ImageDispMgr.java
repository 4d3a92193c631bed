/*
 * Supplies the display manager for raster images: each RasterImage gets an ImageDisplay in the
 * given raster scene, created with the requested visibility and selection state.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

public class ImageDispMgr extends AMerlinDispMgr<RasterImage, IMerlinDisplay>
{
    public ImageDispMgr(MerlinData md, ModelView mv, ModelScene scene)
    {
        super(md, RasterImage.class, new DefSceneFinder(scene));
    }

    @Override
    protected IMerlinDisplay createDisplay(RasterImage image, boolean visible, boolean isSelected)
    {
        ImageDisplay disp = new ImageDisplay(image);
        disp.setVisible(visible);
        disp.setSelected(isSelected);
        return disp;
    }
}
