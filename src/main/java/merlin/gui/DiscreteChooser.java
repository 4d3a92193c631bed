package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;
import merlin.util.Property;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/**
 * Allows the user to choose from all objects of type T that are descendants of a specified MerlinData object. 
 * The list of available objects is updated when the MerlinData object changes. Callers can attach
 * their own commit actions using <code>addCommitAction(Runnable)</code>.
 *
 * @param <T>
 */
public class DiscreteChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {
	
	/**
	 * Set true on commit and cleared by setObj.
	 */
	private boolean d_modified;
	
	/** 
	 * Actions that should be run when a commit occurs. This is not part of the <code>Modifiable</code>
	 * interface, but is intended to allow callers to specialize behavior when a commit occurs. 
	 */
	private final List<Runnable> d_commitActions;
	
	/** The data that we are watching. */
	private final MerlinData d_data;
	
	/** A description for the object, used as the title of the selection dialog. */
	private final String d_desc;
	
	/** The label that shows the chosen object as a link. */
	private final JEditorPane d_editor;
	
	/** All objects available to the user. */
	private List<T> d_availObjs;
	
	/** The object the user has chosen. */
	private Property<T> d_obj;
	
	/** Our token class. */
	private Class<T> d_clazz;
	
	/** Filter that applies to every search we do. */
	private Predicate<? super T> d_filter;
	
