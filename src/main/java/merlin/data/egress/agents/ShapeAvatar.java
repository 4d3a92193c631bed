/*
 * Provides one shared avatar whose name is a fixed localized label and which ignores renames.
 * readResolve returns INSTANCE so deserialized copies collapse back to the singleton.
 * getPreviewImage reads shape_preview.png from this class's package resources on every call.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import merlin.Intl;

/** Singleton shape avatar. */
public class ShapeAvatar implements IAvatar, Serializable {

    static final long serialVersionUID = 1L;

    /** Singleton, code to {@link #setName(String) ignore name} change attempts. */
    public static final ShapeAvatar INSTANCE = new ShapeAvatar();

    private ShapeAvatar() {
    }

    @Override
    public String getName() {
        return Intl.intl("<shape>");
    }

    /**
     * Returning INSTANCE keeps identity comparisons working after deserialization.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    /** Singleton, ignore name change attempts. */
    @Override
    public void setName(String n) {
    }

    @Override
    public Image getPreviewImage() {
        try {
            return ImageIO.read(new BufferedInputStream(
                    this.getClass().getResourceAsStream("shape_preview.png")));
        } catch (IOException ex) {
            // On an IOException the shared blank preview from ResourceAvatar is returned instead
            // of null.
            ex.printStackTrace();
            return ResourceAvatar.EMPTY_PREVIEW_IMAGE;
        }
    }
}
