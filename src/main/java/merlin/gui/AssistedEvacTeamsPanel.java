/*
 * Provides an editor panel for an assisted evacuation team: a read-only name, an editable
 * description, and tabs showing which occupants assist the team, which request assistance from it,
 * and the order in which clients are served. init reads the team under a read lock and finds
 * clients and assistants by scanning each occupant's behavior for WaitForAssistance or
 * AssistOccupants entries that name the team. It then fills the guiListEditor lists. commit writes
 * the description and assist order back under a write lock inside one undo step. Each
 * guiListEditor keeps a FilteredListModel that holds all loaded occupants but shows only those
 * passing its predicates. The Add dialog borrows the all-occupants editor to append picks to the
 * priority list, and edits are tracked by a local flag combined with the superclass state.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;

import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.CmdButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Editor panel for editing assisted evacuation teams.
 */
public class AssistedEvacTeamsPanel extends guiPanel implements IEditor<AssistedEvacTeam> {
    /**
     * Parent frame for the Add occupants dialog opened from the priority list's Add button.
     */
    private final JFrame d_owner;
    /**
     * Model passed to guiUtil when decorating each occupant row in every list.
     */
    private final MerlinData d_md;
    private final guiTextField d_name;
    private final guiTextField d_desc;
    /**
     * Chooses how clients are ordered; DISTANCE is stored as an empty order list, and LIST as the
     * visible contents of d_agentOrderList.
     */
    private final guiComboBox<Priority> d_cbOccsOrder;
    /**
     * Read-only lists filled by init from the occupants' behaviors; they get no buttons and no
     * request checkbox.
     */
    private final guiListEditor d_clients, d_assistants;
    /**
     * Editable, reorderable client priority list, whose visible rows commit saves when LIST is
     * selected.
     */
    private final guiListEditor d_agentOrderList;
    private final guiListEditor d_allAgentsList; //This is the list used in the modal dialog from which occupants are picked and added to the 'Client Priority' list
    private boolean d_isModified = false; //Assist teams is currently not an IModifyNotifier, so we need this hack
    /**
     * Team from the last init call with a non-null team; the Add command hands it to the dialog.
     */
    private AssistedEvacTeam d_dataObj;

    //--------------------------------------------------------------------------
    // Construction
    //

