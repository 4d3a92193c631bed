package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.ElevatorChooser;

import thunderheadeng.gui.GridBagHelper;

/**
 * The sections run from top to bottom: behavior, the elevator destinations, then the create
 * controls.
 */
public class NewGotoElevatorsPnl extends APropEditPanel<GotoActionBuilder> {
    
    public NewGotoElevatorsPnl() {
        super();
        
        MerlinData model = MerlinApp.getApp().getData();
        
        addSection(new BehaviorPnl<GotoActionBuilder>());
        addSeparator();
        addSection(new ElevatorPanel(model));
        addSeparator();
        addSection(new ActionCreatePnl<GotoActionBuilder>());
    }
    
    /**
     * Edits the builder's elevator destinations and is constructed with the DEST_CHANGED key.
     */
    private class ElevatorPanel extends APropEditPanel<GotoActionBuilder> {
        private final ElevatorChooser d_chooser;
        
        public ElevatorPanel(MerlinData model) {
            super(GotoActionBuilder.DEST_CHANGED);
            d_chooser = new ElevatorChooser(model);
            // Every change in the chooser is written straight back to the builder through the
            // update command.
            d_chooser.addObserver(new Observer() {
                @Override public void update(Observable o, Object arg) {
                    getUpdateToCommand().updateProp(d_chooser, true);
                }
            });
            
            GridBagHelper helper = new GridBagHelper(this);
            helper.addRow(Intl.intl("Elevators:"), d_chooser);
        }

        @Override
        protected void updateFromProps(GotoActionBuilder builder) {
            d_chooser.setObjs(builder.getElevators());
        }

        @Override
        protected void updateToProps(GotoActionBuilder builder) {
            // Replaces the destination with the elevators now chosen.
            builder.setElevatorDest(d_chooser.getElevators());
        }
    }

}
