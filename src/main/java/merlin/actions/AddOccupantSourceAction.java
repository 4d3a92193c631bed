/*
 * Creates an occupant source for each selected door and for each selected occupiable egress
 * component that occsAllowedFilter accepts. At construction the action observes data events, and
 * update enables it only while such a target is selected. run gathers the targets under a write
 * lock inside one undo step and passes them to addOccSources, which appends one source per object
 * to data.occSources.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccSourceBuilder;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class AddOccupantSourceAction extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(
      new AddOccupantSourceAction(), Intl.intl("Add Occupant Source"));
  public AddOccupantSourceAction(){
    // UI_HOOK builds an instance while the class is being initialized, so the application and its
    // data must already exist at that point.
    MerlinApp.getApp().getData().getEvents().addObserver(this);
    update(null);
  }  
  @Override
  public void run(MerlinApp app, MerlinData data) {
    INameGenerator gen = data.occSourceNameGen;
    data.beginWrite();
    try{
      Undo.begin(Intl.intl("New Occupants Source"));
      try{
        List egress_objs = new ArrayList<>();
        egress_objs.addAll(data.selection.flatten(EgressDoor.class));
        egress_objs.addAll(data.selection.flatten(IEgressOccupiable.class).stream()
            .filter(OccSourceObj.occsAllowedFilter()).collect(Collectors.toList()));
        addOccSources(data, gen, egress_objs);
      } finally {
        // Undo.end sits in a finally block, so the undo step is closed even if creating a source
        // throws.
        Undo.end(data);
      }
    } finally {
      data.endWrite();
    }
  }
  
  @Override
  public void update(Events events) {
    MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
    boolean enabled = !sel.flatten(EgressDoor.class).isEmpty() || 
        sel.flatten(IEgressOccupiable.class).stream().anyMatch(OccSourceObj.occsAllowedFilter());
    setEnabled(enabled);
  }

  public static void addOccSources(MerlinData data, INameGenerator gen, Collection<? extends IEgressComp> objs){
    List occSrcLst = new ArrayList<>(objs.size());
    for(IEgressComp obj : objs){
      occSrcLst.add(OccSourceBuilder.createOccSourceObj(data, null, obj, gen));
      // The generator advances after each source, so every object is built with the generator in a
      // new state.
      gen.nextName();
    }
    // Inserting at the current member count appends the new sources after the existing ones.
    AddObject.add(data, data.occSources, data.occSources.getMembers().size(), occSrcLst);
  }
}
