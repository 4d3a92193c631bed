/*
 * Adapts the CAD import library to the IImporter contract. getCard puts per-run values into the
 * shared options (length units, a material factory feeding the import's MaterialCache, a default Z
 * from the active floor, the file) and returns the library's first wizard card; cleanup removes
 * those same keys. read takes the node trees the library finalizes and converts them recursively
 * into ImportedGeom leaves and GeomComposite groups with transforms baked in. It optionally
 * prepends a background quad sized to all imported geometry and wraps everything in one composite
 * named after the file.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.cad.in.CadImporter;
import thunderheadeng.cad.in.IGeomImportSession;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

/** Imports CAD geometry files. */
public class ImportCAD implements IImporter
{

    public ImportCAD() { }

    @Override
    public String[] getFileFilters()
    {
        return CadImporter.getSupportedFileFormats();
    }
    
    /**
     * All setup is done per run in getCard, since the options are cached across imports and the
     * CAD keys are removed again in cleanup.
     */
    @Override
    public void initDefaultOptions(final MerlinData md, final String fileExtension, final IPropertySet operationOptions) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(final IPropertySet operationOptions) {
        // make "transient" options
        final MerlinData md = operationOptions.get(ImportOptions.MD);
        operationOptions.setIfNotDefault( IGeomImportSession.DST_LENGTH_UNIT, Geometry.LENGTH_UNIT );
        operationOptions.setIfNotDefault( CadImportUI.LENGTH_UNIT_SRC, UnitSystem.getType( 0, false ) );
        // Every material the library creates goes through the import's MaterialCache, so
        // Import.open can later find it among the cache's added materials and keep it if it is
        // used.
        operationOptions.setIfNotDefault(CadImportUI.MAT_FACTORY, new BiFunction<String,IMatAttrs,IMaterial>() {
            @Override
            public IMaterial apply(final String name, final IMatAttrs attrs) {
                final Material mat = new Material(name, attrs);
                return ((MaterialCache) operationOptions.get(ImportOptions.MAT_CACHE).get()).add(mat);
            }
        });
        // default z location from the active floor
        md.beginRead();
        // Read under the model's read lock, taken just above, because the active floor belongs to
        // the model.
        operationOptions.set( CadImportUI.DEF_Z_LOC, md.floors.getActive().getWorkingZ() );
        md.endRead();

        // Copies the chosen file into the key the library reads.
        operationOptions.set(CadImportUI.FILE, operationOptions.get( ImportOptions.FILE ));

        return CadImportUI.getFirstWizardCard( operationOptions );
    }

    @Override
    public void cleanup(final IPropertySet operationOptions) {
        // Removes exactly the keys set in getCard, so the cached options hold no CAD per-run
        // values between imports.
        operationOptions.remove( IGeomImportSession.DST_LENGTH_UNIT );
        operationOptions.remove( CadImportUI.FILE );
        operationOptions.remove( CadImportUI.LENGTH_UNIT_SRC );
        operationOptions.remove( CadImportUI.DEF_Z_LOC );
        operationOptions.remove( CadImportUI.MAT_FACTORY );
        CadImportUI.cleanup( operationOptions );
    }

    /**
     * Converts one node and its subtree, baking the accumulated transform into the geometry. A
     * node with geometry and no children becomes a bare ImportedGeom; otherwise a composite with
     * the node's name holds its own geometry first, if any, then each converted child. Example: a
     * node with geometry and two children yields a composite of three members.
     */
    private static ICompElement convert(final IPropertySet opts, final TransformInfo ti, final IGeomImportSession.Node n) {
        final List<ICompElement> fileImportChildList = new ArrayList<>();
        // The parent's accumulated transform is combined with the node's own, so each level
        // applies on top of every ancestor's.
        final TransformInfo combined = ti.concatenate(n.transform);
        
        if (n.dg != DisplayGeom.EMPTY)
        {
            fileImportChildList.add( new ImportedGeom( n.name, n.dg.transform(combined) ) );
            if (n.children.isEmpty() ) return fileImportChildList.get(0);
        }
        
        for (final IGeomImportSession.Node child: n.children)
        {
            fileImportChildList.add( convert(opts, combined, child) );
        }
        final GeomComposite<ICompElement> gc = new GeomComposite<ICompElement>( n.name );
        gc.addAll( fileImportChildList );
        return gc;
    }

    @Override
    public IImporter.Result read(final MerlinApp app, final String filename, final IPropertySet operationOptions)
       throws IOException, CancelledException {

        System.out.println("Converting CAD file: " + filename);

        final List<ICompElement> fileImportChildList = new ArrayList<>();
        final Collection<IGeomImportSession.Node> results = CadImportUI.finalizeResult(operationOptions);
        for (final IGeomImportSession.Node n: results) {
            // Each top-level node starts from the identity transform.
            fileImportChildList.add( convert(operationOptions, TransformUtil.IDENTITY_INFO, n) );
        }

        // The supplier grows one box over the geometry inside every composite and over every
        // top-level ImportedGeom. The background quad is not in the list yet, so it never enlarges
        // its own box.
        final DisplayGeom backgroundQuad = CadImportUI.createBackgroundQuad(operationOptions, new Supplier<AABox>() {
            @Override
            public AABox get() {
                final AABox res = new AABox();
                final Iterable<GeomComposite> compFlat = theUtil.filter(fileImportChildList, GeomComposite.class);
                for (final GeomComposite geom: compFlat) {
                    final Iterable<ImportedGeom> geomFlat = geom.getDeepMembers(ImportedGeom.class);
                    for (final ImportedGeom iGeom: geomFlat) {
                        final DisplayGeom dgeom = iGeom.getDisplayGeom();
                        dgeom.getBoundingBox(res);
                    }
                }
                final Iterable<ImportedGeom> topFlat = theUtil.filter(fileImportChildList, ImportedGeom.class);
                for (final ImportedGeom iGeom: topFlat) {
                    iGeom.getDisplayGeom().getBoundingBox(res);
                }
                return res;
        }});

        if (backgroundQuad != null) {
            // Inserted at index 0 so the background comes before the imported geometry.
            fileImportChildList.add(0, createBackgroundQuad(backgroundQuad));
        }

        // make top level obj for data
        final  GeomComposite<ICompElement> fileImport = new GeomComposite<ICompElement>( new File(filename).getName() );
        fileImport.addAll( fileImportChildList );
        
        // Only a root is returned; CAD import has no extra objects.
        return new Result(fileImport);
    }


    /** Creates a background quad fitted to the specified box. */
    public static ImportedGeom createBackgroundQuad(final AABox fitQuadToBox,
            final double zOffset, final Color col)
    {
        // The library builds the quad geometry from the box, offset and color, which is then
        // wrapped like any other background.
        return createBackgroundQuad(CadImportUI.createBackgroundQuad(fitQuadToBox, zOffset, col));
    }

    /** Wraps the specified quad geometry as a background imported geometry. */
    public static ImportedGeom createBackgroundQuad(final DisplayGeom quad) {
        final ImportedGeom importComp = new ImportedGeom(Intl.intl("background"), quad);
        // Flags the quad so room extraction skips it.
        importComp.setOptions(true, ImportedGeom.OPT_EXCLUDE_FROM_ROOM_EXTRACTION);
        return importComp;
    }
}
