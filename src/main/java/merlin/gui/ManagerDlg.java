/*
 * A generic dialog for managing one kind of model object. A list of the objects, ordered by the
 * manager, sits with action buttons below it, and an editor for the chosen object sits beside the
 * list. Subclasses build their actions and call init, which binds the data, the manager and the
 * editor, and registers the dialog as an observer of model events. Moving the selection first
 * validates and commits the editor's pending edits to the object at d_edix. If they are invalid,
 * the selection goes back to that object. update relists the objects when objects of the kind are
 * added or removed. doModal reshows the dialog until the edits are valid, and then stops
 * observing.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * A dialog that manages the model's objects of one kind (profiles, vehicle
 * shapes, teams...): a list of the objects with buttons for its actions (new,
 * rename, delete...) beside an editor of the chosen object.
 *
 * @param <T> the kind of object
 * @param <M> the manager that supplies the objects
 */
@SuppressWarnings("serial")
public class ManagerDlg<T extends ICompElement, M extends ManagerDlg.IManager<T>> extends guiDialog implements IEventObserver
{
    /** Gives the group that holds the objects of a kind. */
    public interface IRoot
    {
        /**
         * Returns the group in the given data whose names a rename must not duplicate.
         */
        Composite<?> get(MerlinData data);
    }

    /** Supplies the objects that a manager dialog lists. */
    public interface IManager<T>
    {
        /** The name shown for an object. */
        String describe(T obj);

        /** The objects in the order they are listed. */
        Collection<T> getSorted();

        int size();
    }

    /** The list of the objects. */
    public class ObjList extends JList<T>
    {
        private final DefaultListModel<T> d_model = new DefaultListModel<T>();

