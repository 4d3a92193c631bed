/*
 * Holds camera objects for grouping, accepting only CameraList, Camera and CameraTour elements
 * through a shared type filter; new groups are nested CameraList instances with a localized
 * default name.
 */
package merlin.data.camera;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class CameraList extends Composite<ICameraObj>
{
	static final long serialVersionUID = 1L;

	private static final Predicate<ICompElement> s_filter =
		new TypeFilter(
			CameraList.class,
			Camera.class,
			CameraTour.class
		);

	public CameraList(String name) { super(name); }

	public Predicate<ICompElement> getFilter() { return s_filter; }

	public Composite<?> newGroup(String name)
	{ return new CameraList(name); }

	/**
	 * Elements rejected by the filter are dropped without error, so adding any other type leaves
	 * the list unchanged.
	 */
	public void add(ICompElement elem)
	{
		if (!getFilter().test(elem))
			return;
		super.add(elem);
	}

	public String getNewGroupName() { return Intl.intl("View Group"); }
}
