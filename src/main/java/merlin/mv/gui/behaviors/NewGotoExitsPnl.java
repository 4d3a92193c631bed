package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.ExitChooser;

import thunderheadeng.gui.GridBagHelper;

/**
 * The sections run from top to bottom: behavior, the exit destinations, then the create controls.
 */
public class NewGotoExitsPnl extends APropEditPanel<GotoActionBuilder> {
    
    public NewGotoExitsPnl() {
        super();
        
        MerlinData model = MerlinApp.getApp().getData();
        
        addSection(new BehaviorPnl<GotoActionBuilder>());
        addSeparator();
        addSection(new ExitsPanel(model));
        addSeparator();
        addSection(new ActionCreatePnl<GotoActionBuilder>());
    }

    
    /**
     * Edits the builder's exit destinations and is constructed with the DEST_CHANGED key.
     */
    private static class ExitsPanel extends APropEditPanel<GotoActionBuilder> {
        private final ExitChooser d_chooser;
        
        public ExitsPanel(MerlinData model) {
            super(GotoActionBuilder.DEST_CHANGED);
            d_chooser = new ExitChooser(model);
            // Every change in the chooser is written straight back to the builder through the
            // update command.
            d_chooser.addObserver(new Observer() {
                @Override public void update(Observable o, Object arg) {
                    getUpdateToCommand().updateProp(d_chooser, true);
                }
            });
            
            GridBagHelper helper = new GridBagHelper(this);
            helper.addRow(Intl.intl("Exits:"), d_chooser);
        }

        @Override
        protected void updateFromProps(GotoActionBuilder builder) {
            d_chooser.setObjs(builder.getExits());
        }

        @Override
        protected void updateToProps(GotoActionBuilder builder) {
            // Replaces the destination with the exits now chosen.
            builder.setExitsDest(d_chooser.getExits());
        }
    }

}
