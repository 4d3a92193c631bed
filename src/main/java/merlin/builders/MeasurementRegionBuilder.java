/*
 * Builds a measurement region from a finished planar shape. It pads the shape's bounding box
 * vertically, names the region from the density name generator, and appends it to model.regions as
 * one undoable step under a write lock.
 */
package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;

/**
 * Create a MeasurementRegionObj from a planar geom.
 */
public class MeasurementRegionBuilder implements PlanarGeomBuilder.IGeomBuilder {
    /**
     * The padding is applied both below and above the shape's plane.
     */
    private final double Z_TOLERANCE = 0.2; // set bbox a little taller than planarObj plane

    @Override
    public void build(MerlinData model, PlanarGeomBuilder obj, IGeom geom) {
        AABox bbox = geom.getBoundingBox(new AABox());
        // A shape with an invalid bounding box produces no region.
        if (!bbox.isValid())
            return;
        // For a flat shape at z = 3.0, the box spans z 2.8 to 3.2.
        bbox.set(bbox.getMinX(), bbox.getMinY(), bbox.getMinZ() - Z_TOLERANCE, bbox.getMaxX(), bbox.getMaxY(), bbox.getMaxZ() + Z_TOLERANCE);
        INameGenerator nameGen = model.densityNameGen;
        String name = nameGen.getCurrentName();
        MeasurementRegionObj region = new MeasurementRegionObj(bbox, name);
        model.beginWrite();
        try {
            Undo.begin(Intl.intl("New Measurement Region"));
            try {
                AddObject.add(model, model.regions, model.regions.getMembers().size(), new MeasurementRegionObj[] { region });
            } finally {
                Undo.end(model);
                // The name advances inside the finally, so it moves on even if the add throws.
                nameGen.nextName();
            }
        } finally {
            model.endWrite();
        }
    }
}
