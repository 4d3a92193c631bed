package merlin.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.SI;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The files of a simulation run (all beside the model file, named after it) and the geometry handed to the
 * simulator.
 */
public class InfernoUtil
{
	/** What the writer of the simulator input found in the model: counts, and the problems it met. */
	public static class KBInfo
	{
		public int rooms, doors, exits, occupants;
		public final List<SimError> errors = new ArrayList<SimError>();

		/** @return true if a problem keeps the simulation from running */
		public boolean hasCritical()
		{
			for (SimError e : errors) {
				if (e.level == SimError.Level.CRITICAL)
					return true;
			}
			return false;
		}
	}

	/** @return the name of the file without its folder and extension */
	public static String rootFn(String path)
	{
		return FilenameManager.splitFilename(new File(path).getName())[0];
	}

	private static File fn(File dir, String root, String suffix)
	{
		return new File(dir, root + suffix);
	}

	/** The simulator input. */
	public static File getInputFn(File dir, String root) { return fn(dir, root, "_input.json"); }

	/** The results file that the 3D results viewer opens. */
	public static File getResultsFn(File dir, String root) { return fn(dir, root, ".pfr"); }

	public static File getSummaryFn(File dir, String root) { return fn(dir, root, "_summary.txt"); }

	public static File getPerformanceFn(File dir, String root) { return fn(dir, root, "_performance.txt"); }

	public static File getReportFn(File dir, String root) { return fn(dir, root, "_report.pdf"); }

	/** The imported geometry shown with the results. */
	public static File getVisFn(File dir, String root) { return fn(dir, root, "_vis.obj"); }

	/** The views (cameras, camera tours) of the results. */
	public static File getViewsFn(File dir, String root) { return fn(dir, root, "_views.json"); }

	/** The door usage history. */
	public static File getDoorsFn(File dir, String root) { return fn(dir, root, "_doors.csv"); }

	/** The room usage history. */
	public static File getNodesFn(File dir, String root) { return fn(dir, root, "_rooms.csv"); }

	public static File getOccupantsFn(File dir, String root) { return fn(dir, root, "_occupants.csv"); }

	public static File getOccHistoryFn(File dir, String root) { return fn(dir, root, "_occ_history.csv"); }

	public static File getGeomHistoryFn(File dir, String root) { return fn(dir, root, "_geom_history.csv"); }

	/** The snapshots of the run, from which it can be resumed (see ResumeInferno). */
	public static File getSnapshotFn(File dir, String root) { return fn(dir, root, ".snapshot"); }

	/** @return the enabled egress components of the floors and the elevators */
	public static Collection<IEgressComp> getEgressComps(MerlinData data)
	{
		Collection<IEgressComp> comps = new LinkedIdentityHashSet<IEgressComp>();
		comps.addAll(data.floors.getDeepMembers(IEgressComp.class));
		comps.addAll(data.elevators.getDeepMembers(IEgressComp.class));
		comps.removeIf(c -> !c.isEnabled());
		return comps;
	}

	/** @return the simulator geometry of the enabled egress components */
	public static List<InfernoGeom> collectInfernoGeom(MerlinData data)
	{
		List<InfernoGeom> geoms = new ArrayList<InfernoGeom>();
		for (IEgressComp comp : getEgressComps(data))
			comp.getInfernoGeom(geoms);
		return geoms;
	}

	/**
	 * Builds the navigation mesh of each walkable piece (room floor, stair) of the geometry, adding an error
	 * for each piece that gives no walkable triangle.
	 */
	public static Collection<InfernoGeomBuilder> constructMeshes(MerlinData data, List<InfernoGeom> geoms,
			List<SimError> errors)
	{
		double maxEdge = data.simParams.maxEdgeLengthFlag ? data.simParams.maxEdgeLength.getValue(SI.METER) : 0;
		List<InfernoGeomBuilder> meshes = new ArrayList<InfernoGeomBuilder>();
		for (InfernoGeom g : geoms) {
			if (g.type != InfernoType.OPEN && g.type != InfernoType.STAIR)
				continue;
			InfernoGeomBuilder b = new InfernoGeomBuilder(g, data.simParams.faceError, maxEdge);
			if (!b.getTriangles().isEmpty()) {
				meshes.add(b);
			} else {
				IMerlinObj[] objs = g.source instanceof IMerlinObj ? new IMerlinObj[] { (IMerlinObj)g.source } : new IMerlinObj[0];
				errors.add(new SimError(SimError.Level.MODERATE,
						String.format(Intl.intl("%s has no walkable area."), g.source instanceof INamed ? ((INamed)g.source).getName() : g.source),
						Intl.intl("Correct or delete its geometry."), objs));
			}
		}
		return meshes;
	}
}
