/*
 * Writes every imported geometry object in the scene to a Wavefront OBJ file the user chooses. run
 * reads the model filename under a read lock to seed the save dialog, prompts for a path, then
 * holds the read lock again while exportWavefront writes the file. exportWavefront triangulates
 * each face and writes its vertices, placeholder normals and texture coordinates, and triangles
 * with a running index offset. An I/O failure is shown in an error dialog.
 */
package merlin.actions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.io.FilenameManager;

public class ExportObj extends AMerlinOp {

    public static final UIHook UI_HOOK = new UIHook(new ExportObj(), Intl.intl("Export Imported Geometry..."));

    public void run(MerlinApp app, MerlinData data) {
        String prevFilename=null;
        data.beginRead();
        try {
            prevFilename=data.filename;
        } finally {
            data.endRead();
        }
        // A model that was never saved has no filename, so the dialog starts from a default name.
        if(prevFilename==null) {
            prevFilename="untitled";
        }
        String filename=promptForSaveFile(app, data, prevFilename);
        if(filename==null) return;
        data.beginRead();
        try {
            String ext=FilenameManager.getExtension(filename);
            try {
                // Only an "obj" extension, matched in any case, is written; any other extension
                // returns without writing anything.
                if(ext.equalsIgnoreCase("obj")) exportWavefront(data, filename);
            } catch(IOException ex) {
                guiUtil.showError(app, "Export Error", "Could not export imported geometry", ex);
            }
        } finally {
            data.endRead();
        }
    }

    /**
     * Returns the absolute path of the chosen file, or null when the user cancels the dialog.
     */
    private static String promptForSaveFile(MerlinApp app, MerlinData data, String filename) {
        if(filename==null)
            filename=Intl.intl("untitled.obj");
        File file=guiUtil.getSaveFile(app, data, MerlinPrefs.OPEN_DIR_PREF, filename, "obj", Intl.intl("Wavefront"));
        if(file==null) return null;
        else return file.getAbsolutePath();
    }

    private static void exportWavefront(MerlinData data, String filename) throws IOException {
        File file=new File(filename);
        PrintStream out=null;
        try {
            out=new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
            // Points to a material library named from the first part splitFilename returns; this
            // method writes no .mtl file.
            out.printf("mtllib %s.mtl%n",FilenameManager.splitFilename(file.getName())[0]);
            out.printf("o %s%n",file.getName());

            // OBJ vertex indices are 1-based
            int vci=1;
            Iterator<?> impGeoms=data.sceneGeom.getDeepMembers(ImportedGeom.class).iterator();
            while(impGeoms.hasNext()) {
                ImportedGeom igeom=(ImportedGeom) impGeoms.next();
                // Each imported geometry is flattened and split into faces, and each face is
                // triangulated with the tolerance from the display face-error preference.
                List<IFace> faces=(List<IFace>) (List) GeomUtil.explode(igeom.getGeom().flatten().getLocalGeom(), IFace.class);
                for(IFace mg : faces) {
                    Mesh mesh=mg.triangulate(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
                    // written as x, z, -y to convert to a Y-up coordinate system
                    for(Point3d v : mesh.vertices) {
                        out.print("v ");
                        out.print(v.x);
                        out.print(' ');
                        out.print(v.z);
                        out.print(' ');
                        out.println(-v.y);
                    }
                    // One placeholder normal and one texture coordinate per vertex keep the three
                    // lists the same length, so a single index can serve as v/vt/vn.
                    for(int b=0;b<mesh.vertices.length;b++) {
                        out.println("vn 0.0 1.0 0.0");
                    }
                    for(int b=0;b<mesh.vertices.length;b++) {
                        out.println("vt 0.0 0.0");
                    }
                    out.println("g Generic");
                    out.println("usemtl Default");
                    // Indices are read three at a time, one triangle each, and shifted from
                    // mesh-local to file-global. For example, after a first mesh with 4 vertices,
                    // vci is 5, so local index 0 becomes 5.
                    for(int mi=0;mi<mesh.indices.length;) {
                        int fi0=vci+mesh.indices[mi++];
                        int fi1=vci+mesh.indices[mi++];
                        int fi2=vci+mesh.indices[mi++];
                        out.print("f ");
                        for(int fi : new int[] {fi0,fi1,fi2}) {
                            out.print(fi);
                            out.print('/');
                            out.print(fi);
                            out.print('/');
                            out.print(fi);
                            out.print(' ');
                        }
                        out.println();
                    }
                    // Moves the offset past this mesh's vertices so the next mesh's face indices
                    // point to its own vertices.
                    vci+=mesh.vertices.length;
                }
            }
        } finally {
            // Closing in finally flushes the buffered stream and frees the file handle even when a
            // write throws.
            if(out!=null) out.close();
        }
    }

}
