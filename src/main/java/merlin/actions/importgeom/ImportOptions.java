package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.material.MaterialCache;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The options of an import: the model, the file, where the data goes, and the
 * materials met so far. The importers add options of their own.
 */
public class ImportOptions extends PropertySet
{
    /** The model imported into. */
    public static final IPropertySet.Prop<MerlinData> MD = new IPropertySet.Prop<>("ImportOptions.MD", null);
    /** The file being imported. */
    public static final IPropertySet.Prop<File> FILE = new IPropertySet.Prop<>("ImportOptions.FILE", null);
    /** Whether the data goes into a new model rather than the current one. */
    public static final IPropertySet.Prop<Boolean> NEW_MODEL = new IPropertySet.Prop<>("ImportOptions.NEW_MODEL", false);
    /** The materials of this import (a new cache for each file). */
    public static final IPropertySet.Prop<Supplier<MaterialCache>> MAT_CACHE = new IPropertySet.Prop<>("ImportOptions.MAT_CACHE", null);

    public ImportOptions(MerlinData md)
    {
        set(MD, md);
    }

    /** Prepares the options for importing the file. */
    public void reset(File file) throws IOException
    {
        if (!file.canRead())
            throw new IOException(String.format(Intl.intl("Cannot read %s"), file.getPath()));
        set(FILE, file);
        MaterialCache cache = new MaterialCache(get(MD).materials);
        set(MAT_CACHE, () -> cache);
    }

    /** Drops what belongs to the last file, keeping the settings for the next import. */
    public void cleanup()
    {
        remove(FILE);
        remove(MAT_CACHE);
    }
}
