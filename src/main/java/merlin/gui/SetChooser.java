/*
 * Shows the chosen objects of one class, taken from a hierarchy root and narrowed by a filter, as
 * an HTML link; activating the link opens a modal dialog with a checkbox table where the user
 * ticks objects or picks "Any". The list of available objects is rebuilt from the root when the
 * panel is built, when data events report that class as affected, and when the filter changes.
 * Each rebuild drops selected objects that are no longer available and refreshes the link text.
 * The selection has three states: null (mixed), empty (any, or the empty description) and a
 * non-empty set, and the dialog round-trips all three.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Registered with the data's event source in the constructor, so update() is called for every data
 * change it reports.
 */
public class SetChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {

    protected final MerlinData d_data;

    /** Description of the objects we're choosing. */
    protected final String d_desc;

    /** Description of empty selection. */
    private final String d_emptyDesc;

    /** The root of the hierarchy that we're choosing from. */
    protected final Composite<? extends ICompElement> d_root;

    /** The class of objects to choose. */
    protected final Class<T> d_clazz;

    /**
     * Never null after construction, because the constructor swaps a null argument for an
     * accept-all filter of the chosen class.
     */
    protected Predicate<? super T> d_filter;

    /** If true, an empty selection means any object. */
    protected boolean d_anyAllowed;

    /** List of available objects that pass d_filter. */
    protected List<T> d_availObjs;

    /** The selected objects. */
    protected Set<T> d_objs;

    /**
     * Whether the dialog adds its "Show groups" box, which shows each object's path from the root.
     */
    private boolean d_showGroupsAllowed;

    /**
     * Set true when the dialog closes with OK, and cleared again by setObjs().
     */
    protected boolean d_modified = false;

    /**
     * The clickable summary of the selection; its text is wrapped in a link only when there is at
     * least one object to choose.
     */
    private final JEditorPane d_editor;

