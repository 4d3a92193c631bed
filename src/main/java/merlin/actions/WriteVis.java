package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.io.IOUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;

/**
 * Writes the imported geometry (the building that the model was drawn on) for the 3D results viewer, as a
 * Wavefront OBJ file in model coordinates (metres, Z up).
 */
public class WriteVis
{
	/**
	 * @param visibleOnly leave out the hidden geometry
	 * @return true if the file was written, false if there is no imported geometry to write
	 */
	public static boolean writeVis(MerlinData data, File file, boolean visibleOnly) throws IOException
	{
		List<ImportedGeom> geoms = new ArrayList<ImportedGeom>();
		for (ImportedGeom g : data.sceneGeom.getDeepMembers(ImportedGeom.class)) {
			if (!visibleOnly || g.isVisible())
				geoms.add(g);
		}
		if (geoms.isEmpty())
			return false;
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(file)) {
			int base = 1; // OBJ vertex indices are 1-based
			for (ImportedGeom g : geoms) {
				out.println("o " + g.getName());
				for (IFace face : GeomUtil.explode(g.getGeom().flatten().getLocalGeom(), IFace.class)) {
					Mesh mesh = face.triangulate(data.simParams.faceError);
					for (Point3d v : mesh.vertices)
						out.println("v " + v.x + " " + v.y + " " + v.z);
					for (int i = 0; i + 2 < mesh.indices.length; i += 3)
						out.println("f " + (base + mesh.indices[i]) + " " + (base + mesh.indices[i + 1]) + " "
								+ (base + mesh.indices[i + 2]));
					base += mesh.vertices.length;
				}
			}
		}
		return true;
	}
}
