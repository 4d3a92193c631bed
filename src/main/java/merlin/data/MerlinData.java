/*
 * Holds the whole model: floors, imported geometry, occupants, profiles, cameras, materials and
 * the other top-level collections, plus the name generators and unit system. A read-write lock
 * guards the data: workers write through beginWrite/endWrite and readers wrap their access in
 * beginRead/endRead. Change notifications pass through MerlinEvents, which moves them onto the
 * event dispatch thread. There it updates topology, deselects removed objects, records the
 * modified state, and then notifies observers under the read lock. It also finds valid occupant
 * placements by casting a vertical segment through occupiable geometry and testing agent overlap
 * and wall boundaries.
 */
package merlin.data;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.BackupHandler;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.camera.CameraList;
import merlin.data.egress.EgressTopology;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.events.EventUtil;
import merlin.events.NonModifyingEvent;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.BitOptions;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TaskProgress;

/**
 * Top-level model data for Merlin.
 * 
 */
public class MerlinData extends Mediator implements Serializable, IMerlinObj {
	public static final long serialVersionUID = 1L;
	public static final boolean PROFILE_EVENTS = false;
	
	//Top-level events
	public static final Object MODEL_RESET = "MODEL_RESET"; //New empty model
	public static final Object MODEL_LOADED = "MODEL_LOADED"; //After load
	public static final Object MODEL_BACKUP_RESTORED = "MODEL_BACKUP_RESTORED"; //After backup is restored.
	public static final Object MODEL_SAVED = "MODEL_SAVED";
	public static final Object MODIFIED_CHANGED = "MODIFIED_CHANGED";
	/**
	 * Wrapped in NonModifyingEvent rather than a plain string, like UNITSYSTEM_CHANGED and
	 * PREFS_CHANGED; ModifiedListener only counts changes accepted by
	 * EventUtil.acceptOnlyModifying().
	 */
	public static final Object SELECTION_CHANGED = new NonModifyingEvent("SELECTION_CHANGED");
	public static final Object MESH_CHANGED = "MESH_CHANGED";
	public static final Object VISIBILITY = "VISIBILITY";
	public static final Object CHILD_REMOVED = "CHILD_REMOVED";
	public static final Object CHILDREN_CHANGED = "CHILDREN_CHANGED";
	public static final Object CHILD_ADDED = "CHILD_ADDED";
	public static final Object PARENT_CHANGED = "PARENT_CHANGED";
	public static final Object UNITSYSTEM_CHANGED = new NonModifyingEvent("UNITSYSTEM_CHANGED");
	public static final Object SIM_PARAMS_CHANGED = "SIM_PARAMS_CHANGED";
	public static final Object PREFS_CHANGED = new NonModifyingEvent("PREFS_CHANGED");
	
	/** Color has changed */
	public static final Object COLOR = "MerlinData.COLOR";
	/** Opacity has changed */
	public static final Object OPACITY = "MerlinData.OPACITY"; 
	/** Building topology has changed */
	public static final Object TOPOLOGY = "TOPOLOGY";
	public static final Object CONNECTION = "CONNECTION";
	/** Whether an item has been enabled or disabled */
	public static final Object ENABLED = "ENABLED";

	/**
	 * Not serialized. reset and loadFrom set it to null, and getNewFilename and updateBackup read
	 * it under the read lock.
	 */
	public transient String filename = null; //filename associated with this
	/**
	 * Set to true by ModifiedListener when a modifying change arrives; cleared by reset and copied
	 * from the source model by loadFrom.
	 */
	public transient boolean modified = false;
	
	/**
	 * Not registered as an observer. fireNotice calls it directly, so the modified flag is updated
	 * before any observer is notified.
	 */
	private final transient IEventObserver d_modifiedListener = new ModifiedListener();
	
	/**
	 * setDomain binds the composites returned by getChildren. json appears here but not in
	 * getChildren, so setDomain binds it separately.
	 */
	public GeomComposite<ICompElement> sceneGeom;
	public FloorComposite floors;
	
	public OccProfileComp profiles;
	public VehicleShapeComp vehicleShapes;
	public AssistedEvacTeamComp assistedEvacTeams;
	public EgressAgentComp agents;
	public BehaviorRoot behaviors;
	public ElevatorRoot elevators;
	public CameraList cameras;
	public JsonGroup json;
	public MeasurementRegions regions;
	
	public OccSourceObj.OccSourceComp occSources;
	public OccGroupObj.OccGroupComp occGroups;
	public OccGroupTypeObj.OccGroupTypeComp occGroupTypes;
	
	public OccAreaMgr occAreas;
	/**
	 * getDefaultOccupancySpec copies these two defaults into every new OccupancySpec.
	 */
	public final int defaultOccSpacing = Occupancy.SPACING_RANDOM;
	public final IOccCount defaultOccCount = new ConstOccCount(0);
	public final FloorSort floorSortOptions;
	public final ViewProps viewProps;
	
