package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.WaitUntilActionBuilder;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/**
 * The sections run from top to bottom: behavior, the wait-until source, then the create controls.
 */
public class NewWaitUntilPnl extends APropEditPanel<WaitUntilActionBuilder> {
    private final WaitUntilSrcPnl d_waitEditor;

    public NewWaitUntilPnl() {
        super(WaitUntilActionBuilder.TRIGGER_TIME_CHANGED);

        d_waitEditor = new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));
        // Edits in the source editor are pushed to the builder through the default listener.
        addDefaultListener(d_waitEditor);

        guiPanel delayRow = new guiPanel();
        GridBagHelper drh = new GridBagHelper(delayRow,false);
        // The weight of 1.0 lets the editor take the row's spare width.
        drh.addRow(Intl.intl("Wait Until Time:"), d_waitEditor, 1.0, 0);
        
        addSection(new BehaviorPnl<WaitUntilActionBuilder>());
        addSeparator();
        addSection(delayRow);
        addSeparator();
        addSection(new ActionCreatePnl<WaitUntilActionBuilder>());
    }
    
    @Override protected void updateFromProps(WaitUntilActionBuilder builder) {
        d_waitEditor.setValue(builder.getWaitSrc());
    }

    @Override protected void updateToProps(WaitUntilActionBuilder builder) {
        // Writes the edited wait source back to the builder.
        builder.setWaitSrc(d_waitEditor.getValue());
    }

}
