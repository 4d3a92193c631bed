package merlin.actions;

import inferno.sim.Engine;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.RunSimDlg;
import merlin.io.inferno.PFRWriter;

/**
 * Runs the simulation of the open model. The results are written beside the model file, so the model is
 * saved first. The simulator input is written from the model, then the engine runs in its own thread and
 * reports its progress in the run window.
 */
public class RunInferno extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new RunInferno(),
			Intl.intl("&Run Simulation...,-,Run Simulation"));

	@Override
	public void run(final MerlinApp app, final MerlinData data)
	{
		data.beginRead();
		boolean saved;
		try {
			saved = data.filename != null && !data.modified;
		} finally {
			data.endRead();
		}
		if (!saved && !Save.saveToFile(app, data, false))
			return;
		final String filename;
		data.beginRead();
		try {
			filename = data.filename;
		} finally {
			data.endRead();
		}
		final File dir = new File(filename).getAbsoluteFile().getParentFile();
		final String root = InfernoUtil.rootFn(filename);
		final RunSimDlg dlg = data.ui(() -> {
			RunSimDlg d = new RunSimDlg(app.getMainFrame());
			d.doModeless();
			return d;
		});
		new Thread(() -> {
			dlg.setTitleFromPath(filename);
			Engine engine = prepare(dlg, data, dir, root);
			if (engine != null)
				run(dlg, filename, dir, engine);
		}, "Simulation").start();
	}

	/** Writes the simulator input and opens it in an engine; null if the simulation cannot run. */
	private static Engine prepare(RunSimDlg dlg, MerlinData data, File dir, String root)
	{
		dlg.beginWaitCursor();
		try {
			dlg.printToLog(Intl.intl("Writing the simulator input..."));
			Param par = new Param();
			par.out_results = InfernoUtil.getResultsFn(dir, root).getPath();
			par.out_summary = InfernoUtil.getSummaryFn(dir, root).getPath();
			par.out_performance = InfernoUtil.getPerformanceFn(dir, root).getPath();
			par.out_report = InfernoUtil.getReportFn(dir, root).getPath();
			par.out_doors = InfernoUtil.getDoorsFn(dir, root).getPath();
			par.out_rooms = InfernoUtil.getNodesFn(dir, root).getPath();
			par.out_occupants = InfernoUtil.getOccupantsFn(dir, root).getPath();
			par.out_occ_time_history = InfernoUtil.getOccHistoryFn(dir, root).getPath();
			par.out_geom_time_history = InfernoUtil.getGeomHistoryFn(dir, root).getPath();
			par.out_snapshot = InfernoUtil.getSnapshotFn(dir, root).getPath();
			InfernoUtil.KBInfo kb = new InfernoUtil.KBInfo();
			// events raised while the input is written wait until the lock is released
			data.pauseUpdates();
			data.beginRead();
			try {
				PFRWriter.createResultsFiles(data, dir, root, kb, par);
			} finally {
				data.endRead();
				data.resumeUpdates();
			}
			dlg.printToLog(String.format(Intl.intl("Rooms and stairs: %d, doors: %d (exits: %d), occupants: %d"),
					kb.rooms, kb.doors, kb.exits, kb.occupants));
			for (SimError e : kb.errors) {
				String level = e.level == SimError.Level.CRITICAL ? Intl.intl("Error") : Intl.intl("Warning");
				dlg.printToLog(String.format("%s: %s %s", level, e.cause, e.fix));
			}
			if (kb.hasCritical()) {
				dlg.printToLog(Intl.intl("The simulation cannot run: correct the errors above."));
				return null;
			}
			return new Engine(InfernoUtil.getInputFn(dir, root));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			dlg.printToLog(String.format(Intl.intl("Error: could not write the simulator input:%n%s"), e));
			return null;
		} finally {
			dlg.endWaitCursor();
		}
	}

	/**
	 * Runs the engine to its end (or until the user stops it) on the calling thread, reporting its progress
	 * in the run window, and writes the results.
	 *
	 * @param filename the model file
	 * @param dir the folder of the results
	 */
	public static void run(RunSimDlg dlg, String filename, File dir, Engine engine)
	{
		dlg.setStopAction(engine::stop);
		try {
			dlg.printToLog(String.format(Intl.intl("Simulating %d occupants from t=%.2f s..."),
					engine.getNumOccupants(), engine.getTime()));
			while (engine.step()) {
				dlg.printToLog(String.format(Intl.intl("Time: %9.2f s   Occupants remaining: %d"), engine.getTime(),
						engine.getNumRemaining()));
			}
			dlg.printToLog(Intl.intl("Writing the results..."));
			engine.finish();
			PFRWriter.createResultsFiles(null, dir, InfernoUtil.rootFn(filename), null, engine.getParam());
			dlg.printToLog(String.format(Intl.intl("Simulation finished at t=%.2f s: %d of %d occupants remain."),
					engine.getTime(), engine.getNumRemaining(), engine.getNumOccupants()));
			dlg.printToLog(String.format(Intl.intl("Results: %s"), engine.getParam().out_results));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			dlg.printToLog(String.format(Intl.intl("Error: the simulation failed:%n%s"), e));
		} finally {
			dlg.setStopAction(null);
		}
	}
}