	/**
	 * initNameGenerators creates each generator only when it is null, reset restarts its sequence,
	 * and loadFrom swaps in the loaded model's generator objects by reference.
	 */
	public INameGenerator roomNameGen;
	public INameGenerator doorNameGen;
	public INameGenerator stairNameGen;
	public INameGenerator rampNameGen;
	public INameGenerator blockageNameGen;
	public IOccNameGen occNameGen;
	public SequentialNameGen profNameGen;
	public INameGenerator vehicleShapeNameGen;
	public INameGenerator assistedEvacTeamNameGen;
	public INameGenerator cameraNameGen;
	public INameGenerator cameraTourNameGen;
	public INameGenerator densityNameGen;
	public INameGenerator occSourceNameGen;
	public INameGenerator occGroupNameGen;
	public INameGenerator occGroupTypeNameGen;
	
	public MerlinSelectionModel selection = new MerlinSelectionModel();
	public transient MerlinHierarchy hierarchy = new MerlinHierarchy();
	
	public Proxies proxies;
	public SimParams simParams;
	
	public MaterialDB materials;
	
	/**
	 * Built in the constructor from this instance and not serialized.
	 */
	public final transient GeomLocation geomLocation;
	public final transient AgentOverlapDetector agentOverlapDetector;
	public final transient EgressTopology topology;
	public final transient DisplayFilter displayFilter;
	public final transient ModelBackup backup;

	/**
	 * Created only when the constructor is asked for backup support.
	 */
	private transient BackupEvtListener d_backupListener;
	/**
	 * Transient, and left null by the constructor until setInitialUnitSystem or setUnitSystem
	 * runs. d_unitSystemInt is the serialized form: 0 for the SIUS instance and 1 for any other
	 * system.
	 */
	private transient UnitSystem d_unitSystem;
	private int d_unitSystemInt = 0;
	
	/**
	 * Construction order matters. The composites come first, then the event object, because
	 * setDomain iterates getChildren and calls getEvents(). The helpers that take this come after
	 * setEvents. The backup listener is registered last, and updateBackup then applies the current
	 * preferences once.
	 */
	public MerlinData(boolean withBackup) {
		backup = new ModelBackup("Pathfinder", "pth", new BackupHandler());
				
		sceneGeom = new GeomComposite<ICompElement>( Intl.intl("Imported Geometry"));
		floors = new FloorComposite();
		profiles = new OccProfileComp();
		vehicleShapes = new VehicleShapeComp();
		assistedEvacTeams = new AssistedEvacTeamComp();
		agents = new EgressAgentComp(Intl.intl("Occupants"));
		behaviors = new BehaviorRoot();
		elevators = new ElevatorRoot();
		cameras = new CameraList(Intl.intl("Views"));
		json = new JsonGroup("");
		regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
		occSources = new OccSourceObj.OccSourceComp();
		occGroups = new OccGroupObj.OccGroupComp();
		occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
		
		occAreas = new OccAreaMgr();
		
		// Must be installed before setDomain, pauseUpdates or the backup listener touch
		// getEvents().
		setEvents( new MerlinEvents() );
		
		initNameGenerators();
		
		floorSortOptions = new FloorSort();
		floorSortOptions.setDomain(this);
		viewProps = new ViewProps();
		viewProps.setDomain( this );
		geomLocation = new GeomLocation(this);
		agentOverlapDetector = new AgentOverlapDetector(this);
		topology = new EgressTopology(this);
		displayFilter = new DisplayFilter(this);
		
		// With no running Application, matDir stays null and MaterialDB receives null instead of
		// the install's lib directory.
		File matDir = null;
		Application app = Application.getApp();
		if(app != null) {
			matDir = new File(Application.getApp().getInstallDir(),"lib");
		}
		materials = new MaterialDB(matDir, Intl.intl("Materials"));
		proxies = new Proxies();
		simParams = new SimParams();
		
		// Runs after every member of getChildren has been constructed, since it calls setDomain on
		// each one.
		setDomain();
		
		if( withBackup ) {
			d_backupListener = new BackupEvtListener();
			getEvents().addObserver(d_backupListener);
			updateBackup();
		}
	}
	
	/**
	 * Cloning is not supported: with assertions enabled the call fails, otherwise it returns null.
	 */
	@Override
	public Object clone() {
		assert(false);
		return null;
	}
	
	/**
	 * A ReentrantReadWriteLock, so one thread may take the read lock more than once, and a
	 * write-lock holder may also take the read lock (which downgradeWriteLock relies on).
	 */
	private final transient ReadWriteLock d_lock = new ReentrantReadWriteLock();
	public void beginRead() {
		d_lock.readLock().lock();
	}
	public void endRead() {
		d_lock.readLock().unlock();
	}
	/**
	 * Updates are paused before locking so that events raised during the write are batched until
	 * endWrite.
	 */
	public void beginWrite() {
		// fireNotification hands work to the event thread with invokeAndWait, and that work takes
		// the write lock, so a writer on the event thread would block against itself.
		assert(!EventQueue.isDispatchThread()) : "Workers should not be run from the event queue thread except at program termination.";
		
		pauseUpdates();
		d_lock.writeLock().lock();
	}
	/**
	 * The lock is released before resuming. If resuming fires the batched notification, fireNotice
	 * on the event thread can take the write lock while the worker waits in ui().
	 */
	public void endWrite() {
		d_lock.writeLock().unlock();
		resumeUpdates();
	}
	
	/** atomically downgrade write lock to a read lock */
	public void downgradeWriteLock() {
		d_lock.readLock().lock();
		d_lock.writeLock().unlock();
	}
	
