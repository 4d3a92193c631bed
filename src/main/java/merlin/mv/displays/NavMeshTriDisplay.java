/*
 * Draws a debug view of walkable geometry as a wireframe of lines and points. regenerateDisplay
 * rebuilds the navigation meshes from the model and draws each triangle whose best source is
 * visible geometry. regenerateDisplay__l instead triangulates each room face directly and adds a
 * short red normal per triangle. Both clear the actor with resetData first and call finalizeData
 * last, so every add between those calls belongs to one rebuild.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.InfernoGeomBuilder;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.scene3d.nativebuffered.GenericActor;

/**
 * An actor that displays the triangulated navigation mesh.
 */
public class NavMeshTriDisplay
    extends GenericActor
{
    public NavMeshTriDisplay()
    {
        // The face, edge and vertex colors and a point size of 5.0 are set once here; the
        // regenerate methods only add geometry.
        setFaceColor(Color.GREEN);
        setEdgeColor(Color.BLACK);
        setPointSize(5.0);
        setVertexColor(Color.BLACK);
    }

    /**
     * Build the display from the navigation meshes constructed for the Merlin
     * data, showing the triangle edges and vertices.
     *
     * Only triangles whose best source is visible geometry are displayed.
     */
    public void regenerateDisplay(MerlinData merlinData)
    {
        // Clears old lines and points so that repeated calls don't accumulate geometry.
        resetData();

        // Build the navigation meshes

        List<InfernoGeom> infernoGeom = InfernoUtil.collectInfernoGeom(merlinData);
        // Mesh construction adds problems to this list instead of stopping, and they are printed
        // after drawing.
        List<SimError> errors = new ArrayList<SimError>();
        Collection<InfernoGeomBuilder> infernoGeomBuilders = InfernoUtil.constructMeshes(merlinData, infernoGeom,
                                                                                         errors);
        for (InfernoGeomBuilder builder : infernoGeomBuilders) {
            List<Point3d> pts = builder.getPoints();
            for (InfernoGeomBuilder.NavTriangle tri : builder.getTriangles()) {

                // Draw only visible geometry triangles
                InfernoGeom bestSource = tri.getBestSource();
                // Triangles whose source is not an IMerlinGeomSrc are skipped, as are those whose
                // source is hidden.
                if (!(bestSource.source instanceof IMerlinGeomSrc)) {
                    continue;
                }
                IMerlinGeomSrc src = (IMerlinGeomSrc)bestSource.source;
                if (!src.isVisible()) {
                    continue; // skip invisible geometry
                }

                // Render edges

                Point3d a = pts.get(tri.i1);
                Point3d b = pts.get(tri.i2);
                Point3d c = pts.get(tri.i3);

                // Each triangle adds its own three edges and points, so a vertex or edge shared by
                // neighbouring triangles is added once per triangle.
                addLine(a, b);
                addLine(b, c);
                addLine(c, a);

                // Render vertices

                addPoint(a);
                addPoint(b);
                addPoint(c);
            }
        }
        for (SimError simError : errors) {
            // Errors are only printed to standard error with their level, and the display is still
            // finalized.
            System.err.printf("[%s] %s%n", simError.level.toString(), simError.cause);
        }

        finalizeData();
    }

    /**
     * Display the triangulation of every room face, with a short red line
     * along the face normal from the center of each triangle.
     *
     * @param merlinData The Merlin data.
     */
    public void regenerateDisplay__l(MerlinData merlinData)
    {
        resetData();

        for (Object obj : merlinData.floors.getDeepMembers(EgressRoom.class)) {
            EgressRoom room = (EgressRoom)obj;
            // getFaces is cast through the raw Collection type to reach Collection<Face>.
            Collection<Face> faces = (Collection<Face>)(Collection)room.getModel().getFaces();

            for (Face face : faces) {
                // simParams.minAngle is passed to the face's triangulation.
                Triangulation mesh = face.triangulate(merlinData.simParams.minAngle);
                // mesh.tris is a flat array of vertex indices, three per triangle, which is why
                // the loop steps by 3.
                for (int i = 0; i < mesh.tris.length; i += 3) {
                    Point3d a = mesh.verts[mesh.tris[i]];
                    Point3d b = mesh.verts[mesh.tris[i + 1]];
                    Point3d c = mesh.verts[mesh.tris[i + 2]];
                    // Centroid example: (0,0,0), (3,0,0) and (0,3,0) give (1,1,0); a face normal
                    // of (0,0,2) is normalized and scaled to (0,0,0.5), so the red line ends at
                    // (1,1,0.5).
                    Point3d center = new Point3d((a.x + b.x + c.x) / 3.0, (a.y + b.y + c.y) / 3.0, (a.z + b.z + c.z) / 3.0);
                    // The normal is copied into a new vector, so normalizing and scaling leave the
                    // face's plane unchanged.
                    Vector3d norm = new Vector3d(face.plane.getNormal());
                    norm.normalize();
                    norm.scale(0.5);
                    Point3d normEnd = new Point3d(center);
                    normEnd.add(norm);
                    addLine(a, b);
                    addLine(b, c);
                    addLine(c, a);
                    addPoint(a);
                    addPoint(b);
                    addPoint(c);
                    addLine(center, normEnd, Color.RED);
                }
            }
        }

        finalizeData();
    }
}
