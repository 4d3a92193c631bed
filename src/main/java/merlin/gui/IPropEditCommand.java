package merlin.gui;

import java.awt.Component;

/**
 * A command run when a control of a property edit panel is edited.
 */
public interface IPropEditCommand
{
    /**
     * @param focInitiator the control that was edited
     * @param modified whether its value was changed
     */
    void updateProp(Component focInitiator, boolean modified);
}
