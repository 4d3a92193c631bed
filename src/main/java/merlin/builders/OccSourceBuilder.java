/*
 * Builds an occupant source, either from a finished planar shape or from a given region, assigns
 * it the model's first profile and first behavior, and appends it to model.occSources as one
 * undoable step. build pads the shape's bounding box vertically before delegating to
 * createOccSourceObj. The name generator moves to the next name after each insertion.
 */
package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.stat.Urn;

/**
 * Create an OccSourceObj from a planar geom.
 */
public class OccSourceBuilder implements PlanarGeomBuilder.IGeomBuilder {
    /**
     * Vertical padding, slightly smaller than the 0.2 that the measurement-region builder uses.
     */
    private final double Z_TOLERANCE = 0.19;

    @Override
    public void build(MerlinData model, PlanarGeomBuilder obj, IGeom geom) {
        AABox bbox = geom.getBoundingBox(new AABox());
        if (!bbox.isValid())
            return;
        // For a flat shape at z = 1.0, the box spans z 0.81 to 1.19.
        bbox.set(bbox.getMinX(), bbox.getMinY(), bbox.getMinZ() - Z_TOLERANCE, bbox.getMaxX(), bbox.getMaxY(), bbox.getMaxZ() + Z_TOLERANCE);
        INameGenerator nameGen = model.occSourceNameGen;
        // A box is given here, so the region argument is left null.
        OccSourceObj source = createOccSourceObj(model, bbox, null, nameGen);
        model.beginWrite();
        try {
            Undo.begin(Intl.intl("New Occupants Source"));
            try {
                AddObject.add(model, model.occSources, model.occSources.getMembers().size(), new OccSourceObj[] { source });
            } finally {
                Undo.end(model);
                // The name advances inside the finally, so it moves on even if the add throws.
                nameGen.nextName();
            }
        } finally {
            model.endWrite();
        }
    }

    /**
     * When bbox is non-null it wins and region is ignored; otherwise region must be non-null.
     */
    public static OccSourceObj createOccSourceObj(MerlinData model, AABox bbox, IEgressComp region, INameGenerator nameGen) {
        String name = nameGen.getCurrentName();
        OccSourceObj source;
        if (null != bbox)
            source = new OccSourceObj(name, bbox);
        else {
            assert null != region;
            source = new OccSourceObj(name, region);
        }
        // set its behavior and profile
        source.set(OccSourceObj.PROP_PROFILE_DIST, new Urn<>(new OccProfile[] { model.profiles.flatten(OccProfile.class).iterator().next() }));
        source.set(OccSourceObj.PROP_BEHAVIOR_DIST, new Urn<>(new Behavior[] { model.behaviors.flatten(Behavior.class).iterator().next() }));
        return source;
    }
}
