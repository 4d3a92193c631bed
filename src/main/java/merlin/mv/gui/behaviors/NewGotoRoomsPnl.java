package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.GotoRooms;
import merlin.gui.APropEditPanel;
import merlin.gui.RoomChooser;

import thunderheadeng.gui.GridBagHelper;

/**
 * The sections run from top to bottom: behavior, the room destinations, then the create controls.
 */
public class NewGotoRoomsPnl extends APropEditPanel<GotoActionBuilder> {
    
    public NewGotoRoomsPnl() {
        super();
        
        MerlinData model = MerlinApp.getApp().getData();
        
        addSection(new BehaviorPnl<GotoActionBuilder>());
        addSeparator();
        addSection(new RoomsPanel(model));
        addSeparator();
        addSection(new ActionCreatePnl<GotoActionBuilder>());
    }
    
    
    /**
     * Edits the builder's room destinations and is constructed with the DEST_CHANGED key.
     */
    private static class RoomsPanel extends APropEditPanel<GotoActionBuilder> {
        private final RoomChooser d_chooser;
        
        public RoomsPanel(MerlinData model) {
            super(GotoActionBuilder.DEST_CHANGED);
            
            d_chooser = new RoomChooser(model);
            // Every change in the chooser is written straight back to the builder through the
            // update command.
            d_chooser.addObserver(new Observer() {
                @Override public void update(Observable o, Object arg) {
                    getUpdateToCommand().updateProp(d_chooser, true);
                }
            });
            
            GridBagHelper helper = new GridBagHelper(this);
            helper.addRow(Intl.intl("Rooms:"), d_chooser);
        }

        @Override
        protected void updateFromProps(GotoActionBuilder builder) {
            d_chooser.setObjs(builder.getRooms());
            // The filter and the any-allowed flag both come from the builder's rooms filter and
            // are reapplied on every load.
            d_chooser.setFilter(builder.getRoomsFilter());
            d_chooser.setAnyAllowed(GotoRooms.getAnyAllowed(builder.getRoomsFilter()));
        }

        @Override
        protected void updateToProps(GotoActionBuilder builder) {
            // Only the chosen rooms are written back; the filter is left as the builder has it.
            builder.setRoomsDest(d_chooser.getRooms());
        }
    }

}
