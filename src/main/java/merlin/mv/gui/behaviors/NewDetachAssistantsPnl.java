package merlin.mv.gui.behaviors;

import merlin.builders.AssistedEvacActionBuilder;
import merlin.gui.APropEditPanel;

/**
 * This panel has no section of its own between the behavior and create sections.
 */
public class NewDetachAssistantsPnl extends APropEditPanel<AssistedEvacActionBuilder> {
    
    public NewDetachAssistantsPnl() {
        super();

        addSection(new BehaviorPnl<AssistedEvacActionBuilder>());
        addSeparator();

        addSection(new ActionCreatePnl<AssistedEvacActionBuilder>());
    }
}