	/** Not atomic: releases the read lock before acquiring the write lock. */
	public void upgradeReadLock() {
		d_lock.readLock().unlock();
		d_lock.writeLock().lock();
	}
	
	/**
	 * Gathers connectors from every IEgressComp under floors into one list, then keeps those whose
	 * isExit() is true. Returns a new list, which is empty when there are none. Takes no lock
	 * itself.
	 */
	public List<IEgressConnector> getAllExits() {
		List<IEgressConnector> allConnectors = new ArrayList<IEgressConnector>();
		for(IEgressComp comp : floors.getDeepMembers(IEgressComp.class)) {
			comp.getConnectors(allConnectors);
		}
		
		List<IEgressConnector> exits = new ArrayList<IEgressConnector>();
		for(IEgressConnector con : allConnectors) {
			if(con.isExit()) {
				exits.add( con );
			}
		}
		return exits;
	}
	
	/** Does not hold the model lock. */
	public <T> T ui(final Callable<T> callable) throws CancellationException {
		try {
			if( EventQueue.isDispatchThread() ) {
				return callable.call();
			} else {
				final Object[] r = new Object[1];
				EventQueue.invokeAndWait(() -> {
					// call() sends non-cancellation failures to MerlinApp.crash itself, so only a
					// CancellationException can escape the lambda; invokeAndWait then wraps it in
					// the InvocationTargetException handled below.
					r[0] = call(callable);
				});
				return (T)r[0];
			}
		} catch(CancellationException ex) {
			throw ex;
		} catch(InvocationTargetException ex) {
			// Unwraps a cancellation raised on the event thread so the caller sees the same
			// exception type as in the inline case.
			if(ex.getCause() instanceof CancellationException)
				throw (CancellationException)ex.getCause();
			MerlinApp.crash(ex);
			return null;
		} catch(Throwable t) {
			// Also catches InterruptedException from invokeAndWait and any failure of an inline
			// callable.
			MerlinApp.crash(t);
			return null;
		}
	}
	
	/** Does not hold the model lock. */
	public void ui(final Runnable runnable) throws CancellationException {
		try {
			if( EventQueue.isDispatchThread() ) {
				runnable.run();
			} else {
				EventQueue.invokeAndWait(runnable);
			}
		} catch(CancellationException ex) {
			throw ex;
		} catch(InvocationTargetException ex) {
			if(ex.getCause() instanceof CancellationException)
				throw (CancellationException)ex.getCause();
			MerlinApp.crash(ex);
		} catch(Throwable t) {
			MerlinApp.crash(t);
		}
	}
	
	/**
	 * Should be called from a worker thread.
	 */
	public void uiLater(final Runnable runnable) {
		assert( !EventQueue.isDispatchThread() );
		EventQueue.invokeLater(runnable);
	}
	
