/*
 * Manages agent displays of one display type, handing them to a shared agent renderer instead of
 * adding them to a scene. Visibility, selection and general updates each gather the affected
 * displays and make one batched renderer call. Before the usual event handling, agents whose
 * profile changed are checked again, because the type's filter may now accept or reject them.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;

public class AgentDispMgr extends AMerlinDispMgr<EgressAgent, AgentDisplay> {
   private final AgentRenderer d_renderer;
   private final AgentDisplayType d_type;

   public Object getSelectionObj() {
      return null;
   }

   protected void addDisplays(ModelScene scene, Collection<? extends EgressAgent> objs,
                              Collection<AgentDisplay> newDisps) {
      // Selection is not set at creation; it is sent here in one batch once the renderer holds the
      // displays.
      d_renderer.addDisplays(newDisps);
      updateSelection(objs);
   }

   protected void removeDisplays(ModelScene scene, Collection<AgentDisplay> rmvDisps) {
      d_renderer.removeDisplays(rmvDisps);
   }

   protected AgentDisplay createDisplay(EgressAgent agent, boolean visible, boolean selected) {
      // Only visibility is applied at creation.
      AgentDisplay disp = new AgentDisplay(d_type, agent);
      disp.setVisible(visible);
      return disp;
   }

   public AgentDispMgr(MerlinData md, ModelScene scene, AgentRenderer renderer, //
                       AgentDisplayType dispType) {
      // The display type's filter decides which agents this manager covers.
      super(md, EgressAgent.class, dispType.getFilter(), new DefSceneFinder(scene));
      d_renderer = renderer;
      d_type = dispType;
   }

   public AABox getBoundingBox(Collection<EgressAgent> objs) {
      // Empty input gives an empty box; agents without a display are left out of the bounds.
      if (objs.isEmpty())
         return new AABox();

      Collection<AgentDisplay> disps = new ArrayList<>(objs.size());
      for (EgressAgent obj : objs) {
         AgentDisplay disp = getDisplay(obj);
         if (disp == null)
            continue;
         disps.add(disp);
      }
      return d_renderer.getBoundingBox(disps);
   }

   /**
    * Every agent passed must already have a display.
    */
   protected List<AgentDisplay> getAgentDisplays(Collection<? extends EgressAgent> agents) {
      List<AgentDisplay> out = new ArrayList<>(agents.size());
      for (EgressAgent agent : agents) {
         AgentDisplay disp = getDisplay(agent);
         assert disp != null;
         out.add(disp);
      }
      return out;
   }

   @Override
   public void update(Events eventDb) {
      Predicate<EgressAgent> filter = getFilter();
      // Skipped when the filter accepts everything, because a profile change then cannot move an
      // agent in or out.
      if (!Predicates.alwaysTrue(filter)) {
         // Profile changes may move agents in or out of this manager's filter
         IEventRecord<EgressAgent> channel = eventDb.getEvents(getType());
         List<EgressAgent> addDisps = new ArrayList<>(), rmvDisps = new ArrayList<>();
         for (EgressAgent agent : channel.getChangedObjs(EgressAgent.PROFILE)) {
            boolean hasDisp = getDisplay(agent) != null;
            boolean shouldHaveDisp = filter.test(agent);
            // E.g. an agent with a display whose new profile fails the filter goes to rmvDisps;
            // one without a display that now passes goes to addDisps.
            if (hasDisp != shouldHaveDisp) {
               if (hasDisp) {
                  rmvDisps.add(agent);
               } else {
                  addDisps.add(agent);
               }
            }
         }
         // Done before super.update, so its add, remove and update passes work on the corrected
         // set of displays.
         addDisplays(addDisps);
         removeDisplays(rmvDisps);
      }
      super.update(eventDb);
   }

   @Override
   public void updateDisplays(Collection<? extends EgressAgent> changed) {
      // Each agent is refreshed and its visibility set again, then all go to the renderer in one
      // general-change call, followed by one selection batch.
      for (EgressAgent agent : changed) {
         AgentDisplay disp = getDisplay(agent);
         disp.update();
         disp.setVisible(isVisible(agent));
      }
      d_renderer.agentsUpdated(getAgentDisplays(changed), AgentRenderer.CHANGE_GENERAL);
      updateSelection(changed);
   }

   /**
    * All refreshing goes through the batched collection overrides in this class, so the
    * single-object forms are not meant to be reached.
    */
   @Override
   protected void updateDisplay(EgressAgent obj, AgentDisplay disp) {
      assert false;
   }

   @Override
   protected void updateVisibility(Collection<? extends EgressAgent> objs) {
      // Each display's visibility is set first, then the renderer gets one visibility-change call
      // for the whole list.
      List<AgentDisplay> disps = new ArrayList<>(objs.size());
      for (EgressAgent obj : objs) {
         AgentDisplay disp = getDisplay(obj);
         assert disp != null;
         disp.setVisible(isVisible(obj));
         disps.add(disp);
      }
      d_renderer.agentsUpdated(disps, AgentRenderer.CHANGE_VISIBILITY);
   }

   @Override
   protected void updateVisibility(EgressAgent obj, AgentDisplay disp) {
      assert false;
   }

   @Override
   protected void updateSelection(Collection<? extends EgressAgent> objs) {
      Iterator<? extends EgressAgent> iter = objs.iterator();
      List<AgentDisplay> disps = new ArrayList<>(objs.size());

      // Selection states line up by index with disps, one entry per agent in iteration order.
      boolean[] selState = new boolean[objs.size()];
      int i = 0;
      while (iter.hasNext()) {
         EgressAgent agent = iter.next();
         AgentDisplay disp = getDisplay(agent);
         assert disp != null;
         disps.add(disp);
         selState[i++] = isSelected(agent);
      }
      d_renderer.updateAgentSelection(disps, selState);
   }

   @Override
   protected void updateSelection(EgressAgent obj, AgentDisplay disp) {
      assert false;
   }
}
