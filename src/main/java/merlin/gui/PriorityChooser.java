package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;

/**
 * A control for editing priority data. The control shows a short summary of
 * the current priority data. Clicking the summary brings up an edit dialog
 * in which the user can choose priority order. Additionally the list of
 * possible objects can be refined through a filter.
 * 
 * @param <T> The class of objects that can be prioritized.
 */
public class PriorityChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver
{
    private final MerlinData d_data;
    private boolean d_modified = false;
    private final JEditorPane d_editor;
    private final String d_desc, d_emptyDesc;
    private final Composite<? extends ICompElement> d_root;
    private final Class<T> d_clazz;

    private Predicate<T> d_filter;
    private Comparator<T> d_sorter;

    // a null objs indicates multiple edit with different selections
    private List<T> d_availObjs, d_objs;

    /**
     * Creates a new PriorityChooser
     * 
     * @param data The merlin data.
     * @param title The dialog title that is shown during editing.
     * @param emptyDesc A small description to show when the list of selected objects is empty.
     * @param root The root composite from which the list of available objects will be obtained (example: a rooms composite).
     * @param clazz The class of objects that can be prioritized
     * @param filter An optional filter to refine what objects can be prioritized.
     */
    public PriorityChooser(MerlinData data,
        String title, String emptyDesc,
        Composite<? extends ICompElement> root,
        final Class<T> clazz,
        Predicate<T> filter)
    {
        this.d_data = data;
        this.d_desc = title;
        this.d_emptyDesc = emptyDesc;
        this.d_root = root;
        this.d_clazz = clazz;
        this.d_sorter = (Comparator<T>)ObjSorter.INSTANCE;
        this.d_objs = Collections.EMPTY_LIST;
        this.d_filter = filter != null ? filter : Filters.acceptAll(clazz);

        // init ui
        this.d_editor = guiUtil.newHTMLLabel();
        this.d_editor.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(final HyperlinkEvent e)
            {
                if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED &&
                    d_editor.isEnabled())
                {
                    edit();
                }
            }
        });

        GridBagHelper helper = new GridBagHelper(this);
        helper.addRow(new Object[] { this.d_editor, 1.0 });
        helper.finalizeRows();

        this.d_data.getEvents().addObserver(this);
        this.updateAvailable();
    }

    public void setSorter(final Comparator<T> sorter)
    {
        this.d_sorter = sorter;
        this.updateAvailable();
    }

    private void edit()
    {
        // current priority first, followed by the remaining available objects
        final List<T> allObjs = new ArrayList<T>(d_availObjs.size());
        if(d_objs != null)
            allObjs.addAll(d_objs);
        for(T obj : d_availObjs)
        {
            if(d_objs == null || !d_objs.contains(obj))
                allObjs.add(obj);
        }

        final Window ancestor = (Window)SwingUtilities.getAncestorOfClass(Window.class, PriorityChooser.this);
        final EditDlg<T> dlg = new EditDlg<T>(ancestor, d_desc, d_root, d_clazz, d_sorter, allObjs);

        if(dlg.doModal() != 1)
            return;

        // set modified state of list to new list
        List<T> newObjs = dlg.get();
        if(newObjs.equals(allObjs))
            return;
        setPriority(newObjs);
        d_modified = true;
        getComm().touch(this);
    }

    public void update(Events e)
    {
        if(e.isAffected(d_clazz))
            updateAvailable();
    }

    /**
     * Updates the pool of available objects.
     */
    public void updateAvailable()
    {
        d_availObjs = getAllAvailableObjs();
        if(d_objs != null && !d_objs.isEmpty())
        {
            d_objs = new ArrayList<T>(d_objs);
            d_objs.retainAll(d_availObjs);
        }
        updateDesc();
    }

    public void setModified(boolean b)
    {
        d_modified = b;
        super.setModified(b);
    }

    public boolean isModified()
    {
        return d_modified;
    }

    /**
     * Sets a filter that determines what objects from the root can be prioritized.
     * @param f The filter; null accepts all objects.
     */
    public void setFilter(Predicate<T> f)
    {
        if(f == null)
            f = Filters.acceptAll();

        if(d_filter == f)
            return;
        d_filter = f;
        updateAvailable();
    }

    /**
     * Returns all available objects matching the filter and sorted
     * according to the current sorter.
     * @return sorted List of available objects
     */
    private List<T> getAllAvailableObjs()
    {
        List<T> objs = new ArrayList<T>();
        for(final IMerlinObj obj : d_root.getDeepMembers(d_clazz))
        {
            if(d_filter.test((T)obj))
                objs.add((T)obj);
        }
        Collections.sort(objs, d_sorter);
        return objs;
    }

    /**
     * Sets the priority for this control. If null, the control enters a
     * intermediate state where it shows mixed objects. The list passed will be
     * referenced by this control. In general, the passed list should be only
     * objects in the root; if not, they will be filtered out at the latest upon
     * the next update of the available objects.
     * 
     * @param objs The priority list. Can be null.
     */
    public void setPriority(List<T> objs)
    {
        d_objs = objs;
        updateDesc();
        d_modified = false;
    }

    /**
     * Returns the current priority list.
     * @return A priority list.
     */
    public List<T> getPriority()
    {
        return d_objs;
    }

    /**
     * Updates the small summary of the selection displayed on screen.
     */
    protected void updateDesc()
    {
        String sel = null;
        if(d_objs == null)
            sel = Intl.intl("[mixed]");
        else if(d_objs.isEmpty())
            sel = "[" + d_emptyDesc + "]";
        else
        {
            sel = "";
            for(T obj : d_objs)
            {
                if(!sel.isEmpty()) sel += "; ";
                sel += MerlinUtil.getName(obj);
            }
        }

        String text = guiUtil.shorten(sel, 100, d_editor.getFontMetrics(d_editor.getFont()));
        final boolean shortened = !text.equals(sel);
        if(!d_availObjs.isEmpty())
        {
            text = "<html><a href=\"blank\">" + text + "</a></html>";
        }

        d_editor.setText(text);
        if(shortened)
            d_editor.setToolTipText(sel);
        else
            d_editor.setToolTipText(null);
    }

    /**
     * A dialog for editing a list of objects.
     * @param <T> Type of displayed and sorted objects.
     */
    private static class EditDlg<T extends IMerlinObj> extends guiDialog
    {
        private Composite<? extends ICompElement> d_root;

        private final guiTable d_table;

        public EditDlg(Window owner, String title,
            Composite<? extends ICompElement> root,
            Class<T> clazz,
            final Comparator<T> sorter,
            List<T> all)
        {
            super(owner, title, 9);

            setResizable(true);
            this.d_root = root;

            final JButton up = new JButton(Intl.intl("Move Up"));
            up.addActionListener(new PriorityButtonListener(-1));
            final JButton down = new JButton(Intl.intl("Move Down"));
            down.addActionListener(new PriorityButtonListener(1));
            final JButton sort = new JButton(Intl.intl("Sort top-down"));
            sort.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    List<T> objs = get();
                    Collections.sort(objs, sorter);
                    set(objs);
                }
            });

            final guiDefaultTableModel tm = new guiDefaultTableModel(all.size(), 1, false, all.size(), false, 1);
            tm.setColumnClass(clazz);
            d_table = new guiTable(tm, 16);
            d_table.getColumnModel().getColumn(0).setHeaderValue(title);
            d_table.setDefaultRenderer(clazz, new DefaultTableCellRenderer()
            {
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
                {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                    setText(MerlinUtil.getName((IMerlinObj)value));
                    return this;
                }
            });
            d_table.setColumnEditable(0, false);
            final JScrollPane sp = new JScrollPane(d_table);

            final GridBagHelper h = new GridBagHelper(getDialogPane());
            h.addFilledRow(sp);
            h.addRow(new Object[] { up, GridBagHelper.Anchor.CENTER, down, GridBagHelper.Anchor.CENTER });
            h.addRow(new Object[] { sort, 0, GridBagHelper.Anchor.CENTER });
            h.finalizeRows();

            this.set(all);
            d_table.autoSizeColumns();
            sp.setPreferredSize(new Dimension(sp.getPreferredSize().width, 200));

            d_table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent evt)
                {
                    updateButtonStates(up, down);
                }
            });
            updateButtonStates(up, down);
        }

        private void updateButtonStates(JButton up, JButton down)
        {
            boolean enabled = d_table.getSelectedRowCount() > 0;
            up.setEnabled(enabled);
            down.setEnabled(enabled);
        }

        public void set(List<T> objs)
        {
            guiDefaultTableModel tm = (guiDefaultTableModel)d_table.getModel();
            for(int row = 0; row < objs.size(); row++)
                tm.setValueAt(objs.get(row), row, 0);
        }

        @SuppressWarnings("unchecked")
        public List<T> get()
        {
            List<T> objs = new ArrayList<T>(d_table.getModel().getRowCount());
            for(int row = 0; row < d_table.getModel().getRowCount(); row++)
                objs.add((T)d_table.getModel().getValueAt(row, 0));
            return objs;
        }

        private class PriorityButtonListener implements ActionListener
        {
            /** -1 for move up, and 1 for move down. */
            private final int d_dir;

            public PriorityButtonListener(int dir)
            {
                this.d_dir = dir;
            }

            @SuppressWarnings("unchecked")
            public void actionPerformed(ActionEvent evt)
            {
                final List<T> objs = get();
                final int[] sel = d_table.getSelectedRows();
                Arrays.sort(sel);

                // the selected rows are moved as one block to the index
                // one above the first or one below the last selected row

                int targetIx;
                if(d_dir == -1)
                    targetIx = sel[0] - 1;
                else
                    targetIx = sel[sel.length - 1] - sel.length + 2;

                if(targetIx < 0)
                    targetIx = 0;
                else if(targetIx >= objs.size() - sel.length)
                    targetIx = objs.size() - sel.length;

                final List<T> selectedObjs = new ArrayList<T>(sel.length);
                for(int ix : sel)
                    selectedObjs.add(objs.get(ix));
                objs.removeAll(selectedObjs);
                objs.addAll(targetIx, selectedObjs);

                set(objs);
                d_table.setRowSelectionInterval(targetIx, targetIx + selectedObjs.size() - 1);
            }
        }
    }

    /**
     * A class for sorting Merlin objects.
     * 
     * @param <T> The type of objects sorted.
     */
    private static class ObjSorter<T extends IMerlinObj> implements Comparator<T>
    {
        public static final ObjSorter<?> INSTANCE = new ObjSorter<IMerlinObj>();

        public int compare(final T o1, final T o2)
        {
            return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
        }
    }
}
