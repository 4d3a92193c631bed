/*
 * Shows editors for the current selection and keeps them in step with the model. On a selection
 * change or an object removal, showSelection picks one reusable list of EditorPanels by the kind
 * of object selected and binds the selected objects to it. Every other event only refreshes the
 * panels already shown. Each EditorPanel holds IPropConnections: a connection reads its property
 * under the model's read lock on the event thread, and writes it back through setPropRecursive
 * under the write lock inside an Undo block. The d_loading flag keeps a control's own change
 * events, raised while it is being filled, from writing back.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.material.Material;
import merlin.gui.MaterialBtn;
import merlin.gui.PriorityChooser;
import merlin.util.MerlinUtil;
import merlin.gui.MerlinComboBox;
import merlin.gui.value.IValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * The property panel of the main window: edits the properties of the selected
 * occupants or occupant sources. Its editor panels connect controls to
 * properties of the selected objects; an edit of a control sets the property
 * on all of them as one undoable change.
 */
@SuppressWarnings("serial")
public class SelectionEditorPanel extends JPanel implements IEventObserver
{
    private final MerlinData d_data;
    private final JPanel d_content = new JPanel();
    private final guiLabel d_title = new guiLabel(" ");
    /**
     * The panel lists are built once in the constructor and reused for every later selection, so
     * the same panel objects are released and bound again many times.
     */
    private final List<EditorPanel> d_occPanels;
    private final List<EditorPanel> d_sourcePanels;
    private final List<EditorPanel> d_importPanels;
    private final List<EditorPanel> d_blockagePanels;
    private final List<EditorPanel> d_elevatorPanels;
    /**
     * The panels currently bound; it starts empty so the first showSelection has nothing to
     * release.
     */
    private List<EditorPanel> d_shown = Collections.emptyList();

    public SelectionEditorPanel(MerlinData data)
    {
        super(new BorderLayout());
        d_data = data;
        d_occPanels = new OccEditorPanel(data).getPanels();
        d_sourcePanels = new OccSourcePanel(data).getPanels();
        // Imported geometry and obstructions share the MaterialPanel class but connect it to
        // different properties.
        d_importPanels = Collections.singletonList(new MaterialPanel(ImportedGeom.PROP_MATERIAL));
        d_blockagePanels = Collections.singletonList(new MaterialPanel(EgressBlockage.TEXTURE));
        d_elevatorPanels = Collections.singletonList(new ElevatorPanel(data));
        d_content.setLayout(new BoxLayout(d_content, BoxLayout.Y_AXIS));
        add(d_title, BorderLayout.NORTH);
        add(d_content, BorderLayout.CENTER);
        // From here the model's events reach update; nothing in this class removes the observer.
        data.getEvents().addObserver(this);
    }

    /** Shows the panels for the selection when it changes, and tells the shown panels of other changes. */
    @Override
    public void update(Events events)
    {
        // A removed object may be one the shown panels are bound to, so a removal rebuilds the
        // panels just as a selection change does.
        if (events.getEvents(Object.class).containsChange(MerlinData.SELECTION_CHANGED)
            || events.getEvents(Object.class).hasRemovedObjs())
            showSelection();
        else {
            // Any other event refreshes every connection of the shown panels, whichever objects it
            // concerns.
            for (EditorPanel p : d_shown)
                p.update(events);
        }
    }

