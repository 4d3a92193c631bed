package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * a combo box with custom overrides
 * 
 * @param <T>
 *            the type of objects that appear in this box.
 */
public class MerlinComboBox<T extends IMerlinObj> extends
		guiComboBox<T> implements IEventObserver {

	/** the data object containing the model */
	private final MerlinData d_data;

	/** the type of object being selected */
	private final Class<T> d_type;

	/** a filter for deciding which elements are acceptable selections */
	private Predicate<? super T> d_filter;

	/** the name used to identify that no item is selected */
	private String d_nullName;

	/**
	 * special comparator used for organizing the elements in a certain order
	 */
	private Comparator<T> d_sorter;
	
	/** to allow the update function to lock variables */
	private Semaphore d_updateLock = new Semaphore(1);

	/**
	 * create a simple combo box without any special filtering options
	 * 
	 * @param data
	 * @param type
	 */
	public MerlinComboBox(MerlinData data, Class<T> type) {
		// With an always-true filter every element of the type is listed.
		this(data, type, Predicates.alwaysTrue());
	}

	/**
	 * create a combo box that will only show appropriate entries
	 * 
	 * @param data
	 * @param type
	 *            the type of object to filter. If type is a sub-type of
	 *            composite then all the deep members are added.
	 * @param filter
	 */
	public MerlinComboBox(final MerlinData data, Class<T> type,
			Predicate<? super T> filter) {
		//TODO: make this not so ugly. It's kinda bad to be doing stuff from the constructor
		d_data = data;
		d_type = type;
		d_filter = filter;
		d_nullName = "";
		d_sorter = new DefComparator();
		data.getEvents().addObserver(this);

		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
				// Null entries and values the decorator rejects show the null name, which is empty
				// unless setNullName is called.
				if ((value == null)
						|| !guiUtil.decorateCellRenderer(data, value, this,
								isSelected, cellHasFocus))
					setText(d_nullName);
				return this;
			}
		});
		
		// This runs inside the constructor, so subclass overrides of getItems and getName run
		// before any subclass fields are set.
		updateEntries();
	}

	/**
	 * @return the events lock
	 */
	public Semaphore getUpdateLock() {
		// A caller holding this permit makes update skip events entirely; they are not replayed
		// after release.
		return d_updateLock;
	}
	
	/**
	 * set the new filter and reset the entries.
	 * 
	 * @param filter
	 */
	public void setFilter(Predicate<? super T> filter) {
		d_filter = filter;
		// The current selection is kept if it is still in the new list.
		updateEntries();
	}

	/**
	 * @param name
	 */
	public void setNullName(String name) {
		d_nullName = name;
		repaint();
	}

	/**
	 * @param sorter
	 */
	public void setSorter(Comparator<T> sorter) {
		d_sorter = sorter;
		updateEntries();
	}

	/**
	 * @param data
	 * @param obj
	 * @return the name of the object
	 */
	@SuppressWarnings("static-method")
	protected String getName(final MerlinData data, final Object obj) {
		// Null gives an empty string and other non-model objects use toString.
		if (!(obj instanceof IMerlinObj))
			return (obj == null) ? "" : obj.toString();
		IMerlinObj mobj = (IMerlinObj) obj;
		return EntryPointFactory.get(mobj).tvEntryPoint.getName(data, mobj);
	}

	/**
	 * get the list of items in most recently loaded data
	 * 
	 * @param pDoc
	 * @return the list of elements in the given document, sorted
	 */
	@SuppressWarnings("unchecked")
	protected List<T> getItems(MerlinData pDoc) {
		List<T> objs = new ArrayList<T>();
		//root case
		if(d_type.equals(Material.class)) {
			// Materials are flattened from the material tree, then filtered by type and by the
			// filter.
			objs.addAll(theUtil.filter(pDoc.materials.flatten(Material.class), d_type, d_filter));
		}
		
		//evac case (recursive)
		else {
			// Other types come from the deep members of each Composite child of this box's data;
			// other children are skipped.
			for(IMerlinObj obj : d_data.getChildren()) {
				if(!(obj instanceof Composite))
					continue;
				Composite comp = (Composite)obj;
				objs.addAll(theUtil.filter(comp.getDeepMembers(d_type), d_filter));
			}
		}

		//sort according to the current sorter
		Collections.sort(objs, d_sorter);
		return objs;
	}

	/**
	 * update the list of entries in the combo box to the most current elements
	 */
	private void updateEntries() {
		// Read the selection before setItems replaces the list.
		IMerlinObj selObj = (IMerlinObj) getSelectedItem();

		List<T> items = getItems(d_data);
		setItems(items);

		// If the old selection is gone, fall back to the first entry; an empty list gets no
		// explicit selection.
		if (items.contains(selObj))
			setSelectedItem(selObj);
		else if (!items.isEmpty())
			setSelectedIndex(0);
	}

	@Override
	public void update(Events events) {
		//bail if locked
		if(!d_updateLock.tryAcquire()) return;
		try {
			//there have been changes to local elements somehow
			IEventRecord record = events.getEvents(d_type);
			
			//if a new item added or deleted we have to update full list
			if (!record.getAddedObjs().isEmpty() || !record.getRemovedObjs().isEmpty())
				updateEntries();
			//if something changes, we have to make sure the cellrenderer is 
			// updated
			else if (record.hasChangedObjs())
				repaint();
		}
		finally {
			//whatever happens release semaphore
			d_updateLock.release();
		}
	}

	/**
	 * combo box with an extra empty option at the top of the list
	 * 
	 * @param <T>
	 *            the type of list to create
	 */
	public static class MerlinComboBoxWithEmptyOption<T extends IMerlinObj> extends
			MerlinComboBox<T> {

		public MerlinComboBoxWithEmptyOption(final MerlinData data, final Class<T> type,
				final String nullName, final Predicate<? super T> filter) {
			super(data, type, filter);
			setNullName(nullName);
		}

		public MerlinComboBoxWithEmptyOption(final MerlinData data, final Class<T> type,
				final String nullName) {
			this(data, type, nullName, Predicates.alwaysTrue());
		}

		public MerlinComboBoxWithEmptyOption(final MerlinData data, final Class<T> type,
				final Predicate<? super T> filter) {
			this(data, type, Intl.intl("[None]"), filter);
		}

		public MerlinComboBoxWithEmptyOption(final MerlinData data, final Class<T> type) {
			this(data, type, Intl.intl("[None]"));
		}

		@Override
		public List<T> getItems(MerlinData pDoc) {
			List<T> items = super.getItems(pDoc);
			// Null goes in after the sort, so it is always first and the comparator never sees it.
			items.add(0, null);
			return items;
		}

		/**
		 * Returns the index of the currently selected item
		 * 
		 * @return The index of the currently selected item
		 */
		@Override
		public int getSelectedIndex() {
			int index = super.getSelectedIndex();
			// No selection is reported as index 0, the empty entry.
			if (index == -1)
				index = 0;
			return index;
		}
	}

	/**
	 * sorts entries by their display name, ignoring case
	 */
	private class DefComparator implements Comparator<T> {

		/**
		 * @see java.util.Comparator#compare(java.lang.Object,
		 *      java.lang.Object)
		 */
		@Override
		public int compare(T pO1, T pO2) {
			// Names are taken from the application's current data, not from this box's data.
			return getName(MerlinApp.getApp().getData(), pO1).compareToIgnoreCase(
					getName(MerlinApp.getApp().getData(), pO2));
		}

	}
}
