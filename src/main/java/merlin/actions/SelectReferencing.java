/*
 * Replaces the selection with the objects that reference the selected ones, across the dependency
 * kinds listed in Dependencies.Type. The action is enabled only while the selection consists
 * solely of the types those kinds cover, and SelectionObserver refreshes that state on selection
 * changes.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Dependencies;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class SelectReferencing extends AMerlinOp implements IEventObserver {

	public static final UIHook UI_HOOK = new UIHook(new SelectReferencing(), Intl.intl("Select Referencing Objects"));

	public SelectReferencing() {
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}

	@Override
	public void update(final Events events) {
		final MerlinData data = MerlinApp.getApp().getData();
		final List<Class> classes = new ArrayList<>();
		for (final Dependencies.Type dep : Dependencies.Type.values()) {
			classes.add(dep.mtype);
		}
		setEnabled(data.selection.isExclusive(theUtil.toArray(classes, Class.class)));
	}

	@Override
	public void run(final MerlinApp mainApp, final MerlinData data) {
		data.beginWrite();
		try {
			// flags gathers the flag of each dependency type whose mtype has something in the deep
			// selection, so only the relevant reference kinds are scanned.
			int flags = 0;
			for (final Dependencies.Type dep : Dependencies.Type.values()) {
				if (!data.selection.isDeepEmpty(dep.mtype)) {
					flags |= dep.flag;
				}
			}

			final LinkedIdentityHashSet<IMerlinObj> toSelect = new LinkedIdentityHashSet<>();
			// Only the referencing side of each match is added, so a selected object drops out
			// unless it also references another selected object.
			Dependencies.getObjReferences(data, flags, obj -> data.selection.isSelected(obj),
				(user, obj) -> {
					toSelect.add(user);
				});
			data.selection.set(toSelect);
		} finally {
			data.endWrite();
		}
	}
}