	/**
	 * Create a DiscreteChooser.
	 * @param data
	 * @param desc
	 * @param clazz Must be an <code>IMerlinObj</code>. Also used as the target class 
	 * for monitoring changes to the data.
	 * @param filter A filter. May be null. Subclasses can override <code>getAllAvailableObjs()</code>
	 * if they have more elaborate filters that need to be applied.
	 */
	public DiscreteChooser(MerlinData data, String desc, Class<T> clazz, Predicate<? super T> filter) {
		d_data = data;
		d_commitActions = new ArrayList<>();
		d_desc = desc;
		d_clazz = clazz;
		d_obj = Property.of(null);
		// A null filter is replaced by one that accepts every object of clazz.
		d_filter = (filter == null) ? Filters.acceptAll(clazz) : filter;
		d_editor = guiUtil.newHTMLLabel();

		d_editor.addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only activated links open the dialog, and only while the editor is enabled.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled()) {
					edit();
				}
			}

		});

		GridBagHelper layout = new GridBagHelper(this);
		layout.addRow(d_editor, 1.0);
		layout.finalizeRows();

		// updateAvailable must run here because updateDesc reads d_availObjs, which is still null
		// until then.
		d_data.getEvents().addObserver(this);
		updateAvailable();
	}
	
	protected void edit() {
		Window owner = guiUtil.getWindow(this);
		DiscreteObjDlg<T> dlg = new DiscreteObjDlg<>(owner, d_desc, d_data);
		// A mixed value opens the dialog with nothing preselected.
		dlg.setObjs(d_availObjs, ((d_obj.isUniform()) ? d_obj.get() : null));
		int rslt = dlg.doModal();
		// Any result other than 1 leaves the current choice unchanged.
		if (rslt != 1) {
			return;
		}
		// setObj clears the modified flag, so the flag must be set after it.
		setObj(Property.of(dlg.getObj()));
		d_modified = true;
		// Commit actions run before observers are told of the change.
		d_commitActions.forEach((r) -> r.run());
		getComm().touch(this);
	}
	
	@Override
	public void setModified(boolean b) {
		d_modified = b;
		super.setModified(b);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}
	
	/**
	 * Returns all objects in the contained <code>MerlinData</code> object that are
	 * acceptable in this <code>DiscreteChooser</code>, sorted by name. Subclasses can override this to 
	 * implement more complex filtering.
	 */
	protected List<T> getAllAvailableObjs() {
		List<T> list = new ArrayList<>();
		// Only direct children that are Composites are searched, each flattened to objects of
		// clazz.
		for (IMerlinObj obj : d_data.getChildren()) {
			if (obj instanceof Composite) {
				list.addAll(theUtil.filter(((Composite)obj).flatten(d_clazz), d_filter));
			}
		}
		Collections.sort(list, (o1, o2) -> {
			String name1 = MerlinUtil.getName(o1);
			String name2 = MerlinUtil.getName(o2);
			return name1.compareToIgnoreCase(name2);
		});
		return list;
	}
	
	public void setObj(Property<T> obj) {
		d_obj = obj;
		updateDesc();
		d_modified = false;
	}
	
	public T getObj() {
		return d_obj.get();
	}
	
	/**
	 * Add an action that should run when the user commits a selection.
	 * @param r
	 */
	public void addCommitAction(Runnable r) {
		d_commitActions.add(r);
	}
	
	/**
	 * Should be called if we get, somehow, a change to our list of available objects.
	 * Can be called internally by a subclass. 
	 */
	protected void updateAvailable() {
		d_availObjs = getAllAvailableObjs();
		// Drops a uniform choice that is no longer available; mixed and null choices are kept.
		if (d_obj != null && d_obj.isUniform() && d_obj.get() != null && d_availObjs != null && !d_availObjs.contains(d_obj.get())) {
			d_obj = Property.of(null);
		}
		updateDesc();
	}

	@Override
	public void update(Events events) {
		// Other kinds of change are ignored.
		if (events.isAffected(d_clazz)) {
			updateAvailable();
		}
	}
	
	/**
	 * Updates the label text from the chosen object, showing the full name as a tool tip
	 * when it had to be shortened.
	 */
	protected void updateDesc() {
		String txt;
		boolean trunc = false;
		if (!d_obj.isUniform()) {
			txt = Intl.intl("[mixed]");
		} else if (d_obj.get() == null) {
			txt = Intl.intl("[none]");
		} else {
			txt = MerlinUtil.getName(d_obj.get());
		}
		String short_ = guiUtil.shorten(txt, 100, d_editor.getFontMetrics(d_editor.getFont()));
		if (!short_.equals(txt)) {
			trunc = true;
		}
		// The text is made a link only when there is something to choose; otherwise it is plain
		// text and cannot be clicked.
		if (!d_availObjs.isEmpty()) {
			short_ = "<html><a href=\"blank\">" + short_ + "</a></html>"; 
		}
		d_editor.setText(short_);
		if (trunc) {
			d_editor.setToolTipText(txt);
		} else  {
			d_editor.setToolTipText(null);
		}
	}

	
	private static class DiscreteObjDlg<T extends IMerlinObj> extends guiDialog {
		
		private final DefaultListModel<T> model;
		private JList<T> list;
		
		public DiscreteObjDlg(Window owner, String desc, MerlinData data) {
			super(owner, desc, 9);
			model = new DefaultListModel<>();
			list = new JList<>(model);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.VERTICAL);
			list.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// Decoration is skipped for null values.
					if (value != null) {
						guiUtil.decorateCellRenderer(data, value, this, isSelected, cellHasFocus);
					}
					return this;
				}
			});
			
			JScrollPane scroll = new JScrollPane(list);
			
			GridBagHelper pnl = new GridBagHelper(getDialogPane());
			pnl.addRow(scroll, new double[] {1.0, 1.0});
			
			setResizable(true);
		}
		
		@SuppressWarnings("unchecked")
		public T getObj() {
			return (T) list.getSelectedValue();
		}
		
		public void setObjs(List<T> objs, T obj) {
			// Appends to the model, so this should be called once per dialog. If several entries
			// equal obj, the last one is selected.
			for (int i = 0; i < objs.size(); i++) {
				T val = objs.get(i);
				boolean isSel = (val.equals(obj));
				model.addElement(val);
				if (isSel) {
					list.setSelectedIndex(i);
				}
			}
		}
		
		private String getObjName(MerlinData data, Object value) {
			if (!(value instanceof IMerlinObj)) {
				return (value == null) ? "" : value.toString(); 
			}
			return EntryPointFactory.get((IMerlinObj) value).tvEntryPoint.getName(data, (IMerlinObj) value);
		}
		
	}

}
