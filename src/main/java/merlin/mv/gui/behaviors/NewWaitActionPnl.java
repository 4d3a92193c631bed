package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.WaitActionBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.stat.CompactCurvePnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/**
 * The sections run from top to bottom: behavior, the wait time curve, then the create controls.
 */
public class NewWaitActionPnl extends APropEditPanel<WaitActionBuilder> {
    private final CompactCurvePnl d_delayEditor;

    public NewWaitActionPnl() {
        super(WaitActionBuilder.WAIT_TIME_CHANGED);

        d_delayEditor = new CompactCurvePnl(Intl.intl("Wait Time:"), 1);
        // Edits in the curve editor are pushed to the builder through the default listener.
        addDefaultListener(d_delayEditor);

        guiPanel delayRow = new guiPanel();
        GridBagHelper drh = new GridBagHelper(delayRow,false);
        // The weight of 1.0 lets the curve editor take the row's spare width.
        drh.addRow(Intl.intl("Wait Time:"), d_delayEditor, 1.0, 0);
        
        addSection(new BehaviorPnl<WaitActionBuilder>());
        addSeparator();
        addSection(delayRow);
        addSeparator();
        addSection(new ActionCreatePnl<WaitActionBuilder>());
    }
    
    @Override protected void updateFromProps(WaitActionBuilder builder) {
        // Loads the builder's wait time into the curve editor.
        d_delayEditor.setValue(builder.getWaitTime());
    }

    @Override protected void updateToProps(WaitActionBuilder builder) {
        builder.setWaitTime(d_delayEditor.getValue());
    }

}
