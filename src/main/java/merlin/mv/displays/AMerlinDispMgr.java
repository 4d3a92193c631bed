/*
 * Keeps one display per model object of a given type and keeps those displays in step with model
 * change events. update filters a batch of events to the type and filter, then creates displays
 * for added objects and drops those for removed ones. It then splits changes into visibility-only,
 * selection-only and general refreshes, and finally re-applies visibility to all displays when a
 * floor's visibility or a matching display filter changed. A scene finder lists the scenes
 * displays may live in and filters which objects belong to each. Subclasses create displays and
 * may override how displays enter or leave a scene.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.mv.displays.scenefinders.ISceneFinder;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public abstract class AMerlinDispMgr<MerlinT, DisplayT extends IMerlinDisplay>
      implements IMerlinDispMgr<MerlinT> {
   private final MerlinData d_md;
   private final Class<MerlinT> d_type;
   private final Predicate<MerlinT> d_filter;
   private final ISceneFinder<MerlinT> d_sceneFinder;
   /**
    * Maps each managed object to its display; getObjs and getDisplays return live views of this
    * map.
    */
   private Map<MerlinT, DisplayT> d_dispMap = new LinkedIdentityHashMap<>();

   public Class<MerlinT> getType() {
      return d_type;
   }

   public MerlinData getData() {
      return d_md;
   }

   protected abstract DisplayT createDisplay(MerlinT obj, boolean visible, boolean selected);

   public Predicate<MerlinT> getFilter() {
      return d_filter;
   }

   /**
    * Flattens each display's displayable objects into one list for the scene.
    */
   protected List<IDisplayable> getDisplays(Collection<DisplayT> disps) {
      List<IDisplayable> objs = new ArrayList<>(disps.size());
      for (IMerlinDisplay disp : disps) {
         objs.addAll(Arrays.asList(disp.getDisplayObjs()));
      }
      return objs;
   }

   /**
    * Default adds the new displays' displayable objects to the scene; subclasses may route them
    * elsewhere.
    */
   protected void addDisplays(ModelScene scene, Collection<? extends MerlinT> objs,
                              Collection<DisplayT> newDisps) {
      scene.addObjects(getDisplays(newDisps));
   }

   protected void removeDisplays(ModelScene scene, Collection<DisplayT> rmvDisps) {
      scene.removeObjects(getDisplays(rmvDisps));
   }

   public AMerlinDispMgr(MerlinData md, Class<MerlinT> objType, ISceneFinder<MerlinT> sceneFinder) {
      // Accepts every object of the type.
      this(md, objType, Filters.acceptAll(), sceneFinder);
   }

   public AMerlinDispMgr(MerlinData md, Class<MerlinT> objType, //
                         Predicate<MerlinT> filter, ISceneFinder<MerlinT> sceneFinder) {
      d_md = md;
      d_sceneFinder = sceneFinder;
      d_type = objType;
      d_filter = filter;
   }

   @Override
   public void updateAll() {
      // Refreshes every object that currently has a display.
      updateDisplays(getObjs());
   }

   public DisplayT getDisplay(MerlinT obj) {
      return d_dispMap.get(obj);
   }

   public Collection<DisplayT> getDisplays() {
      return d_dispMap.values();
   }

   public Collection<MerlinT> getObjs() {
      return d_dispMap.keySet();
   }

   @Override
   public void update(Events changes) {
      // Events for other types, and objects the filter rejects, are dropped here.
      IEventRecord<MerlinT> merlinEvents = changes.getEvents(getType()).filter(d_filter);
      // Adds run before removals and both before updates, so updates see new displays and the
      // lookups skip objects whose displays were just removed.
      addDisplays(merlinEvents.getAddedObjs());
      removeDisplays(merlinEvents.getRemovedObjs());
      updateDisplays(merlinEvents);
      // A full visibility pass, since floor or filter changes can affect objects that have no
      // event of their own.
      if (updateVis(changes)) {
         updateVisibility(getObjs());
      }
   }

   // True if a display filter change affects this manager's type, or a floor (which hides what it holds)
   // was shown or hidden
   private boolean updateVis(Events changes) {
      if (changes.getEvents(Floor.class).containsChange(MerlinData.VISIBILITY))
         return true;
      for (EventChannel<?> chan : changes.getAffectedChannels(DisplayFilter.class)) {
         for (Object obj : chan.getChanges()) {
            // A display filter change carries a class; it matters when that class is this type or
            // a supertype of it.
            if (obj instanceof Class && ((Class<?>) obj).isAssignableFrom(getType()))
               return true;
         }
      }
      return false;
   }

   @Override
   public void addDisplays(Collection<? extends MerlinT> objs) {
      if (objs.isEmpty())
         return;

      // Each scene gets only the objects its filter accepts; the assertion requires that no object
      // already has a display, so at most one scene's filter may accept a given object.
      for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
         Collection<? extends MerlinT> tmp = theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
         Collection<DisplayT> newDisps = new ArrayList<>(tmp.size());
         for (MerlinT obj : tmp) {
            assert !d_dispMap.containsKey(obj);

            // Initial visibility and selection are read from the model data at creation.
            DisplayT disp = createDisplay(obj, isVisible(obj), isSelected(obj));
            d_dispMap.put(obj, disp);
            newDisps.add(disp);
         }
         addDisplays(scene, tmp, newDisps);
      }
   }

   @Override
   public void removeDisplays(Collection<? extends MerlinT> objs) {
      if (objs.isEmpty())
         return;

      // Every object passed must currently have a display; displays leave the map before they
      // leave any scene.
      Collection<DisplayT> appDisps = new ArrayList<>(objs.size());
      for (MerlinT obj : objs) {
         DisplayT disp = d_dispMap.remove(obj);
         assert disp != null;
         appDisps.add(disp);
      }
      // The display list is not split per scene, so every possible scene is asked to remove all of
      // them.
      for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
         removeDisplays(scene, appDisps);
      }
   }

   protected void updateDisplays(IEventRecord<? extends MerlinT> changes) {
      Set<? extends MerlinT> visChanged = changes.getChangedObjs(MerlinData.VISIBILITY);
      Set<? extends MerlinT> selChanged = changes.getChangedObjs(MerlinData.SELECTION_CHANGED);

      // A general refresh also sets visibility and selection, so objects with a general change are
      // taken out of the narrower sets, working on copies so the record's sets stay as they were;
      // e.g. an object with a geometry and a visibility change gets one full refresh only.
      Set<? extends MerlinT> changed = changes.getChangedNotOfType(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY);
      if (!changed.isEmpty()) {
         visChanged = new LinkedIdentityHashSet<>(visChanged);
         visChanged.removeAll(changed);
         selChanged = new LinkedIdentityHashSet<>(selChanged);
         selChanged.removeAll(changed);
      }
      updateVisibility(visChanged);
      updateSelection(selChanged);
      updateDisplays(changed);
   }

   public void updateDisplays(Collection<? extends MerlinT> objs) {
      for (MerlinT obj : objs) {
         DisplayT disp = getDisplay(obj);
         // Objects without a display, such as those no scene filter accepts, are skipped.
         if (disp == null)
            continue;
         updateDisplay(obj, disp);
      }
   }

   protected void updateDisplay(MerlinT obj, DisplayT disp) {
      disp.update();
      updateSelection(obj, disp);
      updateVisibility(obj, disp);
   }

   protected void updateVisibility(Collection<? extends MerlinT> objs) {
      for (MerlinT obj : objs) {
         DisplayT disp = getDisplay(obj);
         if (disp == null)
            continue;
         updateVisibility(obj, disp);
      }
   }

   protected void updateVisibility(MerlinT obj, DisplayT disp) {
      disp.setVisible(isVisible(obj));
   }

   protected boolean isVisible(MerlinT obj) {
      return d_md.isVisible(obj);
   }

   protected void updateSelection(Collection<? extends MerlinT> objs) {
      for (MerlinT obj : objs) {
         DisplayT disp = getDisplay(obj);
         if (disp == null)
            continue;
         updateSelection(obj, disp);
      }
   }

   protected void updateSelection(MerlinT obj, DisplayT disp) {
      disp.setSelected(isSelected(obj));
   }

   protected boolean isSelected(MerlinT obj) {
      // Proxy selection also shows the display as selected.
      return d_md.selection.isSelected(obj) || d_md.selection.isProxySelected(obj);
   }

   @Override
   public void removeAll() {
      // Runs the removal hook for this scene's displays, then clears the scene, and only after all
      // scenes forgets every display.
      for (ModelScene s : d_sceneFinder.getPossibleScenes()) {
         removeDisplays(s, getDisplays(s, getObjs()));
         s.removeAllObjects();
      }
      d_dispMap.clear();
   }

   /**
    * Keeps input order and returns only objects the scene's filter accepts that also have a
    * display.
    */
   protected List<DisplayT> getDisplays(ModelScene scene, Collection<? extends MerlinT> objs) {
      Collection<? extends MerlinT> tmp =
            theUtil.filter(objs, getType(), d_sceneFinder.getFilter(scene));
      List<DisplayT> out = new ArrayList<DisplayT>(tmp.size());
      for (MerlinT obj : tmp) {
         DisplayT disp = d_dispMap.get(obj);
         if (disp == null)
            continue;
         out.add(disp);
      }
      return out;
   }

   @Override
   public void removeFromScene(Collection<? extends MerlinT> objs) {
      for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
         removeDisplays(scene, getDisplays(scene, objs));
      }
   }

   @Override
   public void addToScene(Collection<? extends MerlinT> objs) {
      for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
         addDisplays(scene, objs, getDisplays(scene, objs));
      }
   }

   @Override
   public void setTransform(Matrix4d m) {
      for (ModelScene s : d_sceneFinder.getPossibleScenes()) {
         s.setTransform(m);
      }
   }
}