    public AssistedEvacTeamsPanel(JFrame owner) {
        setLayout(new GridBagLayout());
        
        d_md = MerlinApp.getApp().getData();
        d_owner = owner;

        // Occupant Assistance Order
        d_name = new guiTextField();
        d_name.setEditable(false);
        d_desc = new guiTextField();
        // Description edits are reported to the d_comm listener; the name field stays read-only
        // because commit never writes it.
        d_desc.getDocument().addDocumentListener(d_comm);
        
        // Arguments are title, canReorder, canAddRemove and filterEnabled, so only the priority
        // list gets Add, Remove and Move buttons, and only the dialog list gets the request
        // checkbox.
        d_agentOrderList = new guiListEditor(Intl.intl("Client Priority"), true, true, false);
        d_allAgentsList = new guiListEditor(Intl.intl("Select occupants to be added"), false, false, true);
        
        d_clients = new guiListEditor(Intl.intl("Occupants requesting assistance from this team"), false, false, false);
        d_assistants = new guiListEditor(Intl.intl("Occupants assisting this team"), false, false, false);
        
        d_cbOccsOrder = new guiComboBox<>(Priority.values());
        // Shows each Priority by its localized name, with its explanation as the row tooltip,
        // instead of the enum constant text.
        d_cbOccsOrder.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Priority p = (Priority) value;
                setText(p.name);
                setToolTipText(p.tt);
                return this;
            }
        });
        
        // Keeps the closed combo box's tooltip in step with the chosen priority; deselection
        // events are skipped so only the newly selected item is read.
        d_cbOccsOrder.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            d_cbOccsOrder.setToolTipText(((Priority) d_cbOccsOrder.getSelectedItem()).tt);
        });
                
        guiPanel distancePanel = new guiPanel(new GridBagLayout());
        guiPanel listPanel = new guiPanel(new BorderLayout());
        listPanel.add(d_agentOrderList, BorderLayout.CENTER);
        
        // Allows us to toggle between list based ordering and distance based ordering when the client priority selection changes
        CardLayout cards = new CardLayout();
        guiPanel cardPanel = new guiPanel(cards);
        // Card names are the Priority display names, so the listener below can show a card
        // straight from the selected item; the DISTANCE card is an empty panel because that
        // ordering has nothing to configure.
        cardPanel.add(distancePanel, Priority.DISTANCE.name);
        cardPanel.add(listPanel, Priority.LIST.name);

        JTabbedPane tabbedPane = new JTabbedPane();

        BiFunction<String, String, guiLabel> createLabel = (text, toolTip) -> {
            guiLabel label = new guiLabel(text);
            label.setToolTipText(toolTip);
            return label;
        };
        
        // Occupant Assistance Order Panel
        guiPanel paneOccOrdering = new guiPanel(new GridBagLayout());
        GridBagHelper gbh = new GridBagHelper(paneOccOrdering);
        gbh.addRow(new Object[] {
                createLabel.apply(Intl.intl("Client Priority:"), Intl.intl("Determines the order of assistance")),
                d_cbOccsOrder, 0 });
        
        gbh.addFilledRow(new guiSeparator());
        gbh.addRow(new Object[] { cardPanel, new double[] {1,1}, new int[] {0, 0} });
        
        paneOccOrdering.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Wraps an editor in a panel with the same padding as the priority tab
        Function<guiListEditor, guiPanel> makePadPanel = editor -> {
            guiPanel paneInnerPadder = new guiPanel(new GridBagLayout());
            GridBagHelper padHelper = new GridBagHelper(paneInnerPadder);
            padHelper.addRow(new Object[] {editor, new double[] {1,1}, 0});
            paneInnerPadder.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            return paneInnerPadder;
        };
        
        tabbedPane.addTab(Intl.intl("Priority"), paneOccOrdering);
        tabbedPane.addTab(Intl.intl("Assistants"), makePadPanel.apply(d_assistants));
        tabbedPane.addTab(Intl.intl("Clients"), makePadPanel.apply(d_clients));
        
        gbh = new GridBagHelper(this);
        gbh.addRow(new Object[] {Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING});
        gbh.addRow(new Object[] {Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING});
        gbh.addRow(new Object[] {tabbedPane, new int[] {0, 0}, new double[] {1.0, 1.0}});

        // Second listener on the same combo box: it switches the visible card and sets
        // d_isModified, so choosing a priority counts as an edit for commit.
        d_cbOccsOrder.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            cards.show(cardPanel, ((Priority) d_cbOccsOrder.getSelectedItem()).name);
            d_isModified = true;
        });

        // Starts on DISTANCE; if this changes the selection both listeners fire, and init later
        // resets the flag through setModified(false).
        d_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
    }

    //--------------------------------------------------------------------------
    // Operations
    //

    @Override
    public void init(AssistedEvacTeam team) {
        // A null team leaves every field as it was but still clears the modified state below.
        if (team != null) {
            MerlinData data = MerlinApp.getApp().getData();
            // Reads happen under the data read lock, which the finally block releases even if a
            // property lookup throws.
            data.beginRead();
            try {
                d_name.setText(team.getProperty(AssistedEvacTeam.PROP_NAME));
                d_desc.setText(team.getProperty(AssistedEvacTeam.PROP_DESC));
                
                List<EgressAgent> occAssistOrder = team.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
                // An empty stored order means distance ordering; for example, a team saved with
                // LIST but no listed clients reopens as DISTANCE.
                if (occAssistOrder.isEmpty())
                    d_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
                else
                    d_cbOccsOrder.setSelectedItem(Priority.LIST);
                
                // Clients and assistants are derived from every EgressAgent's behavior, not read
                // from the team itself.
                Collection<EgressAgent> occs = data.agents.flatten(EgressAgent.class);
                loadClients(occs, occAssistOrder, team);
                loadAssistants(occs, team);
                // Stored so the Add command can tell its dialog which team is being edited.
                d_dataObj = team;
            } finally {
                data.endRead();
            }
        }
        setModified(false);
    }
    
    @Override
    public AssistedEvacTeam commit(AssistedEvacTeam team) {
        // With a null team nothing is written, yet the modified flag is still cleared and null is
        // returned.
        if (team != null) {
            UIHook.run(this, "AssistedEvacTeamsPanel.commit", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData data) {
                    Undo.begin(Intl.intl("Edit Assisted Evacuation Team"));
                    data.beginWrite();
                    try {
                        // The restore entry is recorded before any property changes, so undo
                        // brings back the team's prior description and order.
                        Undo.insertUndoEntry_restore(data, team);
                        //We don't edit name of assist team
                        team.setProperty(AssistedEvacTeam.PROP_DESC, d_desc.getText());
                        // DISTANCE stores an empty list; LIST stores the priority list's visible
                        // rows in their shown order.
                        if (d_cbOccsOrder.getSelectedItem() == Priority.DISTANCE)
                            team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, new ArrayList<EgressAgent>());
                        else
                            team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, d_agentOrderList.save());
                    } finally {
                        // Undo.end closes the step begun above, and the write lock is released
                        // even when a setter throws.
                        Undo.end(MerlinApp.getApp().getData());
                        data.endWrite();
                    }
                }
            }, UIHook.WAIT);
        }
        setModified(false);
        return team;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
    
    @Override
    public boolean isModified() {
        // The list commands and the combo box only set d_isModified, so both sources are checked.
        return d_isModified || super.isModified();
    }
    
    @Override
    public void setModified(boolean modified) {
        // Sets or clears the local flag and the superclass state together, keeping isModified
        // consistent.
        d_isModified = modified;
        super.setModified(modified);
    }
    
    // This loads the client occupants based on who has a Wait for Assistance behavior for this team, as well as the occupant assistance order list
    public void loadClients(Collection<EgressAgent> items, List<EgressAgent> orderingList, AssistedEvacTeam team) {
        List<EgressAgent> clients = new ArrayList<>();
        // Results are cached per Behavior instance by identity, so a behavior shared by many
        // agents is scanned once; for example, 200 agents sharing two behaviors cost two scans.
        Map<Behavior, Boolean> behaviorCache = new IdentityHashMap<>();
        //returns true if this team is in a wait for assistance behavior (can be invoked multiple times if the behavior is used by multiple agents)
        Function<Behavior, Boolean> waitForAssistRemember = b -> {
            // A behavior counts if any nested WaitForAssistance has a team filter that accepts
            // this team.
            for (WaitForAssistance wfa : b.flatten(WaitForAssistance.class)) {
                if (wfa.getTeamFilter().test(team))
                    return true;
            }
            return false;
        };
        
        items.forEach(a -> { if (behaviorCache.computeIfAbsent(a.getBehavior(), waitForAssistRemember)) { clients.add(a); } });
        // Fills the three editors: the requesting clients, the stored priority order as it is, and
        // every occupant for the Add dialog.
        d_clients.load(clients, team);
        d_agentOrderList.load(orderingList, team);
        d_allAgentsList.load(items, team);
    }
    
    private void loadAssistants(Collection<EgressAgent> items, AssistedEvacTeam team) {
        List<EgressAgent> assistants = new ArrayList<>();
        Map<Behavior, Boolean> behaviorCache = new IdentityHashMap<>();
        //returns true if the behavior has an assist occupants action for this team
        //(can be invoked multiple times if the behavior is used by multiple agents)
        Function<Behavior, Boolean> assistOccRemember = b -> {
            for (AssistOccupants assist : b.flatten(AssistOccupants.class)) {
                // Teams are compared by identity here, not by equals.
                if (assist.get(AssistOccupants.TEAM) == team)
                    return true;
            }
            return false;
        };

        // Agents keep their order from items, using the same identity cache so shared behaviors
        // are not rescanned.
        items.forEach(a -> { if (behaviorCache.computeIfAbsent(a.getBehavior(), assistOccRemember)) { assistants.add(a); } });
        d_assistants.load(assistants, team);
    }
    
    //----------------------------------------------------------------------
    // Add Occupant Dialogue
    //
    //Nested classes
    @SuppressWarnings("serial")
    public class AddOccDlg extends guiDialog {
        /**
         * Reuses d_allAgentsList as the dialog content, and sets its checkbox and filter before
         * the dialog is shown.
         */
        public AddOccDlg(Window owner, String title, AssistedEvacTeam team) {
            super(owner, title, 9);
            // Ticking the box limits the list to occupants requesting this team; the user can
            // untick it to see everyone.
            d_allAgentsList.d_ckFilterToRequests.setSelected(true);
            setDialogComponent(d_allAgentsList);
            setResizable(true);
            
            //filters OUT all things already selected, by default only shows agents that requested and not already chosen
            IdentityHashSet<EgressAgent> existing = new IdentityHashSet<>(d_agentOrderList.getAllItems());
            // The snapshot is taken when the dialog is created, and Filters.reject hides those
            // agents, so an occupant already listed cannot be picked again.
            d_allAgentsList.setFilter(Filters.reject(existing));
        }
        
        @Override public int doModal() {
            // Only a return of 1 adds the selection; any other value leaves the priority list
            // unchanged.
            int retval = super.doModal();
            if (retval == 1) {
                // Picks are appended after the existing entries, in the order
                // getSelectedValuesList returns them.
                d_allAgentsList.getSelectedItems().forEach(c -> {
                    d_agentOrderList.addItem(c);
                    d_isModified = true;
                });
            }
            // Resets the priority list's extra filter to accept every agent before returning.
            d_agentOrderList.setFilter(Predicates.alwaysTrue());
            return retval;
        }
     }
    
    // Selection model that ignores all selection requests
    @SuppressWarnings("serial")
    private class DisabledItemSelectionModel extends DefaultListSelectionModel {
        /**
         * Any request, whatever its indices, becomes an empty interval, so a list using this model
         * never shows a selection.
         */
        @Override public void setSelectionInterval(int index0, int index1) {
            super.setSelectionInterval(-1, -1);
        }
    }
    
    //--------------------------------------------------------------------------
    // Priority Editor
    //
    
    public class guiListEditor extends guiPanel {
        /**
         * Its state decides whether d_agentFilter applies; it is shown and wired only when
         * filterEnabled is true.
         */
        private guiCheckBox d_ckFilterToRequests;
        private JList<EgressAgent> d_list;
        /**
         * Holds every loaded agent and shows the subset passing both predicates.
         */
        private final FilteredListModel<EgressAgent> d_listModel;
        private CmdButton d_rowUp, d_rowDown;
        private JButton d_addBtn;
        private CmdButton d_removeBtn;
        
        private Predicate<EgressAgent> d_agentFilter = Predicates.alwaysTrue(); //Returns true if the agent's behavior waits for assistance from the loaded team, Not user editable
        private Predicate<EgressAgent> d_additionalFilter = Predicates.alwaysTrue(); //Refines the agent filter for the modal dialog

        private boolean d_filterEnabled;
        
        /**
         * Lays out a title, a scrolling list and optional buttons; the three flags choose which
         * controls exist.
         */
        public guiListEditor(String title, boolean canReorder, boolean canAddRemove, boolean filterEnabled) {
            d_filterEnabled = filterEnabled;
            // Starts by accepting everything; load and syncFilter install the real predicates
            // later.
            d_listModel = new FilteredListModel<>(EgressAgent.class, Predicates.alwaysTrue());
            d_list = new JList<>(d_listModel);
            d_list.setCellRenderer(new JLabelWithColor());

            d_ckFilterToRequests = new guiCheckBox("<html>" + Intl.intl("Only show occupants who request assistance<br>from this team"));
            if (d_filterEnabled) {
                d_ckFilterToRequests.addItemListener(new ItemListener() {
                    @Override public void itemStateChanged(ItemEvent e) { syncFilter(); }
                });
            }
           
            JScrollPane sp = new JScrollPane(d_list);
            sp.setPreferredSize(new Dimension(150, 150));
            
            setLayout(new GridBagLayout());
            int rowI = 0;
            // Title goes on row 0, and the list on row 1 spanning four rows, with buttons beside
            // it in column 1.
            GridBagUtil.add(this, new guiLabel(title), 0, rowI++, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.NORTH);
            GridBagUtil.add(this, sp, 0, rowI++, 1, 4, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.NORTH);
            // rowI is 2 here and becomes 6, so the checkbox sits below every button row.
            rowI += 4; //skip the rows spanned by the list
            if (d_filterEnabled) {
                GridBagUtil.add(this, d_ckFilterToRequests, 0, rowI++, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.NORTH);
            }
            
            createActions(canReorder, canAddRemove);
        }
        
        public Predicate<EgressAgent> getFilter() { return d_additionalFilter; }
        /**
         * Passing the same predicate object is a no-op; otherwise the combined filter is rebuilt.
         */
        public void setFilter(Predicate<EgressAgent> f) {
            if (d_additionalFilter == f) //referential equality is ok
                return;
            d_additionalFilter = f;
            syncFilter();
        }
        
        public void load(Collection<EgressAgent> agents, AssistedEvacTeam data) {
            // A null collection leaves the list untouched, including its previous contents and
            // request predicate.
            if (agents == null) return;
            // The per-behavior test is wrapped with Filters.cache because many agents can share
            // one behavior.
            Predicate<Behavior> hasWfaPredicate = Filters.cache(b -> {
                for (WaitForAssistance wfa : b.flatten(WaitForAssistance.class))
                    if (wfa.getTeamFilter().test(data))
                        return true;
                return false;
            });
            d_agentFilter = a -> hasWfaPredicate.test(a.getBehavior());
            // Clearing empties both the visible rows and the backing list, so each load replaces
            // rather than appends.
            d_listModel.clear();
            if (d_filterEnabled) {
                d_ckFilterToRequests.setSelected(true); //This calls sync filters
            }
            agents.forEach(a -> d_listModel.addElement(a));
            
            // Reapplies filters over the newly added agents, which also covers a box that was
            // already ticked and fired no event.
            syncFilter();
        }
        
        private void syncFilter() {
            // An unticked box skips the request test; the extra filter applies either way.
            Predicate<EgressAgent> test1 = d_ckFilterToRequests.isSelected() ? d_agentFilter : Predicates.alwaysTrue();
            Predicate<EgressAgent> combined = Predicates.and(test1, d_additionalFilter);
            // The primary reason we use a FilteredListModel instead of a normal DefaultListModel as we can use a row based predicate to hide/show agents matching the wfa requirements without removing them that way.
            d_listModel.setFilter(combined);
        }

        /**
         * Returns the visible rows in display order, so agents hidden by a filter are not
         * included.
         */
        public List<EgressAgent> save() {
            return Stream.of(d_listModel.toArray()).map(o -> (EgressAgent) o).collect(Collectors.toList());
        }

        /**
         * Selection indices come from the visible rows, so only shown agents can be returned.
         */
        public List<EgressAgent> getSelectedItems() { return d_list.getSelectedValuesList(); }

        //Invariant: There is a one to one mapping between models and rows when no filters are occuring.
        public List<EgressAgent> getAllItems() { return d_listModel.getAllItems(); }
        public Object[] getAllItemsArray() { return d_listModel.toArray(); }
        
        /**
         * Appended to the backing list, and shown only if it passes the current filter.
         */
        public void addItem(EgressAgent agent) { d_listModel.addElement(agent); }
        
        /**
         * Buttons go in column 1 from row 1 downward; with both flags set they fill rows 1 to 4,
         * beside the list.
         */
        private void createActions(boolean isOrdered, boolean canAddRemove) {
            int row = 1; //start below label
            if (canAddRemove) {
                d_addBtn = new CmdButton(new Add());
                d_removeBtn = new CmdButton(new Remove());
                GridBagUtil.add(this, d_addBtn,  1, row++, 1, 1, 5, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
                GridBagUtil.add(this, d_removeBtn,  1, row++, 1, 1, 5, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
            }
            if (isOrdered) {
                d_rowUp = new CmdButton(new MoveRowUp(d_list, d_listModel));
                d_rowDown = new CmdButton(new MoveRowDown(d_list, d_listModel));
                GridBagUtil.add(this, d_rowUp,  1, row++, 1, 1, 5, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
                GridBagUtil.add(this, d_rowDown,  1, row++, 1, 1, 5, 11, 0, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.NORTH);
            }
        }
        
        @SuppressWarnings("serial")
        public class MoveRowUp extends AbstractCommand {
            private DefaultListModel<Object> d_model; private JList<?> d_list;
            public MoveRowUp(JList<?> list, DefaultListModel<Object> model) {
                super(Intl.intl("Move Up"), "graphics/Up16.gif");
                d_list = list; d_model = model;
            }
            @Override
            public void execute() {
                super.execute();
                // -1 means nothing is selected, and row 0 cannot move up; for example, selecting
                // row 2 swaps rows 2 and 1 and moves the selection to row 1.
                int row1 = d_list.getSelectedIndex();
                if (row1 == -1) return;
                int row2 = row1 - 1;
                if (row1 > 0) {
                    Object a = d_model.getElementAt(row1);
                    Object b = d_model.getElementAt(row2);
                    // The swap uses set on the displayed rows, which FilteredListModel does not
                    // override, and save reads that displayed order.
                    d_model.set(row1, b);
                    d_model.set(row2, a);
                    d_list.setSelectedIndex(row1 - 1);
                    d_list.ensureIndexIsVisible(row1 - 1);
                    d_isModified = true;
                }
            }
        }

        @SuppressWarnings("serial")
        public class MoveRowDown extends AbstractCommand {
            private DefaultListModel<Object> d_model; private JList<?> d_list;
            public MoveRowDown(JList<?> list, DefaultListModel<Object> model) {
                super(Intl.intl("Move Down"), "graphics/Down16.gif");
                d_list = list; d_model = model;
            }
            @Override
            public void execute() {
                super.execute();
                // -1 means nothing is selected, and the last row cannot move down; for example,
                // with 5 rows, row 4 stays put while row 3 swaps with row 4.
                int row1 = d_list.getSelectedIndex();
                if (row1 == -1) return;
                int row2 = row1 + 1;
                if (row1 < d_listModel.getSize() - 1) {
                    Object a = d_model.getElementAt(row1);
                    Object b = d_model.getElementAt(row2);
                    d_model.set(row1, b);
                    d_model.set(row2, a);
                    d_list.setSelectedIndex(row1 + 1);
                    d_list.ensureIndexIsVisible(row1 + 1);
                    d_isModified = true;
                }
            }

        }
        
        public class Add extends AbstractCommand {
            public Add() { super(Intl.intl("Add..."), ""); }
            @Override
            public void execute() {
                super.execute();
                // Passes the team from init; the dialog itself appends the picks to the priority
                // list.
                int retval = new AddOccDlg(d_owner, Intl.intl("Add occupants to be assisted"), d_dataObj).doModal();
                if (retval == 1)
                    d_isModified = true;
            }
        }
        
        public class Remove extends AbstractCommand {
            public Remove() { super(Intl.intl("Remove"), ""); }
            @Override
            public void execute() {
                super.execute();
                // Each selected agent leaves both the backing list and the visible rows; the flag
                // is set even when nothing was selected.
                getSelectedItems().forEach(a -> d_listModel.removeElement(a));
                d_isModified = true;
            }
        }
        

        public class JLabelWithColor extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int rowIdx, boolean selected, boolean focused) {
                Component c = super.getListCellRendererComponent(list, value, rowIdx, selected, focused);
                // Decoration is delegated to guiUtil with the model, after the default renderer
                // has set the text and selection colors.
                guiUtil.decorateCellRenderer(d_md, value, this, selected, focused);
                return c;
            }
        }
    }
    
    //The One Big Difference with this filtered list model is that it uses a predicate to... filter things out
    //Formally it maintains an array of all the outputs and a predicate; it updates the objects shown in the list based on them matching the filter
    public static class FilteredListModel<T> extends DefaultListModel {
        /**
         * Every element added and not yet removed, in insertion order; the superclass holds only
         * the visible subset.
         */
        private final List<T> d_allElements;
        private final Class<T> d_clazz;
        /**
         * Visibility test applied on each add, on each remove, and on every rebuild.
         */
        private Predicate<T> d_filter;

        public FilteredListModel(Class<T> baseClass, Predicate<T> f) {
            d_allElements = new ArrayList<>();
            d_clazz = baseClass;
            d_filter = f;
        }

        //Invariant: There is a one to one mapping between models and rows when no filters are occuring.
        public List<T> getAllItems() { return d_allElements; }

        public void setFilter(Predicate<T> f) {
            if (f == d_filter) //referential equality is ok
                return;
            d_filter = f;
            syncFilter();
        }
        
        /**
         * Rebuilds the visible rows from scratch in backing order; for example, backing [A,B,C]
         * with a filter rejecting B shows [A,C].
         */
        private void syncFilter() {
            super.removeAllElements();
            for (T a : theUtil.filter(d_allElements, d_filter))
                super.addElement(a);
        }

        public void showAll() {
            setFilter(Predicates.alwaysTrue());
        }
        
        /**
         * Index-based mutators are blocked because, once a filter hides rows, an index into the
         * visible rows does not identify the matching element of the backing list.
         */
        @Override public void add(int index, Object element) { assert false; throw new UnsupportedOperationException(); }
        @Override public Object remove(int index) { assert false; throw new UnsupportedOperationException(); }
        @Override public void removeElementAt(int index) { assert false; throw new UnsupportedOperationException(); }
        @Override public void removeRange(int fromIndex, int toIndex) { assert false; throw new UnsupportedOperationException(); }
        
        @SuppressWarnings("unchecked")
        @Override public boolean removeElement(Object element) {
            // Removes the first equal element from the backing list; the visible copy is removed
            // only if the filter would show it.
            boolean retval = d_allElements.remove(element);
            if (d_filter.test((T)element))
                super.removeElement(element);
            return retval;
        }
        
        @SuppressWarnings("unchecked")
        @Override public void addElement(Object element) {
            // For example, with a filter rejecting A, addElement(A) stores A but shows nothing
            // until setFilter admits it.
            d_allElements.add((T) element);
            if (d_filter.test((T)element))
                super.addElement((T) element);
        }
        
        /**
         * Both clearing methods empty the backing list as well as the visible rows.
         */
        @Override public void clear() { removeAllElements(); }
        @Override public void removeAllElements() { 
            super.removeAllElements();
            d_allElements.clear();
        }
    }
    
    //one of the two assist occupant orders
    private static enum Priority {
        /**
         * Name and tooltip are localized, and the name also serves as the card key in the
         * constructor.
         */
        LIST(Intl.intl("Specified in the list below"),
                "<html>" + Intl.intl("Listed clients are assisted in the listed order.<br>Unlisted clients are assisted afterward based on distance.")),
        DISTANCE(Intl.intl("Distance to assistants"), Intl.intl("Clients closest to assistants are assisted first."));
        public final String name, tt;
        Priority(String name, String tt) { this.name = name; this.tt = tt; }
    }
}
