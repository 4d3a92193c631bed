// Stand-in for Thunderhead Engineering's thunderheadeng.cad.in CAD import library (not available). This replacement
// reads Wavefront OBJ files (with their MTL materials) only; no other CAD format is read.
package thunderheadeng.cad.in;

import java.io.File;
import java.io.IOException;

public final class CadImporter
{
	private CadImporter()
	{
	}

	/** File filters: extension and description pairs. */
	public static String[] getSupportedFileFormats()
	{
		return new String[] {"obj", "Wavefront OBJ Files"};
	}

	/** A session reading the file. */
	static IGeomImportSession createSession(File file) throws IOException
	{
		String name = file.getName().toLowerCase();
		if (!name.endsWith(".obj"))
			throw new IOException("Only Wavefront OBJ files can be imported: " + file.getName());
		return new ObjReader(file);
	}
}
