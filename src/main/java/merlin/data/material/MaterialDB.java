package merlin.data.material;

import java.io.File;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.util.TypeFilter;

/**
 * The model's material table.
 */
public class MaterialDB extends Composite<Material>
{
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter = new TypeFilter<ICompElement>(Material.class, MaterialDB.class);

	/** directory of the installed material library (may be null) */
	private final transient File d_libDir;

	public MaterialDB(File libDir, String name)
	{
		super(name);
		d_libDir = libDir;
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{ return s_filter; }

	@Override
	public Composite<?> newGroup(String name)
	{ return new MaterialDB(d_libDir, name); }

	@Override
	public String getNewGroupName()
	{ return Intl.intl("Material Group"); }

	/** Empties the table. */
	public void reset()
	{ clear(); }

	/** Takes the materials of a loaded model. */
	public void loadFrom(MaterialDB that)
	{ restoreFrom(that); }

	/** Pairs of image file extension and description, for file choosers. */
	public String[] getFileFilters()
	{
		TreeSet<String> exts = new TreeSet<>();
		for (String s : ImageIO.getReaderFileSuffixes())
			exts.add(s.toLowerCase(Locale.ROOT));
		String[] ret = new String[exts.size() * 2];
		int i = 0;
		for (String ext : exts)
		{
			ret[i++] = ext;
			ret[i++] = String.format(Intl.intl("%s Files"), ext.toUpperCase(Locale.ROOT));
		}
		return ret;
	}

	/** @return the image read from the file, or null if it cannot be read. */
	public static IImage loadImage(String path)
	{
		try
		{ return ImageManager.getImage(path); }
		catch (Exception e)
		{ return null; }
	}
}