        ObjList()
        {
            setModel(d_model);
            getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setCellRenderer(new DefaultListCellRenderer() {
                @Override
                @SuppressWarnings("unchecked")
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value != null)
                        setText(d_mgr != null ? d_mgr.describe((T) value) : MerlinUtil.getName((IMerlinObj) value));
                    return this;
                }
            });
        }

        public void select(T obj)
        {
            setSelectedValue(obj, true);
        }

        public int getSelectedIx()
        {
            return getSelectedIndex();
        }

        public int getNumItems()
        {
            return d_model.size();
        }

        public T getItem(int index)
        {
            // Returns null for an out-of-range index, including -1, which is how the editor gets
            // null when nothing is selected.
            return index >= 0 && index < d_model.size() ? d_model.get(index) : null;
        }

        void setItems(Collection<T> items)
        {
            // The selection is restored only if the same object is still listed after the model is
            // rebuilt; otherwise the list is left with nothing selected.
            T sel = getSelectedValue();
            d_model.clear();
            for (T t : items)
                d_model.addElement(t);
            if (sel != null && d_model.contains(sel))
                select(sel);
        }
    }

    protected Action[] d_actions = new Action[0];
    /** Index of the object shown in the editor (-1 for none). */
    protected int d_edix = -1;

    private final Class<T> d_type;
    private final ObjList d_list = new ObjList();
    private final JPanel d_btnPanel = new JPanel(new GridLayout(0, 1, 0, 3));
    private final JPanel d_editorHolder = new JPanel(new BorderLayout());
    private MerlinData d_data;
    private IManager<T> d_mgr;
    private IEditor<T> d_editor;
    /**
     * Set while the selection is changed by code, so the selection listener does not react to
     * those changes.
     */
    private boolean d_changingSel = false;

    public ManagerDlg(JFrame owner, String title, Class<T> type)
    {
        super(owner, title, 9);
        d_type = type;
        JPanel left = new JPanel(new BorderLayout(0, 6));
        JScrollPane scroll = new JScrollPane(d_list);
        scroll.setPreferredSize(new Dimension(200, 350));
        left.add(scroll, BorderLayout.CENTER);
        left.add(d_btnPanel, BorderLayout.SOUTH);
        guiPanel pane = getDialogPane();
        pane.setLayout(new BorderLayout(12, 0));
        pane.add(left, BorderLayout.WEST);
        pane.add(d_editorHolder, BorderLayout.CENTER);
        d_list.addListSelectionListener(e -> {
            // Selection events are ignored while they are still adjusting, and while the change
            // comes from the code itself.
            if (!e.getValueIsAdjusting() && !d_changingSel)
                selectionChanged();
        });
    }

    /**
     * Sets the dialog going.
     *
     * @param mgr supplies the objects
     * @param editor edits the chosen object
     * @param actions the actions that get buttons below the list
     */
    @SuppressWarnings("unchecked")
    public void init(MerlinData data, IManager<?> mgr, IEditor<T> editor, Action[] actions)
    {
        // When init is called again, the old data's observer is removed, so events are not
        // delivered twice or from stale data.
        if (d_data != null)
            d_data.getEvents().removeObserver(this);
        d_data = data;
        d_mgr = (IManager<T>) mgr;
        d_editor = editor;
        d_actions = actions;
        d_btnPanel.removeAll();
        for (Action a : actions)
            d_btnPanel.add(new JButton(a));
        d_editorHolder.removeAll();
        d_editorHolder.add(editor.getEditorPanel(), BorderLayout.CENTER);
        d_list.setItems(d_mgr.getSorted());
        data.getEvents().addObserver(this);
        // Selecting row 0 fires the listener, which loads the editor. With an empty list, no event
        // fires, so selectionChanged is called directly to give the editor null and disable the
        // actions.
        if (d_list.getNumItems() > 0)
            d_list.setSelectedIndex(0);
        else
            selectionChanged();
        pack();
        setLocationRelativeTo(getOwner());
    }

    public ObjList getList()
    {
        return d_list;
    }

    public MerlinData getMerlinData()
    {
        return d_data;
    }

    /** An action (a button below the list) that creates a new object. */
    protected Action newAction(final ActionListener listener)
    {
        return new AbstractAction(Intl.intl("New...")) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (validateEditor(d_editor, true, false))
                    listener.actionPerformed(e);
            }
        };
    }

    /** Enables the actions that need a chosen object. */
    public void updateActions()
    {
        boolean sel = d_list.getSelectedIx() > -1;
        // Starts at 1 because the first action is New, which does not need a chosen object.
        for (int i = 1; i < d_actions.length; i++)
            d_actions[i].setEnabled(sel);
        if (d_editor != null)
            d_editor.getEditorPanel().setEnabled(sel);
    }

    /**
     * Checks the edits of the shown object and, if asked, applies them.
     *
     * @param silently do not tell the user what is wrong
     * @return false if the edits are not valid
     */
    protected boolean validateEditor(IEditor<T> editor, boolean applyChanges, boolean silently)
    {
        // Nothing needs checking when there is no editor, nothing is shown, or nothing was
        // changed.
        if (editor == null || d_edix < 0 || !editor.isModified())
            return true;
        if (!editor.getEditorPanel().validateData(!silently, true))
            return false;
        if (applyChanges)
            editor.commit(d_list.getItem(d_edix));
        return true;
    }

    private void selectionChanged()
    {
        // If the edits are invalid, the selection goes back to the edited object while the
        // listener is muted, so the user stays on it.
        if (!validateEditor(d_editor, true, false)) {
            d_changingSel = true;
            d_list.setSelectedIndex(d_edix);
            d_changingSel = false;
            return;
        }
        // d_edix is updated only after the previous object's edits were committed.
        d_edix = d_list.getSelectedIx();
        if (d_editor != null)
            d_editor.init(d_list.getItem(d_edix));
        updateActions();
    }

    @Override
    public int doModal()
    {
        int result;
        do {
            result = super.doModal();
        }
        while (result == 1 && !validateEditor(d_editor, true, false));
        if (d_data != null)
            d_data.getEvents().removeObserver(this);
        return result;
    }

    /** Relists the objects when objects of the kind are added or removed. */
    @Override
    public void update(Events events)
    {
        IEventRecord<T> rec = events.getEvents(d_type);
        // Changes that neither add nor remove objects only need a repaint, since a name may have
        // changed.
        if (!rec.hasAddedObjs() && !rec.hasRemovedObjs()) {
            if (rec.hasChangedObjs())
                d_list.repaint();
            return;
        }
        List<T> objs = new ArrayList<T>();
        // Objects of the type are gathered from every composite child of the data, then sorted
        // case-insensitively by their shown name.
        for (IMerlinObj child : d_data.getChildren()) {
            if (child instanceof Composite)
                objs.addAll(((Composite<?>) child).flatten(d_type));
        }
        Collections.sort(objs, Comparator.comparing((T o) -> d_mgr.describe(o), String.CASE_INSENSITIVE_ORDER));
        // Rebuilding the model clears the selection, so the listener is muted to avoid committing
        // or reloading in the middle of the rebuild.
        d_changingSel = true;
        d_list.setItems(objs);
        d_changingSel = false;
        if (d_list.getSelectedIx() != d_edix) {
            // Setting -1 first makes validateEditor skip the commit, because the old index may now
            // point at a different object. The editor is then reloaded from whatever is selected.
            d_edix = -1;
            selectionChanged();
        }
        updateActions();
    }

    /** Renames the chosen object, keeping names unique within its group. */
    public class RenameAction<U extends ICompElement> extends AbstractAction
    {
        private final Object d_prop;
        private final String d_title;
        private final IRoot d_root;

        /**
         * @param prop the name property
         * @param title title of the name prompt
         * @param root the group in which names must be unique
         */
        public RenameAction(Object prop, String title, IRoot root)
        {
            super(Intl.intl("Rename..."));
            d_prop = prop;
            d_title = title;
            d_root = root;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final T obj = d_list.getSelectedValue();
            // Pending edits are committed first. If they are invalid, the rename is not offered.
            if (obj == null || !validateEditor(d_editor, true, false))
                return;
            Set<String> names = new LinkedHashSet<String>();
            d_data.beginRead();
            String old;
            try {
                old = (String) obj.getProperty(d_prop);
                // The names of every element in the group are collected in lower case, except the
                // object being renamed, so a rename is checked case-insensitively against the
                // others.
                for (ICompElement el : d_root.get(d_data).flatten(ICompElement.class)) {
                    if (el != obj)
                        names.add(el.getName().toLowerCase());
                }
            }
            finally {
                d_data.endRead();
            }
            String name = (String) JOptionPane.showInputDialog(ManagerDlg.this, Intl.intl("Name:"), d_title,
                    JOptionPane.PLAIN_MESSAGE, null, null, old);
            // Cancel, a blank entry or an unchanged name does nothing.
            if (name == null || name.trim().isEmpty() || name.equals(old))
                return;
            // Example: renaming to " Team A " is refused if another element is named "team a",
            // because the trimmed, lower-case name is compared.
            if (names.contains(name.trim().toLowerCase())) {
                JOptionPane.showMessageDialog(ManagerDlg.this,
                        String.format(Intl.intl("The name \"%s\" is already in use."), name.trim()), d_title,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            final String newName = name.trim();
            UIHook.run(ManagerDlg.this, "ManagerDlg.RenameAction", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData data)
                {
                    data.beginWrite();
                    try {
                        Undo.begin(Intl.intl("Rename"));
                        // The old name is recorded for undo before the property is set, inside the
                        // same undo operation and write lock.
                        Undo.insertUndoEntry_propRestore(data, Collections.singleton(obj), d_prop);
                        obj.setProperty(d_prop, newName);
                        Undo.end(data);
                    }
                    finally {
                        data.endWrite();
                    }
                }
            }, UIHook.WAIT);
            // Repaints so the list shows the new name, since the manager describes each object
            // when it is drawn.
            d_list.repaint();
        }
    }

    /** Deletes the chosen object from the model. */
    public class DeleteAction<U extends ICompElement> extends AbstractAction
    {
        public DeleteAction()
        {
            super(Intl.intl("Delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            final T obj = d_list.getSelectedValue();
            if (obj == null)
                return;
            // Clearing the edited index first means later validations skip committing edits to the
            // object being deleted.
            d_edix = -1;
            UIHook.run(ManagerDlg.this, "ManagerDlg.DeleteAction", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData data)
                {
                    Delete.uiDelete(app, data, new LinkedHashSet<T>(Collections.singleton(obj)));
                }
            }, UIHook.WAIT);
        }
    }

    /** Opens the libraries of profiles, from which profiles are copied into the model. */
    public class LibraryAction extends AbstractAction
    {
        public LibraryAction()
        {
            super(Intl.intl("Libraries..."));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Edits are committed before the library dialog opens. Its callback repaints the list
            // in case shown names have changed.
            if (validateEditor(d_editor, true, false))
                new LibraryDlg(MerlinApp.getApp().getMainFrame(), d_data, () -> d_list.repaint()).doModal();
        }
    }
}
