/*
 * Renders one RasterImage as a raster object that brings its native image, transform and color in
 * line with the source each time update runs.
 */
package merlin.mv.displays;

import merlin.data.image.RasterImage;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeImageMgr;
import thunderheadeng.scene3d.nativebuffered.RasterObj;

/**
 * A display object corresponding to a particular background image.
 */
public class ImageDisplay
    extends RasterObj
    implements IMerlinDisplay, IDisplayable
{
    private final RasterImage d_bgImage;

    public ImageDisplay(RasterImage bgImage)
    {
        d_bgImage = bgImage;
        // Calling update here means a new display already shows the source's image, transform and
        // color.
        update();
    }

    // ---------- IMerlinDisplay methods ----------
    @Override
    public IDisplayable[] getDisplayObjs()
    {
        return new IDisplayable[] {this};
    }

    @Override
    public void update()
    {
        if (d_bgImage.getImage() != null) {
            // The native image is rebuilt only when the source image differs by reference from the
            // one currently wrapped, so repeated updates skip reloading it; the transform and
            // color are reapplied every time.
            if (d_bgImage.getImage() != getBaseImg())
                setImage(NativeImageMgr.getImage((d_bgImage.getImage())));
        }
        else {
            setImage(null);
        }

        setTransform(d_bgImage.getLWXform());
        setColor(d_bgImage.getColor());
    }

    private IImage getBaseImg()
    {
        return getImage() != null ? getImage().getBaseImage() : null;
    }
}
