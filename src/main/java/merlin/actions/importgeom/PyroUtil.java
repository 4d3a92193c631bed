package merlin.actions.importgeom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.util.Pair;

/**
 * Utilities for working with Pyrosim geometry.
 */
public class PyroUtil
{
   /**
    * Merge a set of grids together into a single Model.
    */
   public static Model mergeGrids(List<AABox> grids)
   {
      Model rval = null;
      List<Face> deleteList = new ArrayList<Face>();
      for (int i=0;i<grids.size();i++)
      {
         AABox grid = grids.get(i);
         // The list position is used as the grid id, so it must stay below 2^29 to fit in
         // encodeModelId.
         Model gridModel = modelFromGrid(grid,i);
         if (i == 0)
            rval = gridModel;
         else
         {
            // Keep a copy of the model before this grid is merged in, so faceInSolid can test
            // faces against the grids that were already there.
            Model original = (Model)rval.clone();
            rval.merge(gridModel);

            // Faces coplanar and within grids have deleteFaces set, meaning they can be deleted
            // for final model.  Faces coplanar with merged faces of other grids also can
            // be deleted for final model (necessary for models with shared planar faces, such
            // as a GridPak model with a grid face exactly on the boundary of an airflow grid
            // or when screen door modeling is employed).  All others are invalid and they
            // are also deleted.
            deleteList.clear();
            for (Face f : (Collection<Face>)(Collection)rval.getFaces())
            {
               if (isMergeDeleteFace(original,gridModel,i,rval,f))
                  deleteList.add(f);
            }
            // Faces are collected first and deleted only after the scan, so the face collection is
            // not changed while it is iterated.
            for (Face f : deleteList)
               rval.deleteFace(f, true, true);
         }
      }
      // An empty grid list gives an empty model, not null.
      if (rval == null)
         rval = new Model();
      return rval;
   }
   public static final int GRIDFACE_MINX = 0, GRIDFACE_MAXX = 1,
   GRIDFACE_MINY = 2, GRIDFACE_MAXY = 3, GRIDFACE_MINZ = 4, GRIDFACE_MAXZ = 5;
   private static Model modelFromGrid(AABox grid, int gridIndex)
   {
      Model rval = new Model();
      // Assumes getFaces returns the six faces in the same order as these GRIDFACE constants.
      int[] gridFaceIds = { GRIDFACE_MINX, GRIDFACE_MAXX, GRIDFACE_MINY,
            GRIDFACE_MAXY, GRIDFACE_MINZ, GRIDFACE_MAXZ };
      Point3d[][] faces = grid.getFaces();
      assert(faces.length == gridFaceIds.length);
      for (int i = 0; i < gridFaceIds.length; ++i)
      {
         Point3d[] fpts = faces[i];
         Plane3d pl = new Plane3d(true, fpts);
         ArrayList<LineSeg3D> boundary = new ArrayList<LineSeg3D>(fpts.length);
         for (int j = 0; j < fpts.length; ++j)
         {
            Point3d v1 = fpts[j];
            // The wrapping index closes the loop, so the last vertex is joined back to the first.
            Point3d v2 = fpts[(j + 1) % fpts.length];
            boundary.add(new LineSeg3D(v1, v2));
         }
         GeomUtil.addFaceToModel(rval,
               encodeModelId(gridIndex, gridFaceIds[i]), pl, boundary);
      }
      return rval;
   }
   /**
    * Encode an ID for a grid face on a merged model id.
    * @param idbase the Pyrosim id of the grid containing this face.
    * @param gridFaceId the grid face id of the grid containing this face (min-x, max-x, etc.).
    * @return an encoded id.
    */
   public static int encodeModelId(int idbase, int gridFaceId)
   {
      assert(gridFaceId < 6 && gridFaceId >= 0);
      assert(idbase < Math.pow(2,29) && idbase >= 0);

      // The face id goes in bits 29-31 and the grid index in the low 29 bits, e.g.
      // encodeModelId(5, GRIDFACE_MAXZ) is (5 << 29) | 5, which is negative as an int.
      return (gridFaceId << 29) | idbase;
   }
   /**
    * Extract grid id and grid face id from a model face id.
    * @param modelId the model face id.
    * @return a 2-integer array containing the face grid id (what Pyrosim calls it) and then the
    * grid face id (what we call it (min-x, max-y, etc.).
    */
   public static int[] extractGridFaceId(int modelId)
   {
      // The unsigned shift >>> is required because face ids 4 and 5 set the sign bit; for that
      // example, >>> 29 gives 5 again, where >> would give -3.
      return new int[] { 0x1fffffff & modelId, modelId >>> 29 };
   }
   private static boolean isMergeDeleteFace(Model original, Model gridModel, int grid,
         Model merged, Face f)
   {
      // True when any group on the face comes from the grid that was just merged in.
      boolean gridFace = false;
      for (int gid : f.groups)
      {
         int[] fids = extractGridFaceId(gid);
         if (fids[0] == grid)
         {
            gridFace = true;
            break;
         }
      }
      // Faces shared only by existing grids (groups > 1) are never deleted.
      // Likewise, faces belonging to only the new grid and not shared with old grids
      // are never deleted.
      boolean sharedFace = !(gridFace && f.groups.length <= 1);
      if ( // delete shared face if not in new grid
            (sharedFace && !gridFace && NmtUtil.faceInSolid(gridModel, original, f))
            // delete grid face if not shared with existing grids
            || (!sharedFace && gridFace && NmtUtil.faceInSolid(merged, original, f))
            )
      {
         return true;
      }
      else if (gridFace && sharedFace)
      {
         // could be a face coplanar to existing grid inside a region thats inside
         //  both grids (ex: a meeting room with windows--partition wall coplanar to
         //  a grid face).
         Point3d gfPnt = original.findPointInFace(f);
         // A face with no point found inside it is deleted.
         if (gfPnt == null)
         {
            return true;
         }

         Vector3d norm = f.plane.getNormal();
         Point3d p1 = findTestPoint(original,f,gfPnt,norm);
         if (p1 == null)
            return false; // face ray doesn't intersect any faces -> not a medially embedded face

         // Repeat the test on the opposite side of the face.
         norm.negate();
         Point3d p2 = findTestPoint(original,f,gfPnt,norm);
         if (p2 == null)
            return false; // not medially embedded face.

         // Face must segment one model (thin slice).
         return ((merged.contains(p1) && gridModel.contains(p2)
               ||
               merged.contains(p2) && gridModel.contains(p1)));
      }
      return false;
   }
   /**
    * For the given point on the given face, find the point on the given
    * ray halfway to where the ray first intersects another face in the model.
    * Note that the length of the ray from the face point
    * is twice the size of the model bounding box diagonal.
    */
   private static Point3d findTestPoint(Model model, Face face, Point3d p, Vector3d dir)
   {
      AABox bbox = model.getBoundingBox();
      // The ray is twice the bounding box diagonal long, so from a point on the face it runs past
      // the far side of the model.
      Point3d farPos = Util3D.add(p, Util3D.scale(dir,
            2.0 * bbox.getMin().distance(bbox.getMax())));
      LineSeg3D ray = new LineSeg3D(p,farPos);
      double smallestDist = Double.MAX_VALUE;
      for (Face f : (Collection<Face>)(Collection)model.getFaces())
      {
         if (f == face)
            continue;
         Pair[] isects = model.isect(ray, f,
               NmtUtil.acceptPointsOnFace(), 1.0e-6);
         if (isects.length > 0 && (Double)isects[0].v1 < smallestDist)
         {
            smallestDist = (Double)isects[0].v1;
         }
      }
      // The point halfway to the nearest other face hit lies strictly between the two faces.
      return ray.get(0.5*smallestDist);
   }
   /**
    * Delete outer boundaries except for floors (for which ceilings are possibly necessary
    * to complete model).
    */
   public static void deleteNonFloorBoundaries(Model m)
   {
      List<Face> deleteFaces = new ArrayList<Face>();
      for (Face f : (Collection<Face>)(Collection)m.getFaces())
      {
         boolean hasFloor = false;
         for (int gid : f.groups)
         {
            int[] fids = extractGridFaceId(gid);
            // A face is kept if any of its groups is a min-z grid face, even if other groups are
            // not.
            if (fids[1] == GRIDFACE_MINZ)
            {
               hasFloor = true;
               break;
            }
         }
         if (!hasFloor)
            deleteFaces.add(f);
      }
      for (Face f : deleteFaces)
         m.deleteFace(f, true, true);
   }
   /**
    * Get the set of faces belonging to a given pyro grid.
    */
   public static List<Face> getGridFaces(Model m, int gridIndex)
   {
      List<Face> rval = new ArrayList<Face>();
      for (Face f : (Collection<Face>)(Collection)m.getFaces())
      {
         for (int gid : f.groups)
         {
            int[] fids = extractGridFaceId(gid);
            if (fids[0] == gridIndex)
            {
               rval.add(f);
               // Stop at the first match so a face shared by several faces of the same grid is
               // added only once.
               break;
            }
         }
      }
      return rval;
   }
}
