package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/**
 * The sections run from top to bottom: behavior, the assisting teams, then the create controls.
 */
public class NewWaitForAssistancePnl extends APropEditPanel<AssistedEvacActionBuilder> {
    
    public NewWaitForAssistancePnl() {
        super();

        MerlinData model = MerlinApp.getApp().getData();
        
        addSection(new BehaviorPnl<AssistedEvacActionBuilder>());
        addSeparator();
        addSection(new TeamsPanel(model));
        addSeparator();
        addSection(new ActionCreatePnl<AssistedEvacActionBuilder>());
    }
    

    
    /**
     * Edits the builder's TEAMS value, and is constructed with the TYPE and TEAMS keys.
     */
    private static class TeamsPanel extends APropEditPanel<AssistedEvacActionBuilder> {
        private final AETeamsChooser d_chooser;
        
        public TeamsPanel(MerlinData model) {
            super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAMS);
            d_chooser = new AETeamsChooser(model);
            // Every change in the chooser is written straight back to the builder through the
            // update command.
            d_chooser.addObserver(new Observer() {
                @Override public void update(Observable o, Object arg) {
                    getUpdateToCommand().updateProp(d_chooser, true);
                }
            });
            
            GridBagHelper helper = new GridBagHelper(this);
            guiLabel lbl = new guiLabel(Intl.intl("Assisting Teams:"));
            lbl.setToolTipText(Intl.intl("The teams that will assist the occupant."));
            helper.addRow(lbl, d_chooser);
        }

        @Override
        protected void updateFromProps(AssistedEvacActionBuilder builder) {
            d_chooser.setTeams(builder.get(AssistedEvacActionBuilder.TEAMS));
        }

        @Override
        protected void updateToProps(AssistedEvacActionBuilder builder) {
            // Replaces the builder's TEAMS value with the teams now chosen.
            builder.set(AssistedEvacActionBuilder.TEAMS, d_chooser.getTeams());
        }
    }

}
