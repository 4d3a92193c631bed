/*
 * Lets the user edit one value through whichever of several typed editors fits it. A combo box
 * picks the editor, and a card panel holds every editor's component. Loading a value picks the
 * first entry whose type and filter accept it, then moves the change listener onto that editor.
 * Picking another option converts the current value for the new editor on a later event-queue pass
 * and keeps it only if that entry's init check passes. A one-permit semaphore is shared by
 * loading, switching and the change listener, and stops each of them from re-triggering the
 * others.
 */
package merlin.gui.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

public class MultiValEditor<T> extends AValEditor<T> {
	/**
	 * Key and card name of the placeholder entry for a mixed selection; it is never put in the
	 * combo's model, so it shows as an empty selection.
	 */
	private final static String TYPE_MIXED = Intl.intl("<mixed>");
	private final CardLayout d_cards;
	private final guiPanel d_editorPanel;
	private final guiComboBox<Object> d_cbType;
	/**
	 * Entries by key in insertion order, which is also the order loadValue tries them; the mixed
	 * placeholder, when present, comes last.
	 */
	private final Map<Object,Entry<T,? extends T>> d_entries;
	private boolean d_inlinePref;
	/**
	 * Used only with tryAcquire, as a reentrancy guard: while one handler holds the single permit,
	 * the others skip their work instead of waiting.
	 */
	private final java.util.concurrent.Semaphore d_comboSelLock = new Semaphore(1);
	private final PropertyChangeListener d_valChangedListener;
	/**
	 * Key of the entry whose editor carries the value listener, and the option restored when a
	 * switch is refused.
	 */
	private Object d_lastOpt;
	
	
	public MultiValEditor(Class<T> type, Entry<T,? extends T> ... editors) {
		this(type, Arrays.asList(editors), false);
	}
	
