/*
 * Produces the files of a simulation result: the mesh input file, the views JSON and the geometry
 * vis file. It then writes a results index file listing their paths, plus the occupant and
 * geometry time-history files, relative to that index file. Each line has the form key=value, in
 * the order the set calls add them, because a LinkedHashMap keeps insertion order.
 */
package merlin.io.inferno;

import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.actions.WriteViews;
import merlin.actions.WriteVis;
import merlin.data.MerlinData;
import merlin.io.IOUtil;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.TypedProp;

public class PFRWriter
{
  public static void createResultsFiles(final MerlinData data,
      final File resultsFn, final String baseName,
      final InfernoUtil.KBInfo kb, final Param par)
      throws IOException
  {
    File visFn = InfernoUtil.getVisFn(resultsFn, baseName);

    final File inpFn = InfernoUtil.getInputFn(resultsFn, baseName);

    final File jsonFn = InfernoUtil.getViewsFn(resultsFn, baseName);

    boolean visAttached = false;
    // With no model, nothing is generated, but the index is still written, and its mesh entry
    // still names inpFn.
    if (data != null)
    {
      // write mesh model first
      WriteMesh.writeInputFile(data, inpFn.getAbsolutePath(), kb, par);

      // write views json inferno file next
      WriteViews.writeInputFile(data, jsonFn.getAbsolutePath());

      try
      {
        visAttached = (WriteVis.writeVis(data, visFn, false));
      } catch (IOException e)
      {
        System.err.println("[PFRWriter] Could not create geom file:");
        e.printStackTrace();
      }
    }
    // No geometry file to reference if none was written and none exists
    if (!visAttached && !visFn.exists())
    {
      visFn = null;
    }

    final File results = new File(par.out_results);
    final File occTimeHist = new File(par.out_occ_time_history);
    final File geomTimeHist = new File(par.out_geom_time_history);
    final File mesh = inpFn;
    final File visual = visFn;
    // Build list of files for Inferno results
    final Map<String, String> props = new LinkedHashMap<>();
    // Writes "Version=1" while PFRFile.Version.curr() is V01.
    PFRWriter.set(props, PFRFile.VERSION, PFRFile.Version.curr().ordinal());
    PFRWriter.set(props, PFRFile.OCC_ANIM_PROP, getPath(results, occTimeHist));
    PFRWriter.set(props, PFRFile.GEOM_ANIM_PROP, getPath(results, geomTimeHist));
    PFRWriter.set(props, PFRFile.MESH_PROP, getPath(results, mesh));
    PFRWriter.set(props, PFRFile.IMPORT_GEOM_PROP, getPath(results, visual));

    // Write files of Inferno results
    try (final PrintWriter out = IOUtil.newPrintWriterUTF8(results))
    {
      // Entries with null values are skipped here as well, although set already drops them.
      for (final Map.Entry<String, String> entry : props.entrySet())
      {
        if (entry.getValue() == null)
          continue;
        out.printf("%s=%s\n", entry.getKey(), entry.getValue());
      }
    }
  }

  private static <T> void set(final Map<String, String> props,
      final TypedProp<T> prop, final T val)
  {
    // A null value, for instance from getPath on a null file, leaves the key out of the index
    // entirely.
    if (val == null)
      return;
    props.put(prop.key.toString(), val.toString());
  }

  private static String getPath(File resultsFn, File fn)
  {
    if (fn == null)
      return null;
    return FilenameManager.getRelativeFilename(resultsFn, fn, true, true);
  }
}
