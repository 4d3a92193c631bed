package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.function.Function;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.LibraryDlg;
import merlin.gui.ManagerDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

/**
 * Opens a manager dialog over every T under a root composite, with the objects sorted by name.
 */
public class EditObjects<T extends ICompElement> extends AMerlinOp {
  public static final UIHook UI_HOOK_PROFILE = new UIHook(new EditObjects<OccProfile>(
      OccProfile.PROP_NAME,
      new Function<MerlinData, Composite<? super OccProfile>>() {
        @Override public Composite<OccProfile> apply(MerlinData md) {
          return md.profiles;
        }},
        new BiConsumer<CompositeManager<OccProfile>, OccProfile>() {
          /**
           * Create and show a dialog allowing a user to create/edit an object from a {@link Composite} object.
           * @param init object to edit, or null to create a new object.
           */
          @Override public void accept(
              CompositeManager<OccProfile> manager, OccProfile init) {
            // create a dialog to edit an object of this type
            ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
            dlg.init(MerlinApp.getApp().getData(), manager, init);
            dlg.doModal();
          }}, OccProfile.class),
          Intl.intl("Edit &Profiles..."));
  public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new EditObjects<VehicleShape>(
      VehicleShape.PROP_NAME,
      new Function<MerlinData, Composite<? super VehicleShape>>() {
        @Override public Composite<VehicleShape> apply(MerlinData md) {
          return md.vehicleShapes;
        }},
        new BiConsumer<CompositeManager<VehicleShape>, VehicleShape>() {
          /**
           * Create and show a dialog allowing a user to create/edit a vehicleShape object from a {@link Composite} object.
           * @param init vehicle shape to edit, or null to create a new shape.
           */
          @Override public void accept(
              CompositeManager<VehicleShape> manager, VehicleShape init) {
            // create a dialog to edit an object of this type
            VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
            dlg.init(MerlinApp.getApp().getData(), manager, init);
            dlg.doModal();
          }}, VehicleShape.class),
          Intl.intl("Edit Vehicle Shapes..."));
  public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new EditObjects<AssistedEvacTeam>(
      AssistedEvacTeam.PROP_NAME,
      new Function<MerlinData, Composite<? super AssistedEvacTeam>>() {
        @Override public Composite<AssistedEvacTeam> apply(MerlinData md) {
          return md.assistedEvacTeams;
        }},
        new BiConsumer<CompositeManager<AssistedEvacTeam>, AssistedEvacTeam>() {
          /**
           * Create and show a dialog allowing a user to create/edit an assisted evacuation team from a {@link Composite} object.
           * @param init team to edit, or null to create a new team.
           */
          @Override public void accept(
              CompositeManager<AssistedEvacTeam> manager, AssistedEvacTeam init) {
            // create a dialog to edit an object of this type
            AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
            dlg.init(MerlinApp.getApp().getData(), manager, init);
            dlg.doModal();
          }}, AssistedEvacTeam.class),
          Intl.intl("Edit Assisted Evacuation Teams..."));
  public static final UIHook UI_HOOK_OCC_GROUP_TYPES = new UIHook(new EditObjects<OccGroupTypeObj>(
      OccGroupTypeObj.PROP_NAME,
      new Function<MerlinData, Composite<? super OccGroupTypeObj>>() {
        @Override public Composite<OccGroupTypeObj> apply(MerlinData md) {
          return md.occGroupTypes;
        }},
        new BiConsumer<CompositeManager<OccGroupTypeObj>, OccGroupTypeObj>() {
          /**
           * Create and show a dialog allowing a user to create/edit a movement group template from a {@link Composite} object.
           * @param init template to edit, or null to create a new template.
           */
          @Override public void accept(
              CompositeManager<OccGroupTypeObj> manager, OccGroupTypeObj init) {
            // create a dialog to edit an object of this type
            OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
            dlg.init(MerlinApp.getApp().getData(), manager, init);
            dlg.doModal();
          }}, OccGroupTypeObj.class),
          Intl.intl("Edit Movement Group Templates..."));

          /**
           * Uses the profile root, but opens the library dialog and ignores both the manager and
           * the init object.
           */
          public static final UIHook UI_HOOK_LIBRARIES = new UIHook(new EditObjects<OccProfile>(
              OccProfile.PROP_NAME,
              new Function<MerlinData, Composite<? super OccProfile>>() {
                @Override public Composite<OccProfile> apply(MerlinData md) {
                  return md.profiles;
                }},
                (manager, profile) -> new LibraryDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData()).doModal(),
              OccProfile.class),
              Intl.intl("Edit Profile Libraries..."));

  private Object d_propName;
  private Function<MerlinData, Composite<? super T>> d_getRoot;
  private BiConsumer<CompositeManager<T>, T> d_createDlg;
  private Class<T> d_clazz;

  public EditObjects(
      Object propName,
      Function<MerlinData, Composite<? super T>> getRoot,
      BiConsumer<CompositeManager<T>, T> createDlg,
      Class<T> clazz) {
    d_propName = propName;
    d_getRoot = getRoot;
    d_createDlg = createDlg;
    d_clazz = clazz;
  }
  @Override
  public void run(MerlinApp app, final MerlinData md) {
    final Composite group = d_getRoot.apply(md);
    // A null init means no existing object is passed to the dialog.
    editObject(app, md, null, d_propName, group, d_createDlg, d_clazz);
  }

  /**
   * Create and show a dialog allowing a user to create/edit an object from a {@link Composite} object.
   * @param <T> type of object
   * @param <TDlg> type of object dialog
   * @param init object to edit, or null to create a new object.
   * @param propName property key used to retrieve each object's name for sorting.
   * @param group object {@link Composite}
   * @param createDlg factory to create the corresponding dialog for the object to edit.
   */
  public static <T extends ICompElement, TDlg extends ManagerDlg<?, ?>> void editObject(
      MerlinApp app,
      final MerlinData md,
      final T init,
      final Object propName,
      final Composite<? extends ICompElement> group,
      final BiConsumer<CompositeManager<T>, T> createDlg,
      final Class<T> clazz) {
    // Deferred with uiLater, so this method returns before the dialog is shown. The manager is
    // also built when the deferred task runs.
    md.uiLater(new Runnable() {
      @Override public void run() {
        Comparator<T> cmp = new Comparator<T>() {
          @Override public int compare(T o1, T o2) {
            // Names must be non-null Strings. The comparison ignores case, so "Exit" and "exit"
            // sort as equal.
            String name1 = (String) o1.getProperty(propName);
            String name2 = (String) o2.getProperty(propName);
            return name1.compareToIgnoreCase(name2);
          }
        };
        CompositeManager<T> manager = new CompositeManager<T>(md, group, cmp, clazz);
        createDlg.accept(manager, init);
      }});
  }

  public static class CompositeManager<T extends ICompElement> implements ManagerDlg.IManager<T> {
    private final MerlinData d_md;
    private Collection<T> d_objs;
    private Comparator<T> d_cmp;

    public CompositeManager(MerlinData md, Composite<?> group, Comparator<T> cmp, Class<T> clazz) {
      d_md = md;
      // Holds whatever group.flatten returns for clazz at construction.
      d_objs = group.flatten(clazz);
      d_cmp = cmp;
    }
    @Override
    public String describe(T obj) {
      // Each accessor reads under the data read lock.
      d_md.beginRead();
      String name = obj.getName();
      d_md.endRead();
      return name;
    }
    @Override
    public Collection<T> getSorted() {
      d_md.beginRead();
      // The objects are copied before sorting, so d_objs is never reordered and each caller gets
      // its own list.
      ArrayList<T> objs = new ArrayList<>(d_objs);
      Collections.sort(objs, d_cmp);
      d_md.endRead();
      return objs;
    }
    @Override
    public int size() {
      d_md.beginRead();
      int sz = d_objs.size();
      d_md.endRead();
      return sz;
    }
  }
}