    private void showSelection()
    {
        // Releasing binds an empty list, which disables the old controls and, for ElevatorPanel,
        // drops its chooser from the model's observers before the panels are reused.
        for (EditorPanel p : d_shown)
            p.release();
        Collection<ICompElement> objs = d_data.selection.getSelected(ICompElement.class);
        List<EditorPanel> panels = Collections.emptyList();
        String title = " ";
        // The first matching branch wins. A selection matching none, including an empty one,
        // leaves no panels and a title of a single space.
        if (!objs.isEmpty() && d_data.selection.isExclusive(EgressAgent.class, EgressAgentComp.class)) {
            panels = d_occPanels;
            // The count comes from the deeply selected agents, not objs.size(), so it can differ
            // from the number of selected elements.
            title = String.format(Intl.intl("Occupants (%d)"), d_data.selection.getDeepSelected(EgressAgent.class).size());
        }
        else if (!objs.isEmpty() && d_data.selection.isExclusive(OccSourceObj.class)) {
            panels = d_sourcePanels;
            title = String.format(Intl.intl("Occupant Sources (%d)"), objs.size());
        }
        else if (!objs.isEmpty() && d_data.selection.isExclusive(ImportedGeom.class)) {
            panels = d_importPanels;
            title = String.format(Intl.intl("Imported Geometry (%d)"), objs.size());
        }
        else if (objs.size() == 1 && d_data.selection.isExclusive(Elevator.class)) {
            panels = d_elevatorPanels;
            title = MerlinUtil.getName(objs.iterator().next());
        }
        else if (!objs.isEmpty() && d_data.selection.isExclusive(EgressBlockage.class)) {
            panels = d_blockagePanels;
            title = String.format(Intl.intl("Obstructions (%d)"), objs.size());
        }
        // Children are cleared and added again in list order, with a separator between panels but
        // none before the first.
        d_content.removeAll();
        for (EditorPanel p : panels) {
            if (d_content.getComponentCount() > 0)
                d_content.add(new JSeparator());
            // Each panel gets its own copy of the selected objects.
            p.bind(new ArrayList<ICompElement>(objs));
            d_content.add(p);
        }
        d_shown = panels;
        d_title.setText(title);
        // The component tree changed, so the layout is redone and the panel repainted.
        revalidate();
        repaint();
    }

    /**
     * Sets a property of the objects (and, for groups, of their members) as
     * one undoable change named undoName.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setPropRecursive(final String undoName, final CompElementActions.IObjectProp prop,
                                        final Collection<? extends ICompElement> objects, final Object value)
    {
        // This snapshots the objects when called, so the operation uses this set even if the
        // caller's collection changes later.
        final List<ICompElement> objs = new ArrayList<ICompElement>(objects);
        UIHook.run(null, undoName, new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                // The write lock is held around the Undo block; endWrite is in finally, so the
                // lock is released even if prop.set throws.
                data.beginWrite();
                try {
                    Undo.begin(undoName);
                    prop.set(data, objs, value);
                    Undo.end(data);
                }
                finally {
                    data.endWrite();
                }
            }
        }, UIHook.NO_WAIT_CURSOR);
    }

    /** A group of controls, each connected to a property of the objects bound to the panel. */
    public static class EditorPanel extends guiPanel
    {
        /**
         * Connections are kept in the order they were added, and bind and refresh visit them in
         * that order.
         */
        private final List<IPropConnection> d_connections = new ArrayList<IPropConnection>();

        public void addConnection(IPropConnection conn)
        {
            d_connections.add(conn);
        }

        /** Shows the properties of the objects. */
        public void bind(Collection<ICompElement> objects)
        {
            for (IPropConnection c : d_connections)
                c.bind(objects);
        }

        /** Lets go of the objects. */
        public void release()
        {
            // Binding an empty list disables each connection's control and skips loading, so the
            // control keeps showing its last value.
            bind(Collections.<ICompElement>emptyList());
        }

        /** The model changed (the bound objects may have). */
        public void update(Events e)
        {
            // Every connection is refreshed whatever the events contain; each one reloads only
            // while it has objects.
            for (IPropConnection c : d_connections)
                c.refresh();
        }
    }

    /** Connects a control to a property of some objects. */
    public interface IPropConnection
    {
        /** Shows the property of the objects in the control. */
        void bind(Collection<ICompElement> objects);

        /** Shows the property again. */
        void refresh();

        /** Sets the property of the objects from the control. */
        void commit();

        /** Live: an edit of the control commits at once; otherwise only commit() does. */
        void setLive(boolean live);
    }

    /** A connection whose subclasses say how to show and set the property. */
    public abstract static class APropConnection<C extends Component> implements IPropConnection
    {
        /**
         * The property key passed back to setProp and initFromProp; subclasses cast it to
         * CompElementActions.IObjectProp.
         */
        private final Object d_prop;
        private final C d_control;
        private Collection<ICompElement> d_objects = Collections.emptyList();
        /**
         * Live by default, so an edit writes to the model at once.
         */
        private boolean d_live = true;
        /**
         * This is true while initFromProp fills the control, so onControlChanged, fired by
         * listeners during that fill, does not commit the loaded value back.
         */
        private boolean d_loading = false;

        public APropConnection(Object prop, C control)
        {
            d_prop = prop;
            d_control = control;
        }

        public abstract void setProp(Object prop, Collection<? extends ICompElement> objects, C control);

        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objects, C control);

        public C getControl()
        {
            return d_control;
        }

