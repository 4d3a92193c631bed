/*
 * Groups background images and nested image groups in the composite tree. Its filter admits only
 * those two types, and new subgroups are created as ImageGroup with a localized default name.
 */
package merlin.data.image;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The group of the background images, kept in the imported geometry.
 */
public class ImageGroup extends GeomComposite<RasterImage>
{
	static final long serialVersionUID = 1L;

	/**
	 * Shared by every instance; elements that are neither a RasterImage nor an ImageGroup are
	 * rejected.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter<ICompElement>(RasterImage.class, ImageGroup.class);

	public ImageGroup()
	{ this(Intl.intl("Background Images")); }

	public ImageGroup(String name)
	{ super(name); }

	@Override
	public Predicate<ICompElement> getFilter()
	{ return s_filter; }

	@Override
	public Composite<?> newGroup(String name)
	{ return new ImageGroup(name); }

	@Override
	public String getNewGroupName()
	{ return Intl.intl("Image Group"); }
}
