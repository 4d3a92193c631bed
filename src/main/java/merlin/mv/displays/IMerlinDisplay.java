package merlin.mv.displays;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/**
 * The display of one model object in the model view's scenes.
 */
public interface IMerlinDisplay
{
    /** The scene objects that draw this display: by default the display itself. */
    default IDisplayable[] getDisplayObjs()
    {
        return new IDisplayable[] {(IDisplayable) this};
    }

    /** Rebuilds the display from its object. */
    void update();

    void setVisible(boolean visible);

    void setSelected(boolean selected);
}
