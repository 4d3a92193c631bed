package merlin.data.egress.agents;

import java.awt.Image;

import merlin.data.INamed;

/**
 * Allows an occupant avatar to be defined and queried.</p>
 * 
 */
public interface IAvatar extends INamed {
    /**
     * Image shown when this avatar is offered for selection.
     */
    Image getPreviewImage();
}
