// Stand-in for Thunderhead Engineering's thunderheadeng.geometry.nmt library (not available): shared code of the model's parts that carry groups.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

/** A part of a model (edge or face) with its group ids. */
public abstract class AGrouped implements Serializable {
	private static final long serialVersionUID = 1L;

	public int[] groups;

	AGrouped(int[] groups) {
		this.groups = groups.clone();
	}

	public boolean partOfGroup(int group) {
		return Groups.contains(groups, group);
	}

	public void addGroup(int group) {
		groups = Groups.add(groups, group);
	}

	public void removeGroups(int[] remove) {
		groups = Groups.remove(groups, remove);
	}
}