	/**
	 * Lets only a CancellationException escape; every other Throwable is passed to MerlinApp.crash
	 * and turned into null.
	 */
	private <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch(CancellationException ex) {
			throw ex;
		} catch(Throwable t) {
			MerlinApp.crash(t);
			return null;
		}
	}
	
	/**
	 * Updates are paused so the domain assignments produce one batched notification. selection,
	 * json, floorSortOptions and viewProps are not in getChildren, so each is bound individually.
	 */
	public void setDomain() {
		pauseUpdates();
		for(IMerlinObj obj : getChildren()) {
			obj.setDomain(this, this);
		}
		this.selection.setDomain(this);
		this.json.setDomain(this);
		this.floorSortOptions.setDomain(this);
		this.viewProps.setDomain(this);
		resumeUpdates();
	}
	
	/**
	 * Only fills nulls, so a generator already present, such as one read with the model, keeps its
	 * counter. For example, roomNameGen gets prefix Intl.intl("Room") with argument 2, and
	 * occNameGen gets an empty prefix with 5.
	 */
	public void initNameGenerators() {
		if(this.roomNameGen == null)
			this.roomNameGen = new SequentialNameGen(Intl.intl("Room"),2); 
		if(this.doorNameGen == null)
			this.doorNameGen = new SequentialNameGen(Intl.intl("Door"),2);
		if(this.stairNameGen == null)
			this.stairNameGen = new SequentialNameGen(Intl.intl("Stair"),2);
		if(this.rampNameGen == null)
			this.rampNameGen = new SequentialNameGen(Intl.intl("Ramp"),2);
		if(this.blockageNameGen == null)
			this.blockageNameGen = new SequentialNameGen(Intl.intl("Blockage"),2);
		if(this.occNameGen == null)
			this.occNameGen = new SeqOccNameGen("",5);
		if(this.profNameGen == null)
			this.profNameGen = new SequentialNameGen(Intl.intl("Profile"),2);
		if(this.vehicleShapeNameGen == null)
			this.vehicleShapeNameGen = new SequentialNameGen(Intl.intl("VehicleShape"),2);
		if(this.assistedEvacTeamNameGen == null)
			this.assistedEvacTeamNameGen = new SequentialNameGen(Intl.intl("AETeam"),2);
		if(this.cameraNameGen == null)
			this.cameraNameGen = new SequentialNameGen(Intl.intl("View"),2);
		if(this.cameraTourNameGen == null)
			this.cameraTourNameGen = new SequentialNameGen(Intl.intl("Tour"),2);
		if(this.densityNameGen == null)
			this.densityNameGen = new SequentialNameGen(Intl.intl("Region"),2);
		if(this.occSourceNameGen == null)
			this.occSourceNameGen = new SequentialNameGen(Intl.intl("OccSource"),2);
		if(this.occGroupNameGen == null)
			this.occGroupNameGen = new SequentialNameGen(Intl.intl("MovementGroup"),2);
		if(this.occGroupTypeNameGen == null)
			this.occGroupTypeNameGen = new SequentialNameGen(Intl.intl("MovementGroupTemplate"),2);
	}
	
	/**
	 * Resets to an empty model.
	 * <p>
	 * <b>Threading Note:</b> The caller should NOT hold the document's lock, 
	 * as the work will be done in the SwingUtilities event dispatching thread, 
	 * or an ensuing deadlock may occur. */					
	public void reset() {
		// Paused so the many clears below reach observers as one notification when resumeUpdates
		// runs.
		pauseUpdates();

		floors.reset();
		profiles.reset();
		vehicleShapes.reset();
		assistedEvacTeams.reset();
		agents.clear();
		behaviors.reset();
		elevators.clear();
		sceneGeom.clear();
		selection.clear();
		occNameGen.reset();
		densityNameGen.reset();
		vehicleShapeNameGen.reset();
		assistedEvacTeamNameGen.reset();
		occSourceNameGen.reset();
		occGroupNameGen.reset();
		occGroupTypeNameGen.reset();
		roomNameGen.reset();
		doorNameGen.reset();
		stairNameGen.reset();
		rampNameGen.reset();
		blockageNameGen.reset();
		
		simParams.reset();
		displayFilter.reset();
		floorSortOptions.reset();
		viewProps.reset();
		materials.reset();
		
		cameras.clear();
		cameraNameGen.reset();
		json.clear();
		regions.clear();
		occSources.clear();
		occGroups.clear();
		occGroupTypes.clear();
		
		// Cleared before MODIFIED_CHANGED fires. ModifiedListener gives that explicit event
		// priority, so it passes false to the backup instead of marking the model modified because
		// of the clears above.
		modified = false;
		getEvents().changed(this, new Object[] { MerlinData.MODIFIED_CHANGED });
		getEvents().changed(this, new Object[] { MODEL_RESET });
		resumeUpdates();
		modified = false;
		filename = null;
		
		System.gc(); //GC the old materials
	}
	
	/**
	 * After selection.restoreFrom, the selection can hold the source model's container objects. If
	 * one is selected, it is swapped for the matching container of this model.
	 */
	private void replaceInSel(Object oldObj, Object newObj) {
		if(selection.isSelected(oldObj)) {
			selection.deselect(oldObj);
			selection.select(newObj);
		}
	}
	
	/**
	 * Restores each collection into this instance's existing containers, so the field objects keep
	 * their identity for observers. The displayFilter and spatial locator are reset first so their
	 * state does not carry over from the old model. Name generators are taken by reference from
	 * data, the unit system goes through setUnitSystem (firing UNITSYSTEM_CHANGED), and modified
	 * is copied and announced. filename is cleared, leaving any naming to the caller.
	 */
	public void loadFrom(MerlinData data) {
		
		pauseUpdates();
		displayFilter.reset();
		geomLocation.getLocator().reset();
		
		sceneGeom.restoreFrom(data.sceneGeom);
		floors.restoreFrom(data.floors);
		profiles.restoreFrom(data.profiles);
		vehicleShapes.restoreFrom(data.vehicleShapes);
		assistedEvacTeams.restoreFrom(data.assistedEvacTeams);
		agents.restoreFrom(data.agents);
		behaviors.restoreFrom(data.behaviors);
		elevators.restoreFrom(data.elevators);
		cameras.restoreFrom(data.cameras);
		json.restoreFrom(data.json);
		regions.restoreFrom(data.regions);
		occSources.restoreFrom(data.occSources);
		occGroups.restoreFrom(data.occGroups);
		occGroupTypes.restoreFrom(data.occGroupTypes);
		
		// Selection is restored only after all collections, so selected objects exist in this
		// model, and then each top-level container is remapped.
		selection.restoreFrom(data.selection);
		replaceInSel(data.agents, agents);
		replaceInSel(data.behaviors, behaviors);
		replaceInSel(data.elevators, elevators);
		replaceInSel(data.sceneGeom, sceneGeom);
		replaceInSel(data.floors, floors);
		replaceInSel(data.profiles, profiles);
		replaceInSel(data.vehicleShapes, vehicleShapes);
		replaceInSel(data.assistedEvacTeams, assistedEvacTeams);
		replaceInSel(data.cameras, cameras);
		replaceInSel(data.json, json);
		replaceInSel(data.regions, regions);
		replaceInSel(data.occSources, occSources);
		replaceInSel(data.occGroups, occGroups);
		replaceInSel(data.occGroupTypes, occGroupTypes);
		
		simParams.restoreFrom(data.simParams);
		
		occNameGen = data.occNameGen;
		roomNameGen = data.roomNameGen;
		doorNameGen = data.doorNameGen;
		stairNameGen = data.stairNameGen;
		rampNameGen = data.rampNameGen;
		blockageNameGen = data.blockageNameGen;
		cameraNameGen = data.cameraNameGen;
		densityNameGen = data.densityNameGen;
		occSourceNameGen = data.occSourceNameGen;
		occGroupNameGen = data.occGroupNameGen;
		occGroupTypeNameGen = data.occGroupTypeNameGen;
		floorSortOptions.restoreFrom( data.floorSortOptions );
		viewProps.restoreFrom(data.viewProps);
		materials.loadFrom(data.materials);
		
		setUnitSystem(data.getUnitSystem());
		
		this.modified = data.modified;
		getEvents().changed(this, new Object[]{MerlinData.MODIFIED_CHANGED});
		getEvents().changed(this, new Object[]{MerlinData.MODEL_LOADED});

		resumeUpdates();
		
		filename = null;
		
		System.gc(); //GC the old materials
	}
	
	/**
	 * Returns the model's file name without extension (or "untitled" if it has
	 * never been saved) with the given extension appended.
	 */
	public String getNewFilename(String ext) {
		beginRead();
		try {
			return this.filename == null ? Intl.intl("untitled")+ext 
					: guiUtil.getFileNameNoExt(this.filename) + ext;
		} finally {
			endRead();
		}
	}
	
	/**
	 * Builds a new spec on every call, with random spacing and a constant count of 0, so callers
	 * may modify it freely.
	 */
	public OccupancySpec getDefaultOccupancySpec() {
		OccupancySpec spec = new OccupancySpec();
		spec.setSpacing(defaultOccSpacing);
		spec.setOccCount(defaultOccCount);
		return spec;
	}
	
	/**
	 * Brings the agent-overlap and geometry-location searches up to date for objects marked dirty,
	 * before queries such as findValidOccLocation use them.
	 */
	public void updateSearches() {
		agentOverlapDetector.updateDirty();
		geomLocation.updateDirty();
	}
	
	public void updateTopology() {
		topology.update();
	}
	
	/**
	 * Prints the frames from index 3 onward, leaving out the first three.
	 */
	private static void printStackTrace(Thread thread) {
		StackTraceElement[] stack = thread.getStackTrace();
		for(int i=3; i<stack.length; i++) {
			System.err.println("\t"+stack[i]);
		}
	}
	
	public Floor activeFloor() {
		return floors.getActive();
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return Arrays.asList(
				new Composite[]{ this.materials, this.cameras, this.sceneGeom, 
				this.profiles, this.vehicleShapes, this.assistedEvacTeams, 
				this.behaviors, this.occSources, this.agents, this.occGroups, this.occGroupTypes,
				this.elevators, this.floors, this.regions}
				);
	}

	@Override
	public MerlinData getDomain() {
		return this;
	}

	/**
	 * The model is its own domain root, so both setDomain overloads ignore their arguments.
	 */
	@Override
	public void setDomain(MerlinData doc, IMerlinObj parent) {
		//Do nothing
	}
	
	@Override
	public void setDomain(MerlinData doc) {
		//Do nothing
	}
	
	@Override
	public boolean changedEvt(Object... evt) {
		return false;
	}

	public void pauseUpdates() {
		getEvents().pause();
	}
	
	public boolean resumeUpdates() {
		return getEvents().resume();
	}
	
	public AgentOverlapDetector getOverlapDetector() {
		return agentOverlapDetector;
	}
	
	
	/** 
	 * Find a valid location for an agent located at point,
	 * within its room (if it has one). Searches from just above the point
	 * down by the occupant diameter.
	 */
	public OccLocation findValidOccLocation(final OccProfile.OccShape shape, 
			final Point3d point, final UnitDouble occDiameter, 
			final double clearance, int options, Predicate<IEgressOccupiable> occupiableFilter) {
		return findValidOccLocation(shape, point, occDiameter, clearance, 
				options, occupiableFilter, Filters.alwaysFalse());
	}
	
	/**
	 * Scans straight down from just above the point. For example, a point at z = 3.0 with a 0.5
	 * diameter gives a segment from z = 3.000001 to z = 2.5. If that finds nothing, or the first
	 * hit forbids occupants, the point itself is tested with no occupiable and boundaries
	 * suppressed. In that case only agent overlap is checked, and the result's room is null.
	 */
	public OccLocation findValidOccLocation(final OccProfile.OccShape shape, 
			final Point3d point, final UnitDouble occDiameter, 
			final double clearance, int options, Predicate<IEgressOccupiable> occupiableFilter, Predicate<EgressAgent> agentFilter) {
		
		// Converts the diameter into the geometry's length unit so it matches the point
		// coordinates.
		double occDiameter2 = occDiameter.getValue(Geometry.LENGTH_UNIT);
		
		// The 1e-6 lift lets a floor surface lying exactly at point.z still be crossed by the
		// segment.
		Point3d p1 = new Point3d(point.x, point.y, point.z + 1e-6);
		Point3d p2 = new Point3d(p1.x, p1.y, point.z-occDiameter2);
		
		OccLocation validLocation = findValidOccLocation(shape, p1, p2, occDiameter, 
				clearance, options, occupiableFilter, agentFilter);
		
		if(validLocation == null) {
			validLocation = getValidOccLoc(shape, null, point, occDiameter2*0.5, 
					clearance, options|FOPT_SUPPRESS_BOUNDARIES, 
					occupiableFilter, agentFilter);
		}
		
		return validLocation;
	}
	
	/**
	 * Valid if: lies within room, doesn't overlap agents, doesn't overlap walls.
	 * 
	 * @param p1 Top point
	 * @param p2 Bottom point
	 */
	public OccLocation findValidOccLocation(final OccProfile.OccShape shape, 
			final Point3d p1, final Point3d p2, final UnitDouble occDiameter, 
			final double clearance, int options, Predicate<IEgressOccupiable> occupiableFilter, Predicate<EgressAgent> agentFilter) {
		
		// Runs under the read lock. Hits come back nearest p1 first, so with p1 on top the highest
		// surface is tried first. The first location with a room, no wall or agent overlap, and a
		// passing filter is returned. If none qualifies, the location at the highest hit is
		// returned. With no hits the result is null.
		double occDiameter2 = occDiameter.getValue(Geometry.LENGTH_UNIT);
		double circleRadius = occDiameter2*0.5;
		
		beginRead();
		try {
			// Passes 3 to the locator search when FOPT_VISIBLE_GEOM_ONLY is clear, and 0 when it
			// is set.
			int flags = (options & FOPT_VISIBLE_GEOM_ONLY) == 0 ? 
					3:0;
			Collection<Pair<IEgressOccupiable, Point3d>> isects = 
					findLineSegIsects(p1, p2, IEgressOccupiable.class, flags);
		
			//Iterate from high to low, stop after first valid; otherwise use the closest
			OccLocation closestIsectLoc = null;
			
			if(!isects.isEmpty()) {
				for(Pair<IEgressOccupiable, Point3d> pair : isects) {
					// A hit that disallows occupants ends the search with null, even if a lower
					// surface would be valid.
					if(!pair.v1.getOccupantsAllowed())
						return null;
					
					OccLocation location = getValidOccLoc(shape, pair.v1, pair.v2, 
							circleRadius, clearance, options, 	
							occupiableFilter, agentFilter);
					
					//If we find a valid occupiable, stop now and use it
					if(location.room != null && !location.overlapsWalls
							&& location.failsFilter == false 
							&& location.getOverlappingAgents().isEmpty()) {
						return location;
					}
					
					// Only the first, highest hit is kept as the fallback. For example, if the
					// upper room overlaps an agent and the lower room is clear, the lower one is
					// returned; if both fail, the upper one is returned.
					if(closestIsectLoc == null) {
						closestIsectLoc = location;
					}
				}
				
				assert(closestIsectLoc != null);
				return closestIsectLoc;
			}
			return null;
		} finally {
			endRead();
		}
	}
	
	
	/**
	 * Finds the intersections of the segment p1-p2 with geometry of the given type.
	 * 
	 * @return intersections ordered from closest to p1 to furthest
	 */
	private <T extends IMerlinGeomSrc> Collection<Pair<T, Point3d>> findLineSegIsects(final Point3d p1, final Point3d p2, final Class<T> type, int flags) {
		final Vector3d rayDirN = Util3D.vectorN(p1, p2);
		final Map<Double, Pair<T, Point3d>> isects = new TreeMap<Double, Pair<T, Point3d>>(); //order by squared distance from p1
		
		LineSegRTreeTest tester = new LineSegRTreeTest(p1, p2);
		IResult<IDisplayableGeomSrc> callbk = new IResult<IDisplayableGeomSrc>() {
			
			List<Point3d> d_points = new ArrayList<>();
			IIsectCollector d_isects = new IIsectCollector() {
				private final TaskProgress d_progress = new TaskProgress();
				public TaskProgress getProgress() {
					return d_progress;
				}
				public void addNonFace(Object comp, Point3d point, GeomType type) {
					d_points.add(point);
				}
				@Override
				public void addFace(Object comp, Point3d point, Supplier<IFace> faceSupplier, Supplier<Vector3d> normalSupplier, IPrimProps properties) {
					d_points.add(point);
				}
				@Override
				public void addInfinite(Object comp, Point3d point, GeomType type, IPrimitive primitive) {
					d_points.add(point);
				}
			};
			DefaultFilter d_filter = new DefaultFilter(new GeomType[] {
					GeomType.FACE});
			
			@Override
			public void mark(IDisplayableGeomSrc object, Containment contains) {
				// The locator reports every displayable source; objects of any other class are
				// skipped.
				if(!type.isInstance(object))
					return;
				// Cleared for each object so that points from a previous object are not credited
				// to this one.
				d_points.clear();
				type.cast(object).pickPoints(d_isects, d_filter, p1, p2, rayDirN, tester);
				for(Point3d p : d_points) {
					double t = p1.distanceSquared(p);
					isects.put(t, new Pair<T, Point3d>(type.cast(object), p));
				}
			}
		
			
		};
		geomLocation.getLocator().find(tester, callbk, flags);
		return isects.values();
	}
	
	/**
	 * Always computes agent overlap. failsFilter is true only when there is an occupiable and
	 * occupiableFilter rejects it. The wall test is skipped when there is no occupiable or
	 * FOPT_SUPPRESS_BOUNDARIES is set. A null shape or a cylinder is tested as a circle; any other
	 * shape is tested as the vehicle's polygon.
	 */
	private OccLocation getValidOccLoc(OccProfile.OccShape shape,
			IEgressOccupiable occupiable, Point3d p1, double circleRadius,
			double clearance, int options, 
			Predicate<IEgressOccupiable> occupiableFilter, Predicate<EgressAgent> agentFilter) {
		
		BitOptions boptions = new BitOptions(options);
		Collection<EgressAgent> overlappingAgents = agentOverlapDetector.detectOverlap(shape, p1, circleRadius, clearance, boptions.get(FOPT_ATTACHED_POSITIONS), agentFilter);
		boolean failsFilter = (occupiable != null && !occupiableFilter.test(occupiable));
  	boolean overlapsWalls = false;
  				
  	if(occupiable != null && !boptions.get(FOPT_SUPPRESS_BOUNDARIES)) {
  		if(shape == null || shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
  			Collection<? extends ICurve> boundaries = RoomUtil.findBoundaries(occupiable, new BoundingSphere(p1, circleRadius));
  			for(ICurve boundary : boundaries) {
      		Point3d proj = boundary.project(p1, 1e-6);
      		
      		// Strict comparison: with radius 0.25, a boundary projected 0.2 away overlaps, while
      		// one exactly 0.25 away does not.
      		if(p1.distance(proj) < circleRadius) {
      			overlapsWalls = true;
      			break;
      		}
      	}
  		} else {
  			// Body points are used by default, and the outer points replace them when
  			// FOPT_ATTACHED_POSITIONS is set.
  			Point3d[] shapePoly = shape.vehicleShape.getBodyPoints(p1, clearance);
  			
  			if(boptions.get(FOPT_ATTACHED_POSITIONS)) {
  				shapePoly = shape.vehicleShape.getOuterPoints(p1, clearance);  				
  			}
  			
  			Collection<? extends ICurve> boundaries = RoomUtil.findBoundaries(occupiable, new AABox(shapePoly));
  			for(ICurve boundary : boundaries) {
  				Mesh poly = boundary.getSegments(1e-6);
  				// Catches a wall vertex lying inside the vehicle polygon, including a wall piece
  				// enclosed entirely within it that no edge crossing would detect.
  				for(Point3d point : poly.vertices) {
  					if(Inter3D.pointInPoly(1e-6, point, shapePoly)) {
  						overlapsWalls = true;
  						// This break leaves only the vertex loop. The segment checks below still
  						// run, but overlapsWalls cannot return to false.
  						break;
  					}
  				}
  				
  				for(IGeom seg : poly.explode(new ArrayList<IGeom>())) {
  					if(!(seg instanceof LineSeg)) {
  						continue;
  					}
  					LineSeg ls = (LineSeg) seg;
  					for(int i=0; i<shapePoly.length; i++) {
  						Point3d p2 = shapePoly[i];
  						// The modulo closes the polygon: with 4 points, i = 3 tests the edge from
  						// shapePoly[3] back to shapePoly[0].
  						Point3d p3 = shapePoly[(i+1)%shapePoly.length];
  	  				double[] ints = Inter3D.getLineSegLineSegIntersection(ls.p1, ls.p2, p2, p3, 1e-6, 1e-6);
  	  				if(ints != null) {
  	  					overlapsWalls = true;
  	  					break;
  	  				}
  					}
  				}
  			}
  		}
  	}
  	// The returned location keeps the tested point and the occupiable, which may be null.
  	return new OccLocation(occupiable, overlappingAgents, overlapsWalls, failsFilter, p1);
	}
	
	/**
	 * Returns whether this object is visible, using the default implementation for the class
	 */
	public boolean isVisible(Object obj) {
		// Model objects go through their class's entry point, other displayable geometry reports
		// its own visibility, and anything else counts as visible.
		if(obj instanceof IMerlinObj) {
			return isVisible( (IMerlinObj) obj );
		} else if(obj instanceof IDisplayableGeomSrc) {
			return ((IDisplayableGeomSrc)obj).isVisible();
		}
		
		return true;
	}

	/**
	 * Returns whether this object is visible, using the default implementation for the class
	 */
	public boolean isVisible(IMerlinObj obj ) {
		return EntryPointFactory.get(obj).isVisible(this,obj);
	}
	
	/**
	 * This should only set the variable; it should not update any UI or perform any actions -
	 * because during file load, the UI is not available yet, so it will fail.
	 * These actions are in the setUnitSystem method 
	 */
	public void setInitialUnitSystem(UnitSystem us)	{
		d_unitSystem = us;
	}
	
	public void setUnitSystem(UnitSystem unitSystem) {
		d_unitSystem = unitSystem;
		// Identity comparison with the SI singleton: it gives 0, and any other system gives 1,
		// which readObject maps back to EnglishUS.
		d_unitSystemInt = (unitSystem == SIUS.getInstance()) ? 0:1;
		getEvents().changed(this, new Object[]{MerlinData.UNITSYSTEM_CHANGED});
	}
	
  public UnitSystem getUnitSystem() {
  	return d_unitSystem;
  }
	
  /**
   * An identity-based set, so distinct but equal Material objects are both kept. Blockage textures
   * are added first, then materials found by Dependencies.getObjReferences; a material found by
   * both is added once.
   */
  public Set<Material> getMaterialsInUse() {
  	Set<Material> materials = new LinkedIdentityHashSet<Material>();
  	
  	//Materials used as blockage textures
  	for(EgressBlockage blockage : MerlinUtil.flatten(floors.getMembers(), EgressBlockage.class)) {
  		Material m = blockage.getTexture();
  		if(m != null) {
  			materials.add(m);
  		}
  	}
  	
  	//Add all materials referenced from other objects
  	materials.addAll(Dependencies.getObjReferences(this, Material.class, Predicates.alwaysTrue()));
  	return materials;
  }
  
  /**
   * d_unitSystem is transient, so after the default fields are read it is rebuilt from the saved
   * int: 0 becomes SI and any other value becomes English.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
    in.defaultReadObject();
    if(d_unitSystemInt == 0) {
    	d_unitSystem = SIUS.getInstance();
    } else {
    	d_unitSystem = EnglishUS.getInstance();
    }
  }
  
  /**
   * Copies the autosave interval (in minutes), the autosave and backup-on-open switches, and the
   * current filename into the backup. Called from the constructor and by BackupEvtListener.
   */
  private void updateBackup() {
  	//Update backup prefs
  	UnitDouble autosavePeriod = MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE);
		backup.setAutosavePeriod( autosavePeriod );
		
		beginRead();
		backup.setFilename(filename);
		endRead();
		
		boolean autosaveEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE);
		backup.setAutosaveEnabled(autosaveEnabled);
		
		boolean backupEnabled = MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN);
		backup.setBackupEnabled(backupEnabled);
  }
  
  /**
   * Accepts every object that is not an IElevatorComp.
   */
  private static class ElevatorFilter<T> implements Predicate<T> {
  	@Override
  	public boolean test(T obj) {
  		return !(obj instanceof IElevatorComp);
  	}
  }
  
	/**
	 * Reapplies the backup settings after a reset, load, save or preference change, so the
	 * backup's filename and preferences stay current.
	 */
	private class BackupEvtListener implements IEventObserver {
		@Override
		public void update(Events evt) {
			if ( evt.getEvents(MerlinData.class).hasChangedObjs
			(
					MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED, 
					MerlinData.MODEL_SAVED, MerlinData.PREFS_CHANGED
			) ) {
				updateBackup();
			}
		}
	}
  
	/**
	 * Routes every notification to the event dispatch thread and waits for it. There, the topology
	 * is updated under the write lock, removed objects are deselected while updates are paused,
	 * and the modified state is recorded. Observers are then notified under the read lock, so no
	 * writer can change the model while they react.
	 */
	private class MerlinEvents extends Events {
		private void fireNotice() {
			Application app = Application.getApp();
			if(app != null)
				app.beginWaitCursor();
			
			// Taken on the event thread. A worker that still held the write lock while waiting in
			// ui() would block here, which is why endWrite unlocks before resuming.
			d_lock.writeLock().lock();
			try {
				updateTopology();
			} finally {
				d_lock.writeLock().unlock();
			}

			//Deselect objects removed by these events
			MerlinData.this.pauseUpdates(false);
			d_lock.writeLock().lock();
			try {
				// Every object reported as removed is dropped from the selection, so observers
				// never see selected objects that have left the model.
				for(EventChannel chan : this.<Object>getAffectedChannels(Object.class)) {
					selection.deselectAll(chan.getRemovedObjs());
				}
			} finally {
				d_lock.writeLock().unlock();
			}
			MerlinData.this.resumeUpdates();
			
			d_modifiedListener.update(this); //update modified state before notifying observers
			
			MerlinData.this.beginRead();
			try {
				fireNotification2();
			} finally {
				MerlinData.this.endRead();
			}
			
			if(app != null)
				app.endWaitCursor();
		}
		/**
		 * Calls the base dispatch directly, bypassing the override below, which would hand the
		 * work back to ui() again.
		 */
		protected void fireNotification2() {
			super.fireNotification();
		}
		@Override
		protected void fireNotification() {
			Runnable runnable = new Runnable() {
        @Override
        public void run() {
        	fireNotice();
        }
    	};
      MerlinData.this.ui(runnable);
		}
	}
  
	/**
	 * An explicit MODIFIED_CHANGED event wins and mirrors the current flag to the backup.
	 * Otherwise any change accepted by EventUtil.acceptOnlyModifying() sets modified. Once set,
	 * the flag stays true until reset or loadFrom assigns it.
	 */
	private class ModifiedListener implements IEventObserver {
		private boolean isModifiedEvt(Events ns) {
			return !ns.getEvents(Object.class).getChangedObjs(EventUtil.acceptOnlyModifying()).isEmpty();
		}
		private boolean hasExplicitModify(Events ns) {
			return ns.getEvents(MerlinData.class).hasChangedObjs(new Object[]{MerlinData.MODIFIED_CHANGED});
		}
		@Override
		public void update(Events ns) {
			if( hasExplicitModify(ns)) {
				backup.setModified(modified);
			} else if(isModifiedEvt(ns)) {
				modified = true;
				backup.setModified(true);
			}
		}
	}
	
	/**
	 * Bit flags for the options argument of findValidOccLocation, combined with |. For example, 4
	 * | 8 = 12 asks for attached positions and visible geometry only. The fallback path adds
	 * FOPT_SUPPRESS_BOUNDARIES itself.
	 */
	public static final int FOPT_SUPPRESS_OCCS = 1;
	public static final int FOPT_SUPPRESS_BOUNDARIES = 2;
	public static final int FOPT_ATTACHED_POSITIONS = 4;
	/** Only return visible geometry */
	public static final int FOPT_VISIBLE_GEOM_ONLY = 8;
}