    public SetChooser(MerlinData data, String desc, String emptyDesc,
                      boolean anyAllowed, boolean showGroupsAllowed, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<? super T> filter) {
        d_data = data;
        d_desc = desc;
        d_emptyDesc = emptyDesc;
        d_anyAllowed = anyAllowed;
        d_showGroupsAllowed = showGroupsAllowed;
        d_root = root;
        d_clazz = clazz;
        d_objs = Collections.emptySet();
        d_filter = (filter != null) ? filter : Filters.acceptAll(clazz);

        d_editor = guiUtil.newHTMLLabel();
        // Only ACTIVATED events count, so hovering over the link does nothing, and a disabled
        // chooser ignores clicks.
        d_editor.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent ev) {
                if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled()) {
                    edit();
                }
            }
        });

        GridBagHelper gbh = new GridBagHelper(this);
        gbh.addRow(d_editor, Double.valueOf(1));
        gbh.finalizeRows();

        // This must come before updateAvailable(), so that changes made after construction also
        // rebuild the list.
        d_data.getEvents().addObserver(this);

        // Fills d_availObjs and sets the label text; updateDesc() reads both d_editor and
        // d_availObjs, so the editor has to exist before this call.
        updateAvailable();
    }

    /**
     * Edit the chooser.  This displays the dialog.  When the dialog is closed
     * we update ourselves if they clicked "OK".
     */
    protected void edit() {
        Window parent = guiUtil.getWindow(this);
        ObjDlg dlg = new ObjDlg(parent, d_desc, d_root, d_anyAllowed, d_showGroupsAllowed);
        dlg.setObjs(d_availObjs, d_objs);
        // A doModal() result of 1 is taken as OK; any other result leaves the current selection
        // and modified flag as they were.
        if (dlg.doModal() != 1) {
            return;
        }
        // setObjs() clears d_modified, so the flag must be set true after this call, not before.
        setObjs(dlg.getObjs());

        d_modified = true;
        getComm().touch(this);
    }

    public void update(Events events) {
        // Rebuilds only when the event set reports a change to the chosen class, so unrelated
        // edits leave the list and label alone.
        if (events.isAffected(d_clazz)) {
            updateAvailable();
        }
    }

    protected void updateAvailable() {
        d_availObjs = getAllAvailableObjs();

        // Make sure nothing has been selected that is no longer available.
        if (d_objs != null && !d_objs.isEmpty()) {
            // Copies into a new set before retainAll(), so the set that was handed to setObjs() is
            // never changed here. For example, selected {A, B} with available [A, C] becomes {A}.
            // A null (mixed) or empty selection is left untouched.
            d_objs = new LinkedIdentityHashSet<T>(d_objs); 
            d_objs.retainAll(d_availObjs);
        }
        
        updateDesc();
    }
    
    /**
     * Keeps the local flag in step with the base panel's modified state, so isModified() reports
     * what was set here.
     */
    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        super.setModified(modified);
    }

    public boolean isModified() {
        return d_modified;
    }

    /**
     * Get all the objects that can be selected.  This takes into account
     * d_filter but not the choices made.
     */
    protected List<T> getAllAvailableObjs() {
        List<T> objs = new ArrayList<>();
        // Searches the whole hierarchy under the root, not only its direct members, then sorts the
        // matches by name ignoring case so the dialog rows come out in a stable order.
        for(T obj : d_root.getDeepMembers(d_clazz)) {
            if (d_filter.test(obj)) {
                objs.add(obj);
            }
        }
        Collections.sort(objs, ObjSorter.INSTANCE);

        return objs;
    }

    /**
     * Set the filter.  Objects only display if accepted by the filter.
     */
    public void setFilter(Predicate<? super T> filter) {
        // Setting an equal filter returns early and skips the rebuild of the list and label.
        if (Objects.equals(d_filter, filter)) {
            return;
        }
        d_filter = filter;
        updateAvailable();
    }

    /**
     * Change whether any option is allowed.
     */
    public void setAnyAllowed(boolean anyAllowed) {
        d_anyAllowed = anyAllowed;
        updateDesc();
    }

    /**
     * Set the objects that are explicitly chosen.
     */
    public void setObjs(Set<T> objs) {
        // The set is stored as given, not copied. A null here means mixed and shows as "[mixed]".
        d_objs = objs;
        updateDesc();
        d_modified = false;
    }

    /**
     * Get the chosen objects.
     */
    public Set<T> getObjs() {
        return d_objs;
    }

    /**
     * Get a set of objects that are NOT selected.
     */
    public Set<T> getUnselectedObjs() {
        // Gives the available objects that are not in the current selection, judged by the
        // selection's contains().
        return theUtil.filter(d_availObjs, o -> (!d_objs.contains(o)));
    }

    /**
     * Update the description of the selected objects.
     */
    protected void updateDesc() {
        // For example, null gives "[mixed]", an empty set with any allowed gives "[any]", and an
        // empty set without it gives the empty description in brackets. Chosen objects named
        // "beta" and "Alpha" give "Alpha; beta", sorted by name ignoring case.
        String desc = null;
        if (d_objs == null) {
            desc = Intl.intl("[mixed]");
        } else if (d_objs.isEmpty()) {
            String emptyDesc = (d_anyAllowed) ? Intl.intl("any") : d_emptyDesc;
            desc = "[" + emptyDesc + "]";
        } else {
            List<T> objs = new ArrayList<T>(d_objs);
            Collections.sort(objs, ObjSorter.INSTANCE);
            desc = "";
            for(T obj : objs) {
                if (!desc.isEmpty()) {
                    desc += "; ";
                }
                desc += MerlinUtil.getName(obj);
            }
        }

        // Shortens the text to fit 100 measured with the editor's font; if shortening changed the
        // text, the full description becomes the tooltip.
        String shortDesc = guiUtil.shorten(desc, 100, d_editor.getFontMetrics(d_editor.getFont()));
        boolean truncated = !shortDesc.equals(desc);
        
        // With nothing available the text is plain, so there is no link to click and the dialog
        // cannot be opened.
        if (!d_availObjs.isEmpty()) {
            shortDesc = "<html><a href=\"blank\">" + shortDesc + "</a></html>";
        }
        d_editor.setText(shortDesc);
        if (truncated) {
            d_editor.setToolTipText(desc);
        } else {
            d_editor.setToolTipText(null);
        }

    }

    /**
     * Returns the class given to the constructor, as a raw Class.
     */
    public Class getObjClass() {
        return d_clazz;
    }

    /** Renderer for the checked column of the table. */
    private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, MouseListener {
        /**
         * Draws column 0's header as a checkbox; clicking that header toggles it, and its action
         * listener then checks or unchecks every row.
         */
        private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

        public BooleanRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // The header is only known at render time, and rendering happens many times. Removing
            // the listener before adding it keeps it registered once, so a single click cannot
            // toggle the box more than once.
            if(table != null) {
                JTableHeader header = table.getTableHeader();
                if(header != null) {
                    header.removeMouseListener(this);
                    header.addMouseListener(this);
                }
            }
            return this;
        }

        public void mouseClicked(MouseEvent e) {
            JTableHeader header = (JTableHeader) e.getSource();
            int col = header.columnAtPoint(e.getPoint());
            // Ignores clicks while the table is disabled, clicks outside any column, and clicks on
            // a column whose header is drawn by another renderer.
            if (!header.getTable().isEnabled() || col < 0
                    || header.getColumnModel().getColumn(col).getHeaderRenderer() != this)
                return;
            // doClick(0) toggles the box with no press delay and fires its action listeners, which
            // is how the dialog's all-rows handler runs.
            doClick(0);
        }
        public void mouseEntered(MouseEvent e) {
        }
        public void mouseExited(MouseEvent e) {
        }
        public void mousePressed(MouseEvent e) {
        }
        public void mouseReleased(MouseEvent e) {
        }
    }

    /** Dialog for choosing the objects. */
    private static class ObjDlg<T extends IMerlinObj> extends guiDialog {

        private final guiRadioButton d_anyBtn;

        private final guiRadioButton d_chooseBtn;

        private final guiTable d_table;

        private final BooleanRenderer d_enabledRend;

        private final Composite<? extends ICompElement> d_root;

        /** Whether "any" is an allowable option. */
        private final boolean d_anyAllowed;

        public ObjDlg(Window parent, String desc, Composite<? extends ICompElement> root, boolean anyAllowed, boolean showGroups) {
            // The dialog title is the object description, which is also used as the object
            // column's header.
            super(parent, desc, 9);
            d_root = root;
            d_anyAllowed = anyAllowed;

            d_anyBtn = new guiRadioButton(Intl.intl("Any"));
            d_chooseBtn = new guiRadioButton(Intl.intl("Choose"));
            // The group makes the two buttons exclusive. getObjs() treats a state with neither
            // selected as the mixed (null) result.
            new guiButtonGroup(d_anyBtn, d_chooseBtn);

            // Without "any", both buttons are hidden and Choose is preselected, so getObjs()
            // always reads the ticked rows.
            if (!d_anyAllowed) {
                d_anyBtn.setVisible(false);
                d_chooseBtn.setVisible(false);
                d_chooseBtn.setSelected(true);
            } else {
                d_anyBtn.setVisible(true);
                d_chooseBtn.setVisible(true);
                d_chooseBtn.setSelected(false);
            }

            // Column 0 holds each row's Boolean check state and column 1 the object itself; only
            // column 0 can be edited.
            ObjTableModel model = new ObjTableModel();
            model.setColumnCount(2);
            d_table = new guiTable(model, 0);
            d_table.setRowSelectionAllowed(true);
            d_table.setColumnSelectionAllowed(false);
            d_table.setShowVerticalLines(false);

            d_enabledRend = new BooleanRenderer();

            // A one-element array, so the anonymous listener and the renderer below can share one
            // flag that can change.
            final boolean[] showPath = new boolean[] { false };

            TableColumn colEnabled = d_table.getColumnModel().getColumn(0);
            // The header's value is never read as data; BooleanRenderer draws its own checkbox
            // state.
            colEnabled.setHeaderValue(Boolean.FALSE);
            colEnabled.setHeaderRenderer(d_enabledRend);
            colEnabled.setCellRenderer(d_table.getDefaultRenderer(Boolean.class));
            colEnabled.setCellEditor(d_table.getDefaultEditor(Boolean.class));

            TableColumn colObj = d_table.getColumnModel().getColumn(1);
            colObj.setHeaderValue(desc);

            // A left click on the name column toggles that row's checkbox, so the user does not
            // have to hit the small box itself. A null value counts as unchecked and becomes true.
            MouseAdapter clickHandler = new MouseAdapter() {
                public void mouseClicked(MouseEvent ev) {
                    if (!SwingUtilities.isLeftMouseButton(ev)) {
                        return;
                    }
                    int column = d_table.columnAtPoint(ev.getPoint());
                    if (column == 1) {
                        int row = d_table.rowAtPoint(ev.getPoint());
                        Boolean value = (Boolean) d_table.getValueAt(row, 0);
                        value = value == null || !value.booleanValue();
                        d_table.setValueAt(value, row, 0);
                    }
                }
            };
            d_table.addMouseListener(clickHandler);

            colObj.setCellRenderer(new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                               int row, int column) {
                    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    setText(format((IMerlinObj) value, showPath[0], d_root));
                    return comp;
                }
            });

            // Used to prevent recursive events when choosing all the objects.
            final Semaphore lock = new Semaphore(1);

            // Sets every row to the header box's state. Holding the lock makes the table listener
            // below skip the per-row events, which would otherwise work out the header state while
            // the loop is only partly done and reset it.
            ActionListener allChecker = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // If the lock is already held then an update is
                    // still in progress.
                    if (!lock.tryAcquire()) {
                        return;
                    }
                    for(int r = 0; r < d_table.getModel().getRowCount(); r++) {
                        d_table.setValueAt(d_enabledRend.isSelected(), r, 0);
                    }
                    lock.release();
                    // Repaint the header so the renderer shows the new state.
                    d_table.getTableHeader().repaint();
                }
            };
            d_enabledRend.addActionListener(allChecker);

            // Keeps the header checkbox in step with the rows: after a change in column 0 it is
            // checked only when every row is checked. For example, three of three ticked checks
            // it, and unticking one clears it.
            d_table.getModel().addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent ev) {
                    // If the lock is already held then an update is
                    // still in progress.
                    if (!lock.tryAcquire()) {
                        return;
                    }
                    if (ev.getColumn() == 0) {
                        boolean allEnabled = areAllEnabled();
                        d_enabledRend.setSelected(allEnabled);
                        d_table.getTableHeader().repaint();
                    }
                    lock.release();
                }
            });

            final guiLabel countLbl = new guiLabel("test");
            countLbl.setFont(countLbl.getFont().deriveFont(Font.BOLD));
            // Recounts on every model change, including row-count changes from setObjs(). A count
            // of 1 uses the singular message, and any other count, 0 included, uses the plural
            // format.
            d_table.getModel().addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    int count = getEnabledCount();

                    String text;
                    if (count == 1) {
                        text = Intl.intl("1 object selected.");
                    } else {
                        text = String.format(Intl.intl("%d objects selected."), count);
                    }
                    countLbl.setText(text);
                }
            });

            // Only flips the shared flag and repaints; the object column's renderer reads the flag
            // each time it draws a cell.
            final guiCheckBox showPathBox = new guiCheckBox(Intl.intl("Show groups"));
            showPathBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    showPath[0] = showPathBox.isSelected();
                    d_table.repaint();
                }
            });

            LinkStatus.link(d_chooseBtn, d_table, countLbl, showPathBox);

            JScrollPane scroller = new JScrollPane(d_table);
            scroller.setPreferredSize(new Dimension(150, 120));

            GridBagHelper gbh = new GridBagHelper(getDialogPane());
            gbh.addRow(d_anyBtn);
            gbh.addRow(d_chooseBtn);
            gbh.indent();
            gbh.addRow(scroller, new double[] { 1.0, 1.0 });
            gbh.addRow(countLbl);
            if (showGroups) {
                gbh.addRow(showPathBox);
            }

            colEnabled.sizeWidthToFit();

            setResizable(true);
        }

        /**
         * With showPath, builds the path from the root to the object, skipping path elements that
         * are not IMerlinObj or have no name, joined by "->", for example "Group->Item". Without
         * it, the result is just the object's name.
         */
        private static <T extends IMerlinObj> String format(T obj, boolean showPath, Composite<? extends ICompElement> root) {
            MerlinData data = MerlinApp.getApp().getData();
            if (showPath) {
                Object[] path = data.hierarchy.getPath(obj, root, false);
                String desc = "";
                for(int i = 0; i < path.length; i++) {
                    if (!(path[i] instanceof IMerlinObj)) {
                        continue;
                    }
                    String name = MerlinUtil.getName((IMerlinObj) path[i]);
                    if (name == null || name.isEmpty()) {
                        continue;
                    }
                    if (!desc.isEmpty()) {
                        desc += "->";
                    }
                    desc += name;
                }
                return desc;
            } else {
                return MerlinUtil.getName(obj);
            }
        }

        /**
         * A row is ticked when chosen is not null and either contains the object, or is empty
         * while "any" is allowed. A null (mixed) selection leaves every row unticked.
         */
        public void setObjs(List<T> objs, Set<T> chosen) {
            DefaultTableModel model = (DefaultTableModel) d_table.getModel();
            model.setRowCount(objs.size());
            for(int i = 0; i < objs.size(); i++) {
                T obj = objs.get(i);
                model.setValueAt(chosen != null && ((d_anyAllowed && chosen.isEmpty()) || chosen.contains(obj)), i, 0);
                model.setValueAt(obj, i, 1);
            }

            // A null selection clears both radio buttons, so getObjs() returns null again unless
            // the user picks one; that keeps the mixed state through an OK.
            if (chosen == null) {
                d_anyBtn.setSelected(false);
                d_chooseBtn.setSelected(false);
            } else if (chosen.isEmpty() && d_anyAllowed) {
                d_anyBtn.setSelected(true);
            } else {
                d_chooseBtn.setSelected(true);
            }
        }

        /**
         * "Any" returns an empty set. Choose returns the ticked rows' objects in table order. With
         * neither button selected the result is null, meaning mixed.
         */
        public Set<T> getObjs() {
            if (d_anyBtn.isSelected()) {
                return Collections.emptySet();
            } else if (d_chooseBtn.isSelected()) {
                Set<T> result = new LinkedIdentityHashSet<T>();
                TableModel model = d_table.getModel();
                for(int i = 0; i < model.getRowCount(); i++) {
                    if ((boolean) (Boolean) model.getValueAt(i, 0)) {
                        result.add((T) model.getValueAt(i, 1));
                    }
                }
                return result;
            } else {
                return null;
            }
        }

        /**
         * Return true if all the rows have their enabled columns set to
         * true.
         */
        private boolean areAllEnabled() {
            // True for a table with no rows, since 0 ticked equals 0 rows.
            return getEnabledCount() == d_table.getRowCount();
        }

        /**
         * The number of rows for which the enable button is selected.
         */
        private int getEnabledCount() {
            int count = 0;
            for(int i = 0; i < d_table.getRowCount(); i++) {
                // Rows whose check value is still null count as unticked.
                Boolean value = (Boolean) (d_table.getValueAt(i, 0));
                boolean ivalue = (value != null && value);
                count += (ivalue) ? 1 : 0;
            }
            return count;
        }

        /**
         * Restricts editing to the checkbox column, so object cells cannot be edited in place.
         */
        private static class ObjTableModel extends DefaultTableModel {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }
        }
    }

    /**
     * Simple sorter to sort objects by name.
     */
    protected static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
        
        /**
         * One shared, stateless comparator, used to sort both the available list and the names in
         * the label.
         */
        public static final ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<IMerlinObj>();

        public int compare(T id1, T id2) {
	    // Sorts by name without regard to case, so "alpha" comes before "Beta".
	    return MerlinUtil.getName(id1).compareToIgnoreCase(MerlinUtil.getName(id2));
        }
    }
}
