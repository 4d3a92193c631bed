package merlin.data.egress;

import merlin.data.AMerlinObj;
import merlin.data.IRestorable;

/**
 * The options of the sorting of model components into floors: whether new
 * and moved components are put into the floor at their height.
 */
public class FloorSort extends AMerlinObj implements IRestorable {
	static final long serialVersionUID = 1L;

	/** the sort option changed */
	public static final Object AUTO_SORT = "FloorSort.AUTO_SORT";

	private boolean d_autoSort = true;

	public void setAutoSort(boolean autoSort) {
		if (autoSort == d_autoSort)
			return;
		d_autoSort = autoSort;
		changedEvt(AUTO_SORT);
	}

	/** Returns to the default options. */
	public void reset() {
		setAutoSort(true);
	}

	@Override
	public Object getRestoreObj() {
		FloorSort ret = new FloorSort();
		ret.d_autoSort = d_autoSort;
		return ret;
	}

	@Override
	public void restoreFrom(Object restoreObj) {
		if (restoreObj instanceof FloorSort)
			setAutoSort(((FloorSort) restoreObj).d_autoSort);
	}

	@Override
	public Object clone() {
		return getRestoreObj();
	}
}
