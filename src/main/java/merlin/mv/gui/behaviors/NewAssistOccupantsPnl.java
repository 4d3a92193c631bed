package merlin.mv.gui.behaviors;

import java.awt.event.ItemEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

/**
 * The sections run from top to bottom: behavior, the assisting team, then the create controls.
 */
public class NewAssistOccupantsPnl extends APropEditPanel<AssistedEvacActionBuilder> {
    
    
    public NewAssistOccupantsPnl() {
        super();
        
        MerlinData model = MerlinApp.getApp().getData();
        
        addSection(new BehaviorPnl<AssistedEvacActionBuilder>());
        addSeparator();
        addSection(new TeamPanel(model));
        addSeparator();
        addSection(new ActionCreatePnl<AssistedEvacActionBuilder>());
    }
    

    
    /**
     * Edits the builder's TEAM value, and is constructed with the TYPE and TEAM keys.
     */
    private static class TeamPanel extends APropEditPanel<AssistedEvacActionBuilder> {
        private final guiComboBox<AssistedEvacTeam> d_chooser;
        
        public TeamPanel(MerlinData model) {
            super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAM);
            d_chooser = new MerlinComboBox<AssistedEvacTeam>(model, AssistedEvacTeam.class);
            // A selection change also fires a DESELECTED event for the old item. Only the SELECTED
            // event pushes the new team, so each change writes once.
            d_chooser.addItemListener((e) -> {
                if (e.getStateChange()==ItemEvent.SELECTED)
                    getUpdateToCommand().updateProp(d_chooser, true);
            });
            
            GridBagHelper helper = new GridBagHelper(this);
            guiLabel lbl = new guiLabel(Intl.intl("Team:"));
            lbl.setToolTipText(Intl.intl("The team on which the occupant will assist."));
            helper.addRow(lbl, d_chooser);
        }

        @Override
        protected void updateFromProps(AssistedEvacActionBuilder builder) {
            d_chooser.setSelectedItem(builder.get(AssistedEvacActionBuilder.TEAM));
        }

        @Override
        protected void updateToProps(AssistedEvacActionBuilder builder) {
            // Writes the selected team, or null when nothing is selected.
            builder.set(AssistedEvacActionBuilder.TEAM, d_chooser.getSelectedItem());
        }
    }

}
