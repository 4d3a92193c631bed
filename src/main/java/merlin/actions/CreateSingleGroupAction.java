/*
 * Creates one movement group from every deep-selected agent, and is enabled whenever at least one
 * agent is deep-selected. run reads the selection under a read lock and stops if
 * CreateGroupsAction.verifySingleBehavior rejects it. Otherwise it takes a write lock, builds a
 * group with the next generated name, and appends it to md.occGroups as one undo step.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class CreateSingleGroupAction extends AMerlinOp implements IEventObserver {
  public static final String
    actionName = Intl.intl("New Movement Group from Selection");
  public static final UIHook UI_HOOK = new UIHook(new CreateSingleGroupAction(), actionName);

  public CreateSingleGroupAction() {
    SelectionObserver.add(this, EgressAgent.class);
    update(null);
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    md.beginRead();
    final Set<EgressAgent> agents = md.selection.getDeepSelected(EgressAgent.class);
    // The read lock is released on both the rejecting and the continuing path.
    if(!CreateGroupsAction.verifySingleBehavior(agents, app)) {
      md.endRead();
      return;
    }
    md.endRead();

    md.beginWrite();
    final OccGroupObj newGroup = OccGroupObj.newGroup(md.occGroupNameGen.nextName(), agents, null, null);
    Undo.begin(actionName);
    // Using the current child count as the index appends the new group at the end.
    AddObject.add(md, md.occGroups, md.occGroups.getChildren().size(), new OccGroupObj[]{newGroup});
    Undo.end(md);
    md.endWrite();
  }

  @Override
  public void update(Events e) {
    // only act on EgressAgent leaf-level selected nodes.
    setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(EgressAgent.class));
  }
}