	public MultiValEditor(Class<T> type, Collection<Entry<T,? extends T>> editors, boolean inlinePref) {
		super(type);
		
		d_entries = new LinkedHashMap<>(editors.size());
		editors.forEach(e -> this.d_entries.put(e.key, e));
		this.d_inlinePref = inlinePref;
		
		// Built before the placeholder is added, so the combo lists only the caller's editors.
		final List<Object> cbModel = new ArrayList<>(d_entries.keySet());
		
		//placeholder for when multiple values are edited
		if (editors.size() > 1) {
			// The placeholder's filter accepts only null, so loadValue falls back to it only when
			// no real editor claims a null value; its converter passes the value through
			// unchanged.
			Entry<T,T> tmpEntry = new Entry<>(
					TYPE_MIXED,
					Intl.intl("Selection is mixed."),
					new EmptyEditor<>(type),
					e -> (e == null),
					(() -> true),
					p -> p//no manipulations to do
					);
			d_entries.put(tmpEntry.key, tmpEntry);
		}
		
		d_cbType = new guiComboBox<>(cbModel);
		d_cards = new ResizeableCardLayout();
		d_editorPanel = new guiPanel(d_cards);
		
		d_entries.values().forEach(e -> {
			final JComponent comp = e.editor.getComponent();
			final String key = e.key.toString();
			d_editorPanel.add(comp, key);
		});
		
		// Re-reads the composite value when the active editor reports a change, except while a
		// load or switch holds the permit.
		d_valChangedListener = (e) -> {
			if (d_comboSelLock.tryAcquire()) {
				updateValue();
				d_comboSelLock.release();
			}
		};
		
		
		d_cbType.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Entry<T,? extends T> e = d_entries.get(value);
				this.setToolTipText(e != null? e.tooltip : null);
				return ret;
			}
		});
		
		// An empty selection (index -1) stands for the mixed state, so its card is shown.
		d_cbType.addActionListener(a -> {
			Object selection = d_cbType.getSelectedItem();
			if (selection == null) selection = TYPE_MIXED;
			showCard(selection);
		});
		
		// Runs when the user picks an option. The real work is deferred and the permit is released
		// at once, so the deferred block can take the permit itself; nested combo events raised by
		// its own selection changes are then ignored.
		ActionListener transferValue = a -> {
			if (!d_comboSelLock.tryAcquire()) return;
			
			final Object valueType = d_cbType.getSelectedItem();
			Entry newEntry = d_entries.get(valueType);
			
			assert newEntry != null;
			
			SwingUtilities.invokeLater(() -> {
				if (d_comboSelLock.tryAcquire()) {
					
					// The converter gives the new editor a starting value taken from the current
					// one before init decides whether the switch stands; if init returns false,
					// the previous option is reselected.
					Object newValue = newEntry.converter.apply(getValue());
					newEntry.editor.setValue(newValue);
					if (newEntry.init.getAsBoolean()) {
						updateValue();
						updateListeners(valueType);
					} else {
						selectOption(d_lastOpt);
					}
					d_comboSelLock.release();
				}
			});
			d_comboSelLock.release();
		};
		
		// With several editors, nothing is active yet and the placeholder stands as the last
		// option; with one editor, that editor's key does.
		this.d_lastOpt = editors.size() > 1? TYPE_MIXED : editors.iterator().next().key;
		d_cbType.addActionListener(transferValue);
		
		GridBagHelper h = new GridBagHelper(this, false);
		add(h);
		h.finalizeRows();
		
		
		// Picks the first matching option and attaches the value listener before the editor is
		// shown.
		loadValue(getValue());
	}
	
	@Override
	public void add(GridBagHelper h) {
		// The count includes the placeholder, so more than one entry means at least two real
		// editors and the type picker is shown.
		if (d_entries.size() > 1) {
			if (!d_inlinePref) {
				h.addRow(d_cbType, GridBagHelper.Fill.HORIZONTAL, d_editorPanel, 1.0, new int[] { 1, 2 });
			} else {
				h.addRow(d_cbType);
				h.addFilledRow(new javax.swing.JSeparator());
				h.addRow(d_editorPanel, 1.0, new int[] { 1, 2 } );
			}
		} else {
			//only one entry to show, skip type picker
			h.addRow(d_editorPanel, 1.0, 0);
		}
	}
	
	
	@Override
	public void setValue(T value) {
		super.setValue(value);
	}
	

	@SuppressWarnings("rawtypes")
	@Override
	protected T saveValue() {
		// With no selection (mixed), the lookup finds nothing and the value is null.
		Object valueOption = d_cbType.getSelectedItem();
		Entry impl = d_entries.get(valueOption);
		if (impl == null) return null;
		else return (T) impl.editor.getValue();
	}
	
	
	@Override
	protected void loadValue(T value) {
		// Skipped while a switch or another load holds the permit, so the combo changes made below
		// cannot call back into this method.
		if (!d_comboSelLock.tryAcquire()) {
			return;
		}
		
		//search for a match
		Object valueType = d_lastOpt;
		for (Map.Entry<Object,Entry<T,? extends T>> e : d_entries.entrySet()) {
			Entry existing = e.getValue();
			IValEditor<?> editor = e.getValue().editor;
			
			// A null value skips the type check and is judged by each entry's filter alone.
			if ((value == null || editor.getType().isInstance(value)) &&
					existing.filter.test(editor.getType().cast(value))) {
				valueType = e.getKey();
				break;
			}
		}
		selectOption(valueType);
		// Shown directly rather than relying on a combo action event for the empty selection.
		if (valueType.equals(TYPE_MIXED)) {
			showCard(TYPE_MIXED);
		}
		
		updateListeners(valueType);
		d_comboSelLock.release();

	}		
	
	private void selectOption(Object opt) {
		if (opt.equals(TYPE_MIXED)) {
			d_cbType.setSelectedIndex(-1);
		} else {
			((guiComboBox<?>) this.d_cbType).setSelectedItem(opt);
		}
	}
	
	/**
	 * Precondition: d_lastOpt and opt are both keys of d_entries. Hands the new editor the current
	 * value, moves the listener onto it, then records opt as active.
	 */
	private void updateListeners(Object opt) {
		final Object LAST = d_lastOpt;
		
		d_entries.get(LAST).editor.removeValueListener(d_valChangedListener);
		Entry newEntry = d_entries.get(opt);
		newEntry.editor.setValue(getValue());
		newEntry.editor.addValueListener(d_valChangedListener);
		d_lastOpt = opt;
	}
	
	private void showCard(Object key) {
		// Also sets the combo's tooltip from the entry, clearing it for keys without one.
		d_cards.show(d_editorPanel, key.toString());
		Entry<?,?> e = d_entries.get(key);
		//this unsets it properly
		d_cbType.setToolTipText(e != null ? e.tooltip : null);
		// Once the editor sits in a window, the window is repacked on a later pass so it fits the
		// new card.
		if (SwingUtilities.windowForComponent(this) != null)
			java.awt.EventQueue.invokeLater(() -> {
				SwingUtilities.windowForComponent(this).pack();
			});
	}
	
	//CardLayout that resizes itself to the size of the current layout.
	private static class ResizeableCardLayout extends CardLayout {
		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// Sizes to the first visible child, which is the shown card, plus the parent's insets,
			// so the panel fits the current editor rather than the largest one.
			Component current = findCurrentComponent(parent);
			if (current != null) {
				Insets insets = parent.getInsets();
				Dimension d = current.getPreferredSize();
				d.width += insets.left + insets.right;
				d.height += insets.top + insets.bottom;
				return d;
			}
			return super.preferredLayoutSize(parent);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			// Minimum equals preferred so the current card is never squeezed.
			return preferredLayoutSize(parent);
		}

		/**
		 * Find the component that is currently visible in the parent container.
		 * 
		 * @param parent
		 *            the parent Container of the CardLayout
		 * @return The current component or null if none found
		 */
		public Component findCurrentComponent(Container parent) {
			for (Component c : parent.getComponents()) {
				if (c.isVisible()) {
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * One option: key also names its card, filter decides whether a loaded value belongs to it,
	 * converter turns the current value into this editor's type on a switch, and init returning
	 * false refuses the switch.
	 */
	public static class Entry<T,T2 extends T> {
		public final Object key;
		public final String tooltip;
		public final IValEditor<T2> editor;
		public final Predicate<T2> filter;
		public final Function<T,T2> converter;
		public final BooleanSupplier init;
		
		public Entry(Object key, String tooltip, IValEditor<T2> editor, Predicate<T2> filter, BooleanSupplier init, Function<T,T2> converter){
			this.key = key;
			this.tooltip = tooltip;
			this.editor = editor;
			this.filter = filter;
			this.converter = converter;
			this.init = init;
		}
	}
	
	//just for placeholding
	public static class EmptyEditor<T> extends guiPanel implements IValEditor<T> {
		private final Class<T> d_type;
		private T d_val;

		/**
		 * Holds the value without showing any fields, so the mixed card is blank.
		 */
		public EmptyEditor(Class<T> type) {
			super();
			d_type = type;
		}
		
		@Override
		public void add(GridBagHelper helper) {
			
		}

		@Override
		public Class<T> getType() {
			return d_type;
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public T getValue() {
			return d_val;
		}

		@Override
		public void setValue(T value) {
			d_val = value;
		}
		
	}
}