        @Override
        public void setLive(boolean live)
        {
            d_live = live;
        }

        @Override
        public void bind(Collection<ICompElement> objects)
        {
            d_objects = objects;
            // The control is enabled only while there are objects to edit.
            d_control.setEnabled(!objects.isEmpty());
            if (!objects.isEmpty())
                initFromProp();
        }

        @Override
        public void refresh()
        {
            if (!d_objects.isEmpty())
                initFromProp();
        }

        /** Shows the property of the bound objects. */
        public void initFromProp()
        {
            // The load runs on the event dispatch thread. Called from another thread, it is
            // queued, so this method can return before the control shows the value.
            Runnable r = () -> {
                d_loading = true;
                MerlinData data = MerlinApp.getApp().getData();
                // The read lock is held while the value is read. The finally block releases it and
                // clears d_loading even if loading throws.
                data.beginRead();
                try {
                    initFromProp(d_prop, d_objects, d_control);
                }
                finally {
                    data.endRead();
                    d_loading = false;
                }
            };
            if (EventQueue.isDispatchThread())
                r.run();
            else
                EventQueue.invokeLater(r);
        }

        @Override
        public void commit()
        {
            // With no bound objects a commit writes nothing.
            if (!d_objects.isEmpty())
                setProp(d_prop, d_objects, d_control);
        }

