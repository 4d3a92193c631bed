/*
 * Fans model events about selection changes and added or removed objects out to observers
 * registered by object class. One shared instance listens to the data's event stream, and add
 * files an observer under each class it is given. update collects every observer found for each
 * affected channel's object type, each at most once, and then notifies them.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class SelectionObserver implements IEventObserver {

	private final Map<Class, List<IEventObserver>> d_observers = new LinkedHashMap<>();
	/**
	 * The static instance is built when the class loads, and its constructor calls
	 * MerlinApp.getApp(), so the app and its data must exist before SelectionObserver is first
	 * used.
	 */
	private static final SelectionObserver s_instance = new SelectionObserver();

	/**
	 * An observer passed several types, or added more than once, sits in several lists; the
	 * identity set in update still calls it only once per batch.
	 */
	public static void add(final IEventObserver observer, final Class<?>... types) {
		for (final Class type : types) {
			List<IEventObserver> list = s_instance.d_observers.get(type);

			if (list == null) {
				list = new ArrayList<>();
				s_instance.d_observers.put(type, list);
			}
			list.add(observer);
		}
	}

	public SelectionObserver() {
		final MerlinApp mainApp = MerlinApp.getApp();
		mainApp.getData().getEvents().addObserver(this);
	}

	@Override
	public void update(final Events events) {
		final Set<IEventObserver> set = new LinkedIdentityHashSet<>();
		for (final EventChannel<Object> channel : events.getAffectedChannels(Object.class)) {
			// Only channels with a selection change or with added or removed objects trigger
			// notification; other changes are ignored.
			if (channel.containsChange(MerlinData.SELECTION_CHANGED) || channel.hasRemovedObjs() || channel.hasAddedObjs()) {
				final List<List<IEventObserver>> results = new ArrayList<>();
				theUtil.findObjectsForClass(d_observers, channel.getObjectType(), results);
				for (final List<IEventObserver> result : results) {
					set.addAll(result);
				}
			}
		}

		for (final IEventObserver observer : set) {
			observer.update(events);
		}
	}
}