        /** The user edited the control. */
        protected void onControlChanged()
        {
            // This is only skipped when the connection is not live or is loading; otherwise any
            // control event commits.
            if (d_live && !d_loading)
                commit();
        }
    }

    /** A check box: for example whether a profile property is defined locally. */
    public static class BoolPropConnection extends APropConnection<guiMultiStateCheckBox>
    {
        public BoolPropConnection(CompElementActions.IObjectProp<?, Boolean> prop, guiMultiStateCheckBox cb)
        {
            super(prop, cb);
            // Each click of the check box is treated as an edit.
            cb.addActionListener(e -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objects, guiMultiStateCheckBox cb)
        {
            // An indeterminate box stands for differing values and writes nothing.
            if (!cb.isIndeterminate())
                setPropRecursive(Intl.intl("Set Property"), (CompElementActions.IObjectProp<?, ?>) prop, objects,
                        cb.isSelected());
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objects, guiMultiStateCheckBox cb)
        {
            Object v = get(prop, objects);
            // Any non-Boolean result, such as the NON_UNIFORM marker, shows the box indeterminate
            // and unselected.
            cb.setIndeterminate(!(v instanceof Boolean));
            cb.setSelected(Boolean.TRUE.equals(v));
        }
    }

    /** A combo box of the property's values. */
    public static class ComboPropConn<ObjT extends ICompElement, V> extends APropConnection<JComboBox<?>>
        implements IEventObserver
    {
        private final String d_undoName;

        public ComboPropConn(String undoName, CompElementActions.IObjectProp<?, ?> prop, JComboBox<?> combo)
        {
            super(prop, combo);
            d_undoName = undoName;
            // The update lock counts free permits; zero means a refill holds it, so the event is
            // dropped. A plain JComboBox has no lock and every action counts.
            combo.addActionListener(e -> {
                // a model combo box refilling its entries is not an edit
                if (!(combo instanceof MerlinComboBox) || ((MerlinComboBox<?>) combo).getUpdateLock().availablePermits() > 0)
                    onControlChanged();
            });
        }

        public ComboPropConn(CompElementActions.IObjectProp<?, ?> prop, JComboBox<?> combo)
        {
            this(Intl.intl("Set Property"), prop, combo);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objects, JComboBox<?> combo)
        {
            // No selected item, as after a mixed value was loaded, writes nothing.
            if (combo.getSelectedItem() != null)
                setPropRecursive(d_undoName, (CompElementActions.IObjectProp<?, ?>) prop, objects,
                        combo.getSelectedItem());
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objects, JComboBox<?> combo)
        {
            Object v = get(prop, objects);
            // Both marker values show as no selection rather than as an item.
            combo.setSelectedItem(v == ICompElement.NON_UNIFORM || v == ICompElement.NOT_SUPPORTED ? null : v);
        }

        /** The combo's choices may have changed: show the property again. */
        @Override
        public void update(Events events)
        {
            // Refresh does nothing while no objects are bound.
            refresh();
        }
    }

    /** A unit field; a property holding a distribution is shown by its mean and set to a constant. */
    public static class UDPropConnection extends APropConnection<guiUnitDoubleField>
    {
        public UDPropConnection(CompElementActions.IObjectProp<?, ?> prop, guiUnitDoubleField fld)
        {
            super(prop, fld);
            // A change of the field's "value" property counts as an edit.
            fld.addPropertyChangeListener("value", e -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objects, guiUnitDoubleField fld)
        {
            UnitDouble ud = fld.getValue();
            // An empty field writes nothing.
            if (ud == null)
                return;
            Object old = get(prop, objects);
            // The kind of value is kept: if the property holds a curve, entering 1.2 writes a
            // ConstantCurve of 1.2, not a plain 1.2. When the objects differ, get returns a
            // marker, not a curve, so a plain UnitDouble is written.
            Object value = old instanceof ICurve ? new ConstantCurve(ud) : (Object) ud;
            setPropRecursive(Intl.intl("Set Property"), (CompElementActions.IObjectProp<?, ?>) prop, objects, value);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objects, guiUnitDoubleField fld)
        {
            Object v = get(prop, objects);
            // A distribution is shown by its average.
            if (v instanceof UnitDouble)
                fld.setValue(v);
            else if (v instanceof ICurve)
                fld.setValue(((ICurve<?>) v).getAvg());
            else
                showMixed(fld);
            // The load is marked unmodified so it does not look like a user edit.
            fld.setModified(false);
        }
    }

    /** An integer field; a property holding a distribution is shown by its most likely value. */
    public static class IntPropConn extends APropConnection<guiValueField<Integer>>
    {
        public IntPropConn(CompElementActions.IObjectProp<?, ?> prop, guiValueField<Integer> fld)
        {
            super(prop, fld);
            fld.addPropertyChangeListener("value", e -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objects, guiValueField<Integer> fld)
        {
            Integer i = fld.getValue();
            if (i == null)
                return;
            // As in UDPropConnection, an urn property gets a Urn holding just the entered integer;
            // otherwise the plain Integer is written.
            Object value = get(prop, objects) instanceof IUrn ? new Urn<Integer>(i) : (Object) i;
            setPropRecursive(Intl.intl("Set Property"), (CompElementActions.IObjectProp<?, ?>) prop, objects, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void initFromProp(Object prop, Collection<? extends ICompElement> objects, guiValueField<Integer> fld)
        {
            Object v = get(prop, objects);
            if (v instanceof Integer)
                fld.setValue(v);
            else if (v instanceof IUrn)
                fld.setValue(UrnUtil.getDominant((IUrn<Integer>) v));
            else
                showMixed(fld);
            fld.setModified(false);
        }
    }

    /** A value editor. */
    public static class ValEditorConn extends APropConnection<Component>
    {
        private final IValEditor<?> d_editor;

        public ValEditorConn(CompElementActions.IObjectProp<?, ?> prop, IValEditor<?> editor)
        {
            // The control that is enabled and disabled is the editor's component.
            super(prop, editor.getComponent());
            d_editor = editor;
            editor.addValueListener(e -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objects, Component c)
        {
            // A null editor value writes nothing.
            if (d_editor.getValue() != null)
                setPropRecursive(Intl.intl("Set Property"), (CompElementActions.IObjectProp<?, ?>) prop, objects,
                        d_editor.getValue());
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void initFromProp(Object prop, Collection<? extends ICompElement> objects, Component c)
        {
            // Marker values are shown as null in the editor.
            Object v = get(prop, objects);
            ((IValEditor) d_editor).setValue(v == ICompElement.NON_UNIFORM || v == ICompElement.NOT_SUPPORTED ? null : v);
            // The modified flag is cleared only when the component supports Modifiable.
            if (c instanceof Modifiable)
                ((Modifiable) c).setModified(false);
        }
    }

    /** The material of imported geometry or the texture of obstructions. */
    private static class MaterialPanel extends EditorPanel
    {
        MaterialPanel(Object prop)
        {
            MaterialBtn btn = new MaterialBtn(true);
            addConnection(new MaterialConn(prop, btn));
            new GridBagHelper(this).addRow(Intl.intl("Material:"), btn);
        }
    }

    /** The order in which an elevator serves its levels first. */
    private static class ElevatorPanel extends EditorPanel
    {
        private final MerlinData d_data;
        /**
         * The single bound elevator, or null when the binding is anything else.
         */
        private Elevator d_elevator;
        private PriorityChooser<ElevatorRoom> d_chooser;

        ElevatorPanel(MerlinData data)
        {
            d_data = data;
            setLayout(new BorderLayout());
        }

        @Override
        public void bind(Collection<ICompElement> objects)
        {
            // The chooser is rebuilt on each bind, and the old one is removed from the model's
            // observers first so it stops receiving events.
            removeAll();
            if (d_chooser != null)
                d_data.getEvents().removeObserver(d_chooser);
            d_chooser = null;
            // Only a binding of exactly one Elevator builds a chooser; release and any other
            // binding leave the panel empty.
            d_elevator = objects.size() == 1 && objects.iterator().next() instanceof Elevator
                         ? (Elevator) objects.iterator().next() : null;
            if (d_elevator == null)
                return;
            d_chooser = new PriorityChooser<ElevatorRoom>(d_data, Intl.intl("Level Priority"), Intl.intl("none"),
                    d_elevator, ElevatorRoom.class, null);
            // The stored priority is set before the observer is added, so the initial fill does
            // not commit.
            d_chooser.setPriority(d_elevator.getLevelPriority());
            // Every chooser change commits at once; this panel has no connections, so the live
            // flag does not apply.
            d_chooser.addObserver((o, arg) -> commit());
            guiPanel row = new guiPanel();
            new GridBagHelper(row).addRow(Intl.intl("Level Priority:"), d_chooser, 1.0);
            add(row, BorderLayout.CENTER);
            revalidate();
        }

        @Override
        public void update(Events e)
        {
            // The priority is reloaded only when the events include changed elevators.
            if (d_elevator != null && d_chooser != null && e.getEvents(Elevator.class).hasChangedObjs())
                d_chooser.setPriority(d_elevator.getLevelPriority());
        }

        private void commit()
        {
            // The elevator and a copy of the chosen order are captured now, so the operation uses
            // them even if the panel is rebound before it runs.
            final Elevator elevator = d_elevator;
            final List<ElevatorRoom> levels = new ArrayList<ElevatorRoom>(d_chooser.getPriority());
            UIHook.run(this, "SelectionEditorPanel.setLevelPriority", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData data)
                {
                    data.beginWrite();
                    try {
                        Undo.begin(Intl.intl("Set Level Priority"));
                        // The elevator's state is recorded for undo before its priority is
                        // replaced.
                        Undo.insertUndoEntry_restore(data, elevator);
                        elevator.setLevelPriority(levels);
                        Undo.end(data);
                    }
                    finally {
                        data.endWrite();
                    }
                }
            }, UIHook.NO_WAIT_CURSOR);
        }
    }

    /** A material button. */
    public static class MaterialConn extends APropConnection<MaterialBtn>
    {
        public MaterialConn(Object prop, MaterialBtn btn)
        {
            // The raw property key is wrapped in a DefProp that reads and writes a Material.
            super(new CompElementActions.DefProp<ICompElement, Material>(prop), btn);
            btn.addObserver((src, arg) -> onControlChanged(), false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objects, MaterialBtn btn)
        {
            // A write needs a user change and a single material; a button still showing the
            // multiple mark writes nothing.
            if (btn.isModified() && !btn.isMultiple())
                setPropRecursive(Intl.intl("Set Material"), (CompElementActions.IObjectProp<?, ?>) prop, objects,
                        btn.getMaterial());
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objects, MaterialBtn btn)
        {
            Object v = get(prop, objects);
            // Differing materials show the multiple mark. Any other non-Material result, such as
            // NOT_SUPPORTED, shows no material.
            if (v == ICompElement.NON_UNIFORM)
                btn.setMultiple();
            else
                btn.setMaterial(v instanceof Material ? (Material) v : null);
            // The button is marked unmodified after loading, which setProp checks.
            btn.setModified(false);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object get(Object prop, Collection<? extends ICompElement> objects)
    {
        // This reads the property over all objects at once with the application's data, returning
        // either a value or a marker such as NON_UNIFORM or NOT_SUPPORTED.
        return ((CompElementActions.IObjectProp) prop).get(MerlinApp.getApp().getData(), objects);
    }

    /** Shows that the objects differ: the field shows a mark instead of a value. */
    private static <T> void showMixed(guiValueField<T> fld)
    {
        // This sets the field's text, not its value, so no "value" change fires and nothing is
        // committed.
        fld.setText(Intl.intl("<mixed>"));
    }
}
