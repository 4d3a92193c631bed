/*
 * Provides the Swing editor for one occupant profile: a header with name, description, 3D model
 * and color, above five tabs for characteristics, movement, door choice, output and advanced
 * values. init reads every shown property under the data read lock and spreads it over the header
 * fields and the tab panels, then clears the modified flag. commit runs an undoable operation
 * under the write lock: it records a restore entry for the profile, refreshes the agents whose
 * profile's parent is this profile, and writes the editor values back through commitProfile.
 * getChanges reuses the same commitProfile path on a clone to report which properties an apply
 * would alter. The nested classes supply the pieces: dialog buttons for shape and spacing, a
 * multi-choice speed editor with an advanced popup, component-restriction controls, and an undo Op
 * that refreshes dependent agents again when it is replayed.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Undo.RestoreOp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.CompRestrictions.CompRestrictionsInfo;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.value.IFunction1d;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.AValEditor;
import merlin.gui.value.FixedValEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.MultiValEditor.Entry;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.OccEditorPanel;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Panel for viewing and editing occupant profiles.<p>
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile>{
    /**
     * Shown read-only: commitProfile never writes PROP_NAME back, so the profile name cannot be
     * changed from this panel.
     */
    private final guiTextField d_name;
    /**
     * Free-text description; its document notifies d_comm on every edit, and commitProfile writes
     * it to PROP_DESC.
     */
    private final guiTextField d_desc;
    /**
     * Avatar chooser over the occupant avatar directory; its value is a Property wrapper, which is
     * unwrapped with get() on commit.
     */
    private final AvatarEditor d_model;
    /**
     * Profile color; converted between the profile's 0..1 float triple and java.awt.Color in init
     * and commitProfile.
     */
    private final ColorButton d_colorBtn;
    
    /**
     * Each tab panel owns one slice of the profile's properties and offers matching init and
     * commit methods, which the outer init and commitProfile call in turn with the same profile.
     */
    private final CharPanel d_propsPnl;
    private final MovementPanel d_behaviorPnl;
    private final DoorChoicePanel d_doorChoicePnl;
    private final OutputPanel d_outputPnl;
    private final AdvancedPanel d_advancedPnl;
    
    private final Window d_owner;
    
    
    /**
     * Builds all child editors and the layout; the editors stay at their own defaults until init
     * is called with a profile.
     */
    public ProfilesPanel(Window owner) {
        super();
        setLayout(new GridBagLayout());
        d_owner = owner;

        //::init
        {
            d_name = new guiTextField();
            d_name.setEditable(false);

            d_desc = new guiTextField();
            // Registers d_comm as document listener so that typing in the description is reported
            // as an edit of the panel.
            d_desc.getDocument().addDocumentListener(d_comm);

            d_colorBtn = new ColorButton(1);

            d_model = new AvatarEditor(MerlinUtil.getOccAvatarDir(), 3);
            // Any new avatar choice marks the whole panel modified, so a later commit is not
            // skipped for an unchanged form.
            d_model.addValueListener(e -> setModified(true));

            //--tabs
            d_propsPnl = new CharPanel();
            // Every tab gets the same 12-pixel empty inset so the tab contents line up alike.
            d_propsPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

            d_behaviorPnl = new MovementPanel();
            d_behaviorPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

            d_advancedPnl = new AdvancedPanel();
            d_advancedPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

            d_doorChoicePnl = new DoorChoicePanel();
            d_doorChoicePnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

            d_outputPnl = new OutputPanel();
            d_outputPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        }

        //::build
        JTabbedPane pnl = new JTabbedPane();
        {
            pnl.addTab(CharPanel.TITLE, d_propsPnl);
            pnl.addTab(MovementPanel.TITLE, d_behaviorPnl);
            pnl.addTab(DoorChoicePanel.TITLE, d_doorChoicePnl);
            pnl.addTab(OutputPanel.TITLE, d_outputPnl);
            pnl.addTab(AdvancedPanel.TITLE, d_advancedPnl);
        }
        // The header rows put a label before each field; the tabbed pane row gets weight 1.0 in
        // both directions, so it takes all extra space when the window grows.
        GridBagHelper h = new GridBagHelper(this);
        {
            h.addRow(Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING);
            h.addRow(Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING);
            h.addRow(Intl.intl("3D Model:"), d_model, 1.0, 0);
            h.addRow(Intl.intl("Color:"), d_colorBtn);
            h.addRow(pnl, new int[]{0, 0}, new double[]{1.0, 1.0});
            h.finalizeRows();
        }
    }
    
    /**
     * Creates a label whose tooltip passes through setTooltip, so line breaks in the tooltip text
     * become HTML breaks.
     */
    private static guiLabel newLbl(String label, String tooltip) {
        guiLabel ret = new guiLabel(label);
        return setTooltip(ret, tooltip);
    }
    
    /**
     * Precondition: tooltip must not be null, since isEmpty is called on it. An empty tooltip is
     * set unchanged; otherwise, for example, "a\nb" becomes "<html>a<br>b</html>" so Swing renders
     * it as two lines.
     */
    private static <C extends JComponent> C setTooltip(C c, String tooltip) {
        if (!tooltip.isEmpty()) {
            //-- convert line breaks to HTML
            String v = tooltip.replace("\n", "<br>");//\n -> <br>
            tooltip = "<html>" + v + "</html>";
        }
        c.setToolTipText(tooltip);
        return c;
    }

    @Override
    public OccProfile preview(OccProfile obj) {
        return obj;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public void init(OccProfile profile) {
        if (profile != null) {
            final MerlinData data = MerlinApp.getApp().getData();
            // The read lock is held while the properties are read and is released in the finally
            // block even if a panel init throws.
            data.beginRead();
            try {
                d_name.setText(profile.getProperty(OccProfile.PROP_NAME));
                d_desc.setText(profile.getProperty(OccProfile.PROP_DESC));
                Point3f color = profile.getProperty(OccProfile.PROP_COLOR);
                // PROP_COLOR stores red, green and blue as floats in 0..1, which matches the float
                // Color constructor; alpha is always fixed at 1.0.
                d_colorBtn.setColor(new Color(color.x, color.y, color.z, 1.0f));
                // The avatar editor works on a Property wrapper, so the raw model value from the
                // profile is wrapped here and unwrapped again in commitProfile.
                d_model.setValue(Property.of(profile.getProperty(OccProfile.PROP_OCCMODEL)));
                d_propsPnl.init(profile);
                d_behaviorPnl.init(profile);
                d_advancedPnl.init(profile);
                d_outputPnl.init(profile);
                d_doorChoicePnl.init(profile);
            } finally {
                data.endRead();
            }
        }
        // Clearing the flag last cancels any modified marks that the setText and setValue calls
        // above may raise through their listeners, so a freshly loaded form counts as unmodified.
        setModified(false);
    }

    @Override
    public OccProfile commit(final OccProfile profile) {
        if (profile != null) {
            // The edit is packaged as an AMerlinOp and handed to UIHook with the WAIT flag; the op
            // works on the newdata instance that UIHook passes in.
            UIHook.run(this, "ProfilesPanel.commit", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData newdata) {
                    // Undo.begin opens a named undo group; the finally block closes it with
                    // Undo.end, so the group is closed even if insertUndoOp or commitProfile
                    // throws.
                    Undo.begin(Intl.intl("Edit Profile"));
                    newdata.beginWrite();
                    try {
                        // The restore entry is requested before commitProfile writes any new value
                        // into the profile.
                        insertUndoOp(newdata, profile);
                        commitProfile(profile, true);
                    } finally {
                        // Undo.end runs before endWrite, so the undo group is closed while the
                        // write lock is still held.
                        Undo.end(MerlinApp.getApp().getData());
                        newdata.endWrite();
                    }
                }
            }, UIHook.WAIT);
        }
        setModified(false);
        return profile;
    }
    
    /**
     * the part of commit that needs to be repeated in getChanges
     */
    private void commitProfile(OccProfile profile, boolean clearModified) {
        if (profile == null)
            return;

        // Values go through setIfNotDefault, the same call every tab panel uses to write its
        // properties.
        profile.setIfNotDefault(OccProfile.PROP_DESC, d_desc.getText());
        //get the color in the form of an r,g,b triple
        {
            Color color = d_colorBtn.getColor();
            // Color channels are ints in 0..255 and are scaled back into floats in 0..1; for
            // example a red of 255 gives 1.0f and 128 gives about 0.502f. Alpha is dropped.
            Point3f rgb = new Point3f((float) color.getRed() / 255.0f, (float) color.getGreen() / 255.0f, (float) color.getBlue() / 255.0f);
            profile.setIfNotDefault(OccProfile.PROP_COLOR, rgb);
        }
        profile.setIfNotDefault(OccProfile.PROP_OCCMODEL, d_model.getValue().get());
        
        //::commit from all other panels
        d_propsPnl.commit(profile, clearModified);
        d_behaviorPnl.commit(profile, clearModified);
        d_advancedPnl.commit(profile, clearModified);
        d_outputPnl.commit(profile, clearModified);
        d_doorChoicePnl.commit(profile, clearModified);
    }
    
    /**
     * Return the properties that would change if the
     * data in this editor were applied to the specified obj
     */
    public Collection<INamedProp> getChanges(OccProfile obj) {
        //clone obj, commit editor data into clone, and compare
        final OccProfile clone = obj.clone();
        // clearModified is false, so computing the changes leaves the editor's modified state
        // intact.
        commitProfile(clone, false);

        //return properties in obj that clone has a different value for
        Collection<INamedProp> ret = new ArrayList<>();
        // Only entries that are IPropertySet.Prop are compared; any other kind of entry returned
        // by getPropTypes is ignored.
        for (Object o : clone.getPropTypes(0)) {
            if (o instanceof IPropertySet.Prop) {
                IPropertySet.Prop prop = (IPropertySet.Prop)o;
                // Objects.equals treats two nulls as equal, so a property that is unset in both
                // objects is not reported as changed.
                if (!Objects.equals(clone.getProperty(prop), obj.getProperty(prop))) {
                    // With assertions disabled, a changed property that is not an INamedProp is
                    // left out of the result instead of failing.
                    assert (prop instanceof INamedProp);
                    if (prop instanceof INamedProp)
                        ret.add((INamedProp)prop);
                }
            }
        }
        return ret;
    }
    
    /**
     * Records an undo entry for the profile, then refreshes the agents that derive from it.
     */
    private static void insertUndoOp(MerlinData newdata, OccProfile profile) {
        Collection<EgressAgent> agentsUsing = getAgentsUsing(newdata, profile);
        // The Op keeps the profile, its restore object, whether it is currently selected, and the
        // dependent agent list, so that replaying the entry can refresh the same agents.
        Undo.insertEntry(newdata, new Op(profile, profile.getRestoreObj(), newdata.selection.isSelected(profile), agentsUsing));
        updateAgents(agentsUsing);//update the agents using it
    }
        
    /**
     * Collects every agent, searched through all nested groups of newdata.agents, whose own
     * profile has the given profile as parent. The test is by identity (==), so an equal but
     * different profile object does not count; the result is empty when no agent matches.
     */
    private static Collection<EgressAgent> getAgentsUsing(MerlinData newdata, OccProfile profile) {
            //agents whose profile derives from the given profile
            Collection<EgressAgent> agentsUsing = new ArrayList<>();
            for (EgressAgent agent : newdata.agents.getDeepMembers(EgressAgent.class))
                if (agent.getProfile().getProfParent() == profile)
                    agentsUsing.add(agent);
            return agentsUsing;
    }
    
    /**
     * Calls updateProps on each agent in turn; an empty collection does nothing.
     */
    private static void updateAgents(Collection<EgressAgent> agentsUsing) {
        for (EgressAgent agent : agentsUsing) {
            agent.updateProps();
        }            
    }
    
    /**
     * Return true if the user confirms the reset,
     * otherwise return false
     */
    public static boolean checkReset(Component comp, String type) {
        String msg = Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?");
        msg = "<html>" + msg + "</html>";
        String title = Intl.intl("Confirm Reset");
        Window w = SwingUtilities.getWindowAncestor(comp);
        // type is inserted at the %s in bold inside the HTML message; for example "Movement" gives
        // a question about the default Movement values.
        int c = JOptionPane.showConfirmDialog(w, String.format(msg, type), title, JOptionPane.YES_NO_OPTION);
        if (c == JOptionPane.YES_OPTION)
            return true;
        else
            return false;
    }

    /**
     * The speed-related properties that the Characteristics tab copies between the profile and its
     * speed editor; the same list decides whether a profile needs the advanced speed entry.
     */
    private static List<Prop<?>> ADVANCED_SPEED_PROPS = Arrays.asList(
            OccProfile.PROP_MAXVEL,
            OccProfile.PROP_FUNDAMENTAL, 
            OccProfile.PROP_STAIR_SPEED_UP, 
            OccProfile.PROP_STAIR_FUNDAMENTAL_UP, 
            OccProfile.PROP_STAIR_SPEED_DOWN, 
            OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, 
            OccProfile.PROP_RAMP_SPEED_UP, 
            OccProfile.PROP_RAMP_FUNDAMENTAL_UP, 
            OccProfile.PROP_RAMP_SPEED_DOWN, 
            OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN
    );
    
    /**
     * Builds the Speed field as a multi-choice editor over OccProfile values. Each plain curve
     * entry edits only PROP_MAXVEL, and a final Advanced entry opens a popup that edits all speed
     * properties. The plain entries accept a profile only when none of the other advanced speed
     * properties differ from their defaults.
     */
    private static IValEditor<OccProfile> newSpeedEditor() {
        //special editor that shows advanced speed parameters
        final Predicate<OccProfile> isAdvanced = profile -> {
            //return false if all props are stock values other than maxvel
            return ADVANCED_SPEED_PROPS.stream().anyMatch(prop -> prop != OccProfile.PROP_MAXVEL && !Objects.equals(profile.getProperty(prop), prop.defVal));
        };
        
        // Base curve entries from VerboseCurveEditor, limited to values above 0.0 by
        // UnitDoubleVR.above; the raw cast lets them be reused as entries over OccProfile.
        final Collection<Entry> entries = (Collection) VerboseCurveEditor.getEntries(5, VerboseCurveEditor.OPT_ALL, false, UnitDoubleVR.above(0.0, SIUS.unit(5), true));
        final List<Entry> all = new ArrayList<>();
        for (final Entry entry : entries) {
            // Each curve entry is wrapped so it edits an OccProfile: ProfileSpeedEditor moves the
            // PROP_MAXVEL curve between the profile and the inner curve editor.
            all.add(new Entry<OccProfile, OccProfile>(
                    entry.key,
                    entry.tooltip, 
                    new ProfileSpeedEditor(entry.editor), 
                    profile -> (profile != null && !isAdvanced.test(profile)) 
                            ? entry.editor.getType().isInstance(profile.getProperty(OccProfile.PROP_MAXVEL)) && entry.filter.test(profile.getProperty(OccProfile.PROP_MAXVEL))
                            : false, 
                    entry.init, 
                    profile -> {
                        //convert from source
                        final OccProfile ret = new OccProfile();
                        // Switching to this entry converts only the max-velocity curve with the
                        // entry's converter and returns a new profile that carries just that
                        // property, so any other speed settings in the source are not carried
                        // over.
                        final ICurve curve = (ICurve) entry.converter.apply(profile.getProperty(OccProfile.PROP_MAXVEL));
                        ret.setProperty(OccProfile.PROP_MAXVEL, curve);
                        return ret;
                    }
            ));

        }
        
        //add an advanced speed editor multi-val entry
        final PopupValEditor<OccProfile> advEditor = new PopupValEditor<OccProfile>(PopupValEditor.Mode.BUTTON, OccProfile.class, Intl.intl("Advanced Speed Properties"), () -> new AdvancedSpeedEditor(), profile -> AdvancedSpeedEditor.format(profile));
        // Accepts any non-null profile, opens the popup editor when chosen via editValue, and
        // keeps the profile unchanged on conversion, so every speed property survives the switch.
        all.add(new Entry<OccProfile, OccProfile>(Intl.intl("Advanced"), "<html>" + Intl.intl("Enter advanced speed properties, such as the speed-density profile<br>and ramp and stair speeds."), advEditor, profile -> profile != null, ()->advEditor.editValue(), profile -> profile));
        
        // The raw Collection cast lets the list of OccProfile entries be passed to the
        // MultiValEditor constructor.
        return new MultiValEditor<OccProfile>(OccProfile.class, (Collection) all, false);
    }
    
    /**
     * Label text is the property's desc plus a colon; longDesc becomes the tooltip only when
     * present.
     */
    private static guiLabel newLabel(Function1dProp fprop) {
        guiLabel ret = new guiLabel(fprop.desc + ":");
        if (fprop.longDesc != null)
            ret.setToolTipText(fprop.longDesc);
        return ret;
    }
    
    /**
     * Builds the editor for a stair or ramp speed-density function. It offers "From Level
     * Terrain", stored as the shared FromLevelFundamental.INSTANCE, plus one entry per
     * Function1dEditorFactory type, each storing a ConstProfileFunction. fallbackSup provides the
     * level-terrain function used when the user switches away from "From Level Terrain".
     */
    public static IValEditor<OccProfile.IProfileFunction> newSlopedFundEditor(final OccProfile.ProfileFunctionProp fprop, final Supplier<IFunction1d> fallbackSup) {
        final List<Entry> entries0 = (List) Function1dEditorFactory.getEntries(fprop.fprop, false, fallbackSup, Function1dEditorFactory.ALL_TYPES);

        //add a 'from base' editor entry
        List<Entry> entries = new ArrayList<>(entries0.size() + 1);
        // The fixed entry accepts any non-null value, is always ready to be chosen (its init
        // returns true), and always converts to the singleton INSTANCE.
        entries.add(new Entry(Intl.intl("From Level Terrain"), Intl.intl("Use the same speed-density function as for level terrain."), new FixedValEditor<OccProfile.FromLevelFundamental>(OccProfile.FromLevelFundamental.class, OccProfile.FromLevelFundamental.INSTANCE), fundamental -> fundamental != null, () -> true, fundamental -> OccProfile.FromLevelFundamental.INSTANCE));
        for (final Entry entry : entries0) {
            // Each function entry is wrapped so it edits the function held inside a
            // ConstProfileFunction, through ProfileFunctionEditor.
            entries.add(new Entry<OccProfile.IProfileFunction, OccProfile.ConstProfileFunction>(
                    entry.key,
                    entry.tooltip, 
                    new ProfileFunctionEditor(entry.editor), 
                    fundamental -> (fundamental != null) 
                            ? entry.editor.getType().isInstance(fundamental.function) && entry.filter.test(fundamental.function)
                            : false, 
                    () -> entry.init.getAsBoolean(), 
                    fundamental -> {
                        // Conversion depends on the current value: null converts from nothing,
                        // "From Level Terrain" converts the level function from fallbackSup, and a
                        // ConstProfileFunction converts its own function.
                        if (fundamental == null) {
                            return new OccProfile.ConstProfileFunction((IFunction1d) entry.converter.apply(null));
                        } else if (fundamental instanceof OccProfile.FromLevelFundamental) {
                            // Starting from the level-terrain function means switching away from
                            // "From Level Terrain" begins with the same curve the level tab shows
                            // at that moment.
                            return new OccProfile.ConstProfileFunction((IFunction1d) entry.converter.apply(fallbackSup.get()));
                        } else if (fundamental instanceof OccProfile.ConstProfileFunction) {
                            //convert from source
                            final OccProfile.ConstProfileFunction val = (OccProfile.ConstProfileFunction)fundamental;
                            final IFunction1d converted = (IFunction1d) entry.converter.apply(val.function);
                            // When the converter returns the very same function object, the
                            // existing wrapper is reused instead of building a new one.
                            return (converted != val.function) 
                                    ? new OccProfile.ConstProfileFunction(converted)
                                    : val;
                        } else {
                            // Any other IProfileFunction type fails the assertion, or converts to
                            // null when assertions are off.
                            assert false;
                            return null;
                        }
                    }
            ));
        }
        
        return new MultiValEditor<OccProfile.IProfileFunction>(OccProfile.IProfileFunction.class, (Collection) entries, false);
    }
    
    /**
     * Wraps a single value in an Urn so it can be stored in the Urn-typed profile properties.
     */
    private static <T> IUrn<T> toUrn(T v) {
        return new Urn<T>(v);
    }

    private static <T> void propChanged(OccProfile profile, INamedProp<T> prop, T newval, Collection<INamedProp> changed) {
        if (!Objects.equals(profile.getProperty(prop), newval))
            changed.add(prop);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    //          shape dialogs
    //////////////////////////////////////////////////////////////////////////

    /**
     * Button showing the occupant shape that invokes a dialog to edit it
     */
    public static class ShapeEditor extends HTMLBtn implements Modifiable, IValEditor<OccProfile.OccShape>, UnitUpdatableComponent {
        /**
         * d_comm receives the change event after a dialog edit; d_shape is the current value, null
         * meaning mixed; d_shapePropConn is an optional link that is told about each accepted
         * edit.
         */
        private final Comm d_comm;
        private OccProfile.OccShape d_shape;
        private boolean d_modified;
        private OccEditorPanel.ShapePropConn d_shapePropConn;

        //maintained by ctor and reloaded when pressed
        private ShapePnl d_pnl;

        /**
         * Uses OPT_ALL, so the dialog's curve editors offer every curve option.
         */
        public ShapeEditor(Comm comm) {
            this(comm, VerboseCurveEditor.OPT_ALL);
        }
        
        /**
         * 
         * @param curveOpts -- passed to creation of new curve editors
         */
        public ShapeEditor(Comm comm, int curveOpts) {
            // The button text starts empty; update() at the end of the constructor fills it from
            // the current shape.
            super("");

            d_comm = comm;
            d_modified = false;
            // Only the constant-curve variant registers with UnitUpdator, so unit changes
            // re-render the button text through update(Unit).
            if (curveOpts == VerboseCurveEditor.OPT_CONSTANT)
                UnitUpdator.addComp(this);
                        
            //quick&easy way to edit by nesting a panel in a dialog
            addActionListener((ActionEvent e) -> {
                // A new modal dialog is built on every press, with the window that holds this
                // button as owner.
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Shape"), 9);
                // A fresh ShapePnl is created and loaded for each press, so any edits from a
                // cancelled dialog are dropped.
                d_pnl = new ShapePnl(curveOpts);
                d_pnl.load(d_shape);
                dlg.getDialogPane().add(d_pnl);
                // The edit is applied only when doModal returns 1 and the saved shape differs from
                // the current one.
                if (dlg.doModal() == 1) {
                    OccProfile.OccShape shape = d_pnl.save();
                    if (!Objects.equals(shape, d_shape)) {
                        // setValue resets the modified flag to false, so setModified(true) must
                        // come after it for the edit to count.
                        setValue(shape);
                        setModified(true);
                        // Passing the click event to d_comm reports the change to the panel that
                        // owns this button.
                        d_comm.touch(e);
                        //update connection, if set
                        if (d_shapePropConn != null)
                            d_shapePropConn.editModel(shape);
                    }
                }
            });
            
            // Sets the initial button text; with no shape yet it shows the mixed marker.
            update();
        }
        
        @Override
        public void add(GridBagHelper gbh) {
            gbh.add(this, 1.0);
        }
        
        @Override
        public JComponent getComponent() {
            return this;
        }
        
        @Override
        public Class<OccProfile.OccShape> getType() {
            return OccProfile.OccShape.class;
        }

        public boolean isModified() {return d_modified;}

        public void setModified(boolean b) {
            d_modified = b;
        }
        
        /**
         * Setting an equal value returns early and leaves the modified flag alone; a different
         * value updates the text and clears the flag.
         */
        public void setValue(OccProfile.OccShape v) {
            if (Objects.equals(v, d_shape))
                return;
            d_shape = v;
            update();
            setModified(false);
        }

        public OccProfile.OccShape getValue() {
            return d_shape;
        }
        
        /**
         * The mixed marker is HTML-escaped because the button renders HTML, so it shows literally
         * as <mixed>.
         */
        public void update() {
            String s = (d_shape != null) ?  format(d_shape) : Intl.intl("&lt;mixed&gt;");
            setText(s);
        }

        /**
         * Cylinders show the formatted shoulder width and polygons show the vehicle shape's name.
         * shape must not be null.
         */
        public static String format(OccProfile.OccShape shape) {
            if (shape.type == VehicleShape.ShapeType.CYLINDER)
                return String.format(Intl.intl("Cylinder: shoulder width = %s"), 
                        guiCurveUtil.format(shape.shoulderWidth, 6));
            else
                return String.format(Intl.intl("Polygon: %s"), shape.vehicleShape.getName());
        }

        /**
         * Only one connection is kept; a later call replaces the earlier one.
         */
        public void addConnection(OccEditorPanel.ShapePropConn conn) {
            d_shapePropConn = conn;
        }

        /**
         * Ignores the new unit and re-renders the text, since format reads the curve again.
         */
        @Override
        public void update(Unit unit) {
            update();
        }

        /**
         * Reports centimeters as the unit this button is displayed in.
         */
        @Override
        public Unit getDisplayUnit() {
            return SI.CENTI(SI.METER);
        }
            
    }
    
    /**
     * Button showing the occupant spacing that invokes a dialog to edit it
     */
    public static class ComfortDistanceEditor extends HTMLBtn implements Modifiable, IValEditor<OccProfile.Spacing> {
        /**
         * Same pattern as ShapeEditor: the current spacing, with null meaning mixed, a modified
         * flag, and the panel Comm that is notified after an accepted dialog edit.
         */
        private final Comm d_comm;
        private OccProfile.Spacing d_spacing;
        private boolean d_modified;

        public ComfortDistanceEditor(Comm comm) {
            this(comm, VerboseCurveEditor.OPT_ALL);
        }
        
        /**
         * 
         * @param curveOpts -- passed to creation of new curve editors
         */
        public ComfortDistanceEditor(Comm comm, int curveOpts) {
            // The button text starts empty; update() at the end of the constructor fills it.
            super("");

            d_comm = comm;
            d_modified = false;

            //quick&easy way to edit by nesting a panel in a dialog
            addActionListener((ActionEvent e) -> {
                // A new dialog and SpacingPnl are built for each press, so a cancelled dialog
                // leaves no state behind.
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Comfort Distance"), 9);
                SpacingPnl pnl = new SpacingPnl(curveOpts);
                pnl.load(d_spacing);
                dlg.getDialogPane().add(pnl);
                if (dlg.doModal() == 1) {
                    OccProfile.Spacing spacing = pnl.save();
                    // A dialog with no radio button selected saves as null, which also differs
                    // from a non-null current value and so is applied as the mixed value.
                    if (!Objects.equals(spacing, d_spacing)) {
                        setValue(spacing);
                        // setValue clears the modified flag, so it is set again afterwards to keep
                        // the edit marked.
                        setModified(true);
                        d_comm.touch(e);
                    }
                }
            });
            
            update();
        }
        
        @Override
        public void add(GridBagHelper gbh) {
            gbh.add(this, 1.0);
        }
        
        @Override
        public JComponent getComponent() {
            return this;
        }
        
        @Override
        public Class<OccProfile.Spacing> getType() {
            return OccProfile.Spacing.class;
        }

        public boolean isModified() {return d_modified;}

        public void setModified(boolean b) {
            d_modified = b;
        }
        
        /**
         * An equal value returns early; a different one refreshes the text and clears the modified
         * flag.
         */
        public void setValue(OccProfile.Spacing v) {
            if (Objects.equals(v, d_spacing))
                return;
            d_spacing = v;
            update();
            setModified(false);
        }

        public OccProfile.Spacing getValue() {
            return d_spacing;
        }
        
        private void update() {
            String s = (d_spacing != null) ?  format(d_spacing) : Intl.intl("&lt;mixed&gt;");
            setText(s);
        }

        /**
         * Comfort distance shows only the value; density and area prefix it with their type, for
         * example "desc=value" using the SpacingType's desc.
         */
        private static String format(OccProfile.Spacing spacing) {
            if (spacing.type == OccProfile.SpacingType.COMFORT_DIST)
                return String.format("%s", guiCurveUtil.format(spacing.val));
            else
                return String.format("%s=%s", spacing.type.desc, guiCurveUtil.format(spacing.val));
        }
            
    }
    
    /**
     * Pairs each kind with a localized label in desc.
     */
    public enum CorridorType {
        STAIR(Intl.intl("Stair")), RAMP(Intl.intl("Ramp"));
        
        public final String desc;
        private CorridorType(String desc) {
            this.desc = desc;
        }
    }
    
    /**
     * Panel for browsing occupant shapes -- cylinder or polygon.
     */
    private static class ShapePnl extends guiPanel {
        /**
         * One radio button per shape kind. Cylinder enables the width and height curve editors,
         * and polygon enables the vehicle shape combo.
         */
        private final guiRadioButton d_polygonRB;
        private final guiRadioButton d_cylinderRB;
        private MerlinComboBox<VehicleShape> d_cbVehicleShape;
        private VerboseCurveEditor d_shoulderWidth;
        private VerboseCurveEditor d_height;
        private int d_curveOpts;
        private ButtonGroup d_btnGroup;
        
        /**
         * curveOpts is passed to both curve editors so they offer the same curve options as the
         * button that opened this panel.
         */
        public ShapePnl(int curveOpts) {
            //::init
            d_curveOpts = curveOpts;
            // Builds a radio button whose tooltip goes through setTooltip, so line breaks in it
            // become HTML breaks.
            BiFunction<String,String,guiRadioButton> makeRB = (s, tt) -> setTooltip(new guiRadioButton(s), tt);
            d_cylinderRB = makeRB.apply(Intl.intl("Cylinder"), Intl.intl("A shape of a regular occupant."));
            d_polygonRB = makeRB.apply(Intl.intl("Polygon"), Intl.intl("A shape of a vehicle occupant."));
            guiLabel lblWidth = ProfilesPanel.newLbl(Intl.intl("Shoulder Width:"), Intl.intl("The occupant diameter."));
            d_shoulderWidth = new VerboseCurveEditor(6, false, curveOpts);
            guiLabel lblHeight = ProfilesPanel.newLbl(Intl.intl("Height:"), Intl.intl("The height used when performing collisions with other occupants."));
            d_height = new VerboseCurveEditor(0, false, curveOpts);
            guiLabel lblShape = ProfilesPanel.newLbl(Intl.intl("Vehicle Shape:"), Intl.intl("Shape of the vehicle agent.")                    );
            d_cbVehicleShape = new MerlinComboBox<>(MerlinApp.getApp().getData(), VehicleShape.class);
            
            // The two radio buttons are grouped so that at most one can be selected.
            d_btnGroup = guiUtil.group(d_cylinderRB, d_polygonRB);
            
            //:: load
            loadDefaults();

            //:: connect
            d_cylinderRB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Either radio button re-runs updateSelection, so only the controls of the
                    // chosen shape kind stay enabled.
                    updateSelection();
                }
            });
            d_polygonRB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateSelection();
                }
            });
            
            //::build
            GridBagHelper h = new GridBagHelper(this);
            {
                // The cylinder row carries its width and height editors in indented rows beneath
                // it, and the polygon row carries the shape combo the same way.
                h.addRow(d_cylinderRB, lblWidth, d_shoulderWidth, lblHeight, d_height, 1.0, 0);
                h.addIdentRow(lblWidth, d_shoulderWidth, 1.0, 0);
                h.addIdentRow(lblHeight, d_height, 1.0, 0);
                h.addRow(d_polygonRB, 1.0, 0);
                h.addIdentRow(lblShape, d_cbVehicleShape, 0.0, 0);
                h.finalizeRows();
            }
        }
        
        /**
         * Resets to defaults first, so fields the shape does not set keep their default values. A
         * null shape leaves no radio button selected, which makes a save fail validation until the
         * user picks one.
         */
        public void load(OccProfile.OccShape shape) {
            loadDefaults();
            
            if (shape == null)
                return;
            
            if (shape.shoulderWidth != null)
                d_shoulderWidth.setValue(shape.shoulderWidth);
            if (shape.height != null)
                d_height.setValue(shape.height);
            
            // Only the polygon case selects a vehicle shape; for a cylinder the combo stays on its
            // default first entry.
            switch (shape.type) {
                case CYLINDER:
                    d_cylinderRB.setSelected(true);
                    break;
                case POLYGON:
                    d_polygonRB.setSelected(true);
                    //select correct polygon
                    d_cbVehicleShape.setSelectedItem(shape.vehicleShape);
                    break;
                default:
                    break;
            }
            updateSelection();
        }
        
        /**
         * Restores the default curves, clears the radio selection, selects the first vehicle
         * shape, and disables all shape controls through updateSelection.
         */
        private void loadDefaults() {
            BiFunction<Double, Unit, ConstantCurve> curve = (num, unit) -> new ConstantCurve(new UnitDouble(num, unit));
            // The default shoulder width is a constant 45.58 centimeters.
            d_shoulderWidth.setValue(curve.apply(45.58, SI.CENTI(SI.METER)));
            // 6 feet -> 1.8288 meters
            d_height.setValue(curve.apply(1.8288, SI.METER));
            
            // With no radio button selected, updateSelection disables every control until a kind
            // is picked.
            d_btnGroup.clearSelection();
            d_cbVehicleShape.setSelectedIndex(0);
            updateSelection();
        }
                
        /**
         * Only the fields of the selected kind are filled: a cylinder yields a null vehicle shape,
         * and a polygon yields null width and height. With neither selected, all three are null.
         */
        public OccProfile.OccShape save() {
            validateData(true, false);
            ICurve shoulderWidth = null;
            ICurve height = null;
            VehicleShape shape = null;
            if (d_cylinderRB.isSelected()) {
                shoulderWidth = d_shoulderWidth.getValue();
                height = d_height.getValue();
            } else if (d_polygonRB.isSelected()) {
                shape = (VehicleShape)d_cbVehicleShape.getSelectedItem();
            }
            return new OccProfile.OccShape(shape, shoulderWidth, height);
        }
        
        /**
         * Enables the controls that belong to the selected kind and disables the rest.
         */
        private void updateSelection() {
            boolean cylinder = d_cylinderRB.isSelected();
            boolean polygon = d_polygonRB.isSelected();
            d_shoulderWidth.setEnabled(cylinder);
            d_height.setEnabled(cylinder);
            d_cbVehicleShape.setEnabled(polygon);
        }
            
        @Override
        public boolean validateData(boolean showMsg, boolean fix) {
            if (!super.validateData(showMsg, fix))
                return false;

            if (!d_cylinderRB.isSelected() && !d_polygonRB.isSelected()) {
                JOptionPane.showMessageDialog(this, Intl.intl("No option is selected."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                return false;
            }            
            
            return true;
        }
        
    }
    
    /**
     * Editor for comfort distance property
     */
    private static class SpacingPnl extends guiPanel {
        /**
         * Three alternative spacing measures, each with its own curve editor and radio button;
         * only the selected one is saved.
         */
        private final IValEditor<ICurve> d_comfortDist;
        private final IValEditor<ICurve> d_queueDensity;
        private final IValEditor<ICurve> d_queueArea;
        private final guiRadioButton d_comfortDistRB;
        private final guiRadioButton d_queueDensityRB;
        private final guiRadioButton d_queueAreaRB;
        
        /**
         * Each editor starts with a constant default: 0.08 m for comfort distance, 4.0 for density
         * and 0.25 for area, in the units those editors are given.
         */
        public SpacingPnl(int curveOpts) {
            BiFunction<String,String,guiRadioButton> makeRB = (s, tt) -> setTooltip(new guiRadioButton(s), tt);
            BiFunction<Double, Unit, ConstantCurve> curve = (num, unit) -> new ConstantCurve(new UnitDouble(num, unit));
            
            //::init GUI
            {
                // Each radio button is linked with its curve editor through LinkStatus.link.
                d_comfortDistRB = makeRB.apply(Intl.intl("Comfort Distance:"), Intl.intl("The desired separation distance to maintain with other occupants."));
                d_comfortDist = new VerboseCurveEditor(0, false, curveOpts);
                d_comfortDist.setValue(curve.apply(0.08, SI.METER));
                LinkStatus.link(d_comfortDistRB, d_comfortDist.getComponent());
                
                d_queueDensityRB = makeRB.apply(OccProfile.SpacingType.DENSITY.desc, Intl.intl("An approximate occupant density to maintain."));
                d_queueDensity = new VerboseCurveEditor(3, false, curveOpts);
                d_queueDensity.setValue(curve.apply(4.0, SIUS.unit(3)));
                LinkStatus.link(d_queueDensityRB, d_queueDensity.getComponent());
                
                d_queueAreaRB = makeRB.apply(OccProfile.SpacingType.AREA.desc, Intl.intl("An approximate amount of area to maintain around the occupant."));
                d_queueArea = new VerboseCurveEditor(2, false, curveOpts);
                d_queueArea.setValue(curve.apply(0.25, SIUS.unit(2)));
                LinkStatus.link(d_queueAreaRB, d_queueArea.getComponent());
                
                // Grouping the buttons lets at most one spacing type be chosen.
                guiUtil.group(d_comfortDistRB, d_queueDensityRB, d_queueAreaRB);
            }

            //::build layout
            GridBagHelper h = new GridBagHelper(this);
            {
                h.addIdentRow(d_comfortDistRB, d_comfortDist, 1.0, 0);
                h.addIdentRow(d_queueDensityRB, d_queueDensity, 1.0, 0);
                h.addIdentRow(d_queueAreaRB, d_queueArea, 1.0, 0);
                h.finalizeRows();
            }
        }
        
        /**
         * A null spacing asks all three buttons to be deselected. Otherwise the matching button is
         * selected and its editor gets the curve, while the other editors keep their defaults.
         */
        public void load(OccProfile.Spacing spacing) {
            if (spacing == null) {
                //clear all
                d_comfortDistRB.setSelected(false);
                d_queueDensityRB.setSelected(false);
                d_queueAreaRB.setSelected(false);
            } else {
                switch (spacing.type) {
                    case AREA:
                        d_queueAreaRB.setSelected(true);
                        d_queueArea.setValue(spacing.val);
                        break;
                    case COMFORT_DIST:
                        d_comfortDistRB.setSelected(true);
                        d_comfortDist.setValue(spacing.val);
                        break;
                    case DENSITY:
                        d_queueDensityRB.setSelected(true);
                        d_queueDensity.setValue(spacing.val);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * The checks run in the order comfort distance, area, density. With no button selected it
         * returns null, which the calling button shows as mixed.
         */
        public OccProfile.Spacing save() {
            OccProfile.SpacingType type;
            ICurve curve;
            if (d_comfortDistRB.isSelected()) {
                type = OccProfile.SpacingType.COMFORT_DIST;
                curve = d_comfortDist.getValue();
            } else if (d_queueAreaRB.isSelected()) {
                type = OccProfile.SpacingType.AREA;
                curve = d_queueArea.getValue();
            } else if (d_queueDensityRB.isSelected()) {
                type = OccProfile.SpacingType.DENSITY;
                curve = d_queueDensity.getValue();
            } else {
                return null;
            }
            return new OccProfile.Spacing(type, curve);
        }
        
    }
    

    
    ///////////////////////////////////////////////////////////////////////////
    //          behavior panel
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Property panel used to edit movement options and restricted components
     */
    private static class MovementPanel extends guiPanel {
        /**
         * Holds the movement flags, the initial orientation and the restricted-component controls
         * of the Movement tab.
         */
        private static final String TITLE = Intl.intl("Movement");
        private final JButton d_resetBtn;
        private final guiCheckBox d_assisted;
        private final guiCheckBox d_requiresAssistance;
        private final guiCheckBox d_ignoreOnewayDoors;
        private final guiCheckBox d_walkOnEscalators;
        
        private VerboseCurveEditor d_orient;
        private CompRestrictionsPanel d_compRestrictionsPanel;
        
        public MovementPanel() {
            guiLabel lblOrient;
            //::init GUI
            {
                lblOrient = new guiLabel(Intl.intl("Initial Orientation:"));
                lblOrient.setToolTipText(Intl.intl("Set the initial orientation in degrees from positive x axis counter-clockwise"));
                // The orientation editor accepts any value, because UnitDoubleVR.unbounded()
                // places no range limit.
                d_orient = new VerboseCurveEditor(7, false, UnitDoubleVR.unbounded());

                d_assisted = new guiCheckBox(Intl.intl("Requires Assistance"), false);
                d_assisted.setToolTipText(Intl.intl("Controls whether the occupants require assistance from others to reach their desired exits."));
                d_requiresAssistance = new guiCheckBox(Intl.intl("Requires Assistance to Move"), false);
                d_requiresAssistance.setToolTipText(Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."));
                // The one-way checkbox is the inverse of PROP_OBEY_ONEWAY_DOORS; it starts
                // selected before init loads a profile.
                d_ignoreOnewayDoors = new guiCheckBox(Intl.intl("Ignore One-way Door Restrictions"), true);
                String tooltip = Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>stairs, and ramps. If they ignore it, they will go through in either <br>direction; if not, they will go only in the required direction.");
                tooltip = "<html>" + tooltip + "</html>";
                d_ignoreOnewayDoors.setToolTipText(tooltip);
                d_walkOnEscalators = new guiCheckBox(Intl.intl("Walk on Escalators"));
                tooltip = Intl.intl("Controls whether occupants prefer to walk or stand on moving geometry<br>such as escalators.");
                tooltip = "<html>" + tooltip + "</html>";
                d_walkOnEscalators.setToolTipText(tooltip);
                
                d_compRestrictionsPanel = new CompRestrictionsPanel();
                
                // Reset loads a fresh OccProfile into this tab only, after the user confirms
                // through checkReset. The profile being edited is not touched until commit.
                d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
                d_resetBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (!checkReset(MovementPanel.this, TITLE))
                            return;
                        init(new OccProfile());
                        // init clears the modified flag, so it is set again here to make the reset
                        // count as an edit.
                        setModified(true);
                    }
                });
            }
            
            //:: build layout
            GridBagHelper gbh  = new GridBagHelper(this);
            {
                // The "Requires Assistance" checkbox is laid out only when MerlinApp.isFP() is
                // true, but init and commit always read and write it.
                if (MerlinApp.isFP())
                    gbh.addRow(d_assisted, 1.0, 0);
                gbh.addRow(lblOrient, d_orient, 1.0, 0);
                gbh.addRow(d_requiresAssistance, 0);
                gbh.addRow(d_ignoreOnewayDoors, 0);
                gbh.addRow(d_walkOnEscalators, 0);

                // The restriction controls are placed directly into this panel's layout, indented
                // under a separator, rather than in a panel of their own.
                gbh.addFilledRow(new TitleSeparator(Intl.intl("Restricted Components")));
                gbh.indent();
                d_compRestrictionsPanel.addToLayout(gbh);
                gbh.unindent();

                gbh.addRow(Box.createGlue(), new double[]{0.0, 1.0});
                gbh.addRow(d_resetBtn, 0);
            }
        }
        
        /**
         * profile must not be null. Each boolean Urn property is reduced to its dominant value
         * with UrnUtil.getDominant and cast to Boolean.
         */
        public void init(OccProfile profile) {
            assert (profile != null);
            d_orient.setValue(profile.getProperty(OccProfile.PROP_INIT_ORIENT));
            d_assisted.setSelected((Boolean)UrnUtil.getDominant(profile.getProperty(OccProfile.PROP_ASSIST)));
            d_requiresAssistance.setSelected((Boolean)UrnUtil.getDominant(profile.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)));
            // The checkbox shows the negation: obey true leaves "Ignore" unchecked.
            d_ignoreOnewayDoors.setSelected(!(Boolean)UrnUtil.getDominant(profile.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS)));
            d_walkOnEscalators.setSelected((Boolean)UrnUtil.getDominant(profile.getProperty(OccProfile.PROP_WALK_ON_ESCALATORS)));
            d_compRestrictionsPanel.init(profile);
            setModified(false);
        }
        
        /**
         * Each boolean is wrapped back into a single-value Urn. With clearModified false the
         * modified flag is left as it is for getChanges.
         */
        public void commit(OccProfile profile, boolean clearModified) {
            assert (profile != null);
            profile.setIfNotDefault(OccProfile.PROP_ASSIST, toUrn(d_assisted.isSelected()));
            profile.setIfNotDefault(OccProfile.PROP_REQUIRES_ASSISTANCE, toUrn(d_requiresAssistance.isSelected()));
            // The inversion is undone here, so a checked "Ignore" box stores obey as false.
            profile.setIfNotDefault(OccProfile.PROP_OBEY_ONEWAY_DOORS, toUrn(!d_ignoreOnewayDoors.isSelected()));
            profile.setIfNotDefault(OccProfile.PROP_WALK_ON_ESCALATORS, toUrn(d_walkOnEscalators.isSelected()));
            profile.setIfNotDefault(OccProfile.PROP_INIT_ORIENT, d_orient.getValue());
            // The restrictions object is built fresh from the current combo and chooser state on
            // every commit.
            profile.setIfNotDefault(OccProfile.PROP_RESTRICTED_COMPONENTS, d_compRestrictionsPanel.commit());
            if (clearModified)
                setModified(false);
        }
        
    }
    
    /**
     * Not a component itself: it creates the per-kind controls and places them into a caller's
     * GridBagHelper through addToLayout. For each kind (doors, rooms, stairs, ramps, elevators) a
     * mode combo chooses All, None or From List, and elevators also offer Based on Behavior. The
     * accept/reject combo and the object chooser are shown only while From List is selected.
     */
    public static class CompRestrictionsPanel {
        private SetChooser<EgressDoor> d_doorChooser;
        private SetChooser<EgressRoom> d_roomChooser;
        private SetChooser<EgressStair> d_stairChooser;
        private SetChooser<EgressCorridor> d_rampChooser;
        private SetChooser<Elevator> d_elevatorChooser;
        
        /**
         * Mode items are localized strings, and both init and commit match the selection against
         * these same constants.
         */
        private guiComboBox<String> d_roomModeCB
                = new guiComboBox<String>(new String[]{ALL, NONE, FROM_LIST});
        private guiComboBox<String> d_doorModeCB
                = new guiComboBox<String>(new String[]{ALL, NONE, FROM_LIST});
        private guiComboBox<String> d_stairModeCB
                = new guiComboBox<String>(new String[]{ALL, NONE, FROM_LIST});
        private guiComboBox<String> d_rampModeCB
                = new guiComboBox<String>(new String[]{ALL, NONE, FROM_LIST});
        /**
         * Only the elevator mode offers the FROM_BEHAVIOR option.
         */
        private guiComboBox<String> d_elevatorModeCB
                = new guiComboBox<String>(new String[]{ALL, NONE, FROM_LIST, FROM_BEHAVIOR});

        /**
         * Accept or Reject for the listed objects; read only in From List mode.
         */
        private guiComboBox<String> d_roomCB;
        private guiComboBox<String> d_doorCB;
        private guiComboBox<String> d_stairCB;
        private guiComboBox<String> d_rampCB;
        private guiComboBox<String> d_elevatorCB;
        
        /**
         * These static labels are initialized before any instance, so the instance field
         * initializers above can already use them.
         */
        private final static String FROM_LIST = Intl.intl("From List...");
        private final static String ALL  = Intl.intl("All");
        private final static String NONE = Intl.intl("None");
        private final static String ACCEPT = Intl.intl("Accept");
        private final static String REJECT = Intl.intl("Reject");
        private final static String FROM_BEHAVIOR = Intl.intl("Based on Behavior");
        
        public CompRestrictionsPanel() {
            //keep combos the same size
            Dimension dim = d_elevatorModeCB.getPreferredSize();
            // Every mode combo takes the preferred size of the elevator combo, which has the most
            // items, so the combos line up in one column.
            d_roomModeCB.setPreferredSize(dim);
            d_doorModeCB.setPreferredSize(dim);
            d_stairModeCB.setPreferredSize(dim);
            d_rampModeCB.setPreferredSize(dim);

            //::connect
            ItemListener listener = e -> updateVisible();
            // Any change of mode re-runs updateVisible to show or hide the list controls for that
            // kind.
            d_roomModeCB.addItemListener(listener);
            d_doorModeCB.addItemListener(listener);
            d_stairModeCB.addItemListener(listener);
            d_rampModeCB.addItemListener(listener);
            d_elevatorModeCB.addItemListener(listener);

            d_roomCB = new guiComboBox<String>(new String[]{ACCEPT, REJECT});
            d_doorCB = new guiComboBox<String>(new String[]{ACCEPT, REJECT});
            d_stairCB = new guiComboBox<String>(new String[]{ACCEPT, REJECT});
            d_rampCB = new guiComboBox<String>(new String[]{ACCEPT, REJECT});
            d_elevatorCB = new guiComboBox<String>(new String[]{ACCEPT, REJECT});

            final MerlinData data = MerlinApp.getApp().getData();
            // Door, room and stair choosers pick from data.floors with no filter, and the elevator
            // chooser picks from data.elevators.
            d_doorChooser = new SetChooser<EgressDoor>(data, Intl.intl("Restricted Doors"), Intl.intl("none"), false, true, data.floors, EgressDoor.class, Predicates.<EgressDoor>alwaysTrue());
            d_roomChooser = new SetChooser<EgressRoom>(data, Intl.intl("Restricted Rooms"), Intl.intl("none"), false, true, data.floors, EgressRoom.class, Predicates.<EgressRoom>alwaysTrue());
            d_stairChooser = new SetChooser<EgressStair>(data, Intl.intl("Restricted Stairs"), Intl.intl("none"), false, true, data.floors, EgressStair.class, Predicates.<EgressStair>alwaysTrue());
            // Stairs are excluded from the ramp chooser by instanceof, so only the non-stair
            // corridor objects are offered as ramps.
            d_rampChooser = new SetChooser<EgressCorridor>(data, Intl.intl("Restricted Ramps"), Intl.intl("none"), false, true, data.floors, EgressCorridor.class, r -> !(r instanceof EgressStair));
            d_elevatorChooser = new SetChooser<Elevator>(data, Intl.intl("Restricted Elevators"), Intl.intl("none"), false, true, data.elevators, Elevator.class, Predicates.<Elevator>alwaysTrue());
        }
        
        /**
         * profile must not be null; a null restrictions property clears all mode combos.
         */
        public void init(OccProfile profile) {
            init(profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS));
        }
        
        public void init(OccProfile.CompRestrictions restrictions) {
            if (restrictions != null) {
                initCompRestrictions(d_doorModeCB, d_doorCB, d_doorChooser, restrictions, restrictions.doorInfo, EgressDoor.class, null/*all*/);
                initCompRestrictions(d_roomModeCB, d_roomCB, d_roomChooser, restrictions, restrictions.roomInfo, EgressRoom.class, null/*all*/);
                initCompRestrictions(d_stairModeCB, d_stairCB, d_stairChooser, restrictions, restrictions.stairInfo, EgressStair.class, null/*all*/);
                initCompRestrictions(d_rampModeCB, d_rampCB, d_rampChooser, restrictions, restrictions.rampInfo, EgressCorridor.class, r -> !(r instanceof EgressStair));
                initCompRestrictions(d_elevatorModeCB, d_elevatorCB, d_elevatorChooser, restrictions, restrictions.elevatorInfo, Elevator.class, null/*all*/);
            } else {
                // Index -1 leaves every mode combo empty, so validateData returns false until the
                // user picks a mode for each kind.
                d_doorModeCB.setSelectedIndex(-1);
                d_roomModeCB.setSelectedIndex(-1);
                d_stairModeCB.setSelectedIndex(-1);
                d_rampModeCB.setSelectedIndex(-1);
                d_elevatorModeCB.setSelectedIndex(-1);
            }
            // Visibility is refreshed even when the item listeners did not fire, for example when
            // a mode stays the same.
            updateVisible();//initialize visibility
        }
        
        //for each component type
        private <T extends IMerlinObj> void initCompRestrictions(guiComboBox<String> modeCB, guiComboBox<String> compCB, SetChooser<T> chooser, CompRestrictions restrictions, CompRestrictionsInfo info, Class<T> clz, Predicate<T> filter) {
            // Maps the stored mode onto its combo label and selects Reject or Accept from
            // info.rejected. The chooser gets the objects of class clz taken from the shared
            // restrictions, narrowed by filter when one is given.
            switch (info.mode) {
                case ALL: modeCB.setSelectedItem(ALL); break;
                case NONE: modeCB.setSelectedItem(NONE); break;
                case FROM_LIST: modeCB.setSelectedItem(FROM_LIST); break;
                case FROM_BEHAVIOR: modeCB.setSelectedItem(FROM_BEHAVIOR); break;
                default: break;
            }
            compCB.setSelectedItem(info.rejected ? REJECT : ACCEPT);
            chooser.setObjs((filter != null) ? theUtil.filter(restrictions.getObjs(clz), filter) : restrictions.getObjs(clz));
        }
        
        /**
         * Each kind's accept/reject combo and chooser are visible only while its mode is "From
         * List...", so a kind set to All or None shows no list.
         */
        private void updateVisible() {
            //show the object picker if 'From List...' is selected, otherwise hide it
            boolean isDoorFromList = FROM_LIST.equals(d_doorModeCB.getSelectedItem());
            boolean isRoomFromList = FROM_LIST.equals(d_roomModeCB.getSelectedItem());
            boolean isStairFromList = FROM_LIST.equals(d_stairModeCB.getSelectedItem());
            boolean isRampFromList = FROM_LIST.equals(d_rampModeCB.getSelectedItem());
            boolean isElevatorFromList = FROM_LIST.equals(d_elevatorModeCB.getSelectedItem());
            d_doorCB.setVisible(isDoorFromList);
            d_doorChooser.setVisible(isDoorFromList);
            d_roomCB.setVisible(isRoomFromList);
            d_roomChooser.setVisible(isRoomFromList);
            d_stairCB.setVisible(isStairFromList);
            d_stairChooser.setVisible(isStairFromList);
            d_rampCB.setVisible(isRampFromList);
            d_rampChooser.setVisible(isRampFromList);
            d_elevatorCB.setVisible(isElevatorFromList);
            d_elevatorChooser.setVisible(isElevatorFromList);
        }

        /**
         * Returns false when any mode combo has no selection, for example after init with null
         * restrictions; commit needs every kind to have a selection.
         */
        public boolean validateData() {
            if (d_doorModeCB.getSelectedItem() == null) return false;
            if (d_roomModeCB.getSelectedItem() == null) return false;
            if (d_stairModeCB.getSelectedItem() == null) return false;
            if (d_rampModeCB.getSelectedItem() == null) return false;
            if (d_elevatorModeCB.getSelectedItem() == null) return false;
            return true;
        }
        
        /**
         * All five kinds share one CompRestrictions: the listed objects of every kind are added to
         * the same container, and init separates them again by class with getObjs.
         */
        public CompRestrictions commit() {
            CompRestrictions restrictions = new CompRestrictions();
            restrictions.doorInfo = commitRestrictions(d_doorModeCB, d_doorCB, d_doorChooser, restrictions);
            restrictions.roomInfo = commitRestrictions(d_roomModeCB, d_roomCB, d_roomChooser, restrictions);
            restrictions.stairInfo = commitRestrictions(d_stairModeCB, d_stairCB, d_stairChooser, restrictions);
            restrictions.rampInfo = commitRestrictions(d_rampModeCB, d_rampCB, d_rampChooser, restrictions);
            restrictions.elevatorInfo = commitRestrictions(d_elevatorModeCB, d_elevatorCB, d_elevatorChooser, restrictions);
            return restrictions;
        }
        
        /**
         * Builds the info for one kind. Precondition: modeCB has a selection, since
         * getSelectedItem() is dereferenced. Only FROM_LIST adds objects to the shared container
         * and reads the accept/reject combo.
         */
        private static CompRestrictionsInfo commitRestrictions(guiComboBox<String> modeCB, guiComboBox<String> compCB, SetChooser<? extends IMerlinObj> chooser, CompRestrictions restrictions) {
            CompRestrictionsInfo info = new CompRestrictionsInfo();
            if (modeCB.getSelectedItem().equals(ALL)) {
                info.mode = CompRestrictions.Mode.ALL;
                // All stores rejected as true, while None and Based on Behavior store it as false.
                info.rejected = true;
            } else if (modeCB.getSelectedItem().equals(NONE)) {
                info.mode = CompRestrictions.Mode.NONE;
                info.rejected = false;
            } else if (modeCB.getSelectedItem().equals(FROM_LIST)) {
                info.mode = CompRestrictions.Mode.FROM_LIST;
                restrictions.addAll(chooser.getObjs());
                info.rejected = compCB.getSelectedItem().equals(REJECT);
            } else {
                // Any selection that is not All, None or From List is taken as Based on Behavior;
                // the assertion checks this when assertions are enabled.
                assert (modeCB.getSelectedItem().equals(FROM_BEHAVIOR));
                info.mode = CompRestrictions.Mode.FROM_BEHAVIOR;
                info.rejected = false;
            }
            return info;
        }
        
        /**
         * Add these controls to the layout
         */
        public void addToLayout(GridBagHelper gbh) {
            //fixed dim panels to contain components
            Dimension dim = new Dimension(220, 24);
            // Each kind's list controls sit in a panel fixed at 220 by 24 pixels, so the row keeps
            // the same preferred size whether those controls are shown or hidden.
            guiPanel pnlDoorRHS = new guiPanel();
            guiPanel pnlRoomRHS = new guiPanel();
            guiPanel pnlStairRHS = new guiPanel();
            guiPanel pnlRampRHS = new guiPanel();
            guiPanel pnlElevatorRHS = new guiPanel();
            pnlDoorRHS.setPreferredSize(dim);
            pnlRoomRHS.setPreferredSize(dim);
            pnlStairRHS.setPreferredSize(dim);
            pnlRampRHS.setPreferredSize(dim);
            pnlElevatorRHS.setPreferredSize(dim);
            
            GridBagHelper dgbh = new GridBagHelper(pnlDoorRHS);
            {
                dgbh.addRow(d_doorCB, d_doorChooser, new double[]{1.0, 0.0});
            }
            GridBagHelper rgbh = new GridBagHelper(pnlRoomRHS);
            {
                rgbh.addRow(d_roomCB, d_roomChooser, new double[]{1.0, 0.0});
            }
            GridBagHelper sgbh = new GridBagHelper(pnlStairRHS);
            {
                sgbh.addRow(d_stairCB, d_stairChooser, new double[]{1.0, 0.0});
            }
            GridBagHelper rpgbh = new GridBagHelper(pnlRampRHS);
            {
                rpgbh.addRow(d_rampCB, d_rampChooser, new double[]{1.0, 0.0});
            }
            GridBagHelper egbh = new GridBagHelper(pnlElevatorRHS);
            {
                egbh.addRow(d_elevatorCB, d_elevatorChooser, new double[]{1.0, 0.0});
            }
            
            //::build layout
            gbh.addRow(Intl.intl("Use Doors:"), d_doorModeCB, pnlDoorRHS, new double[]{1.0, 0.0});
            gbh.addRow(Intl.intl("Use Rooms:"), d_roomModeCB, pnlRoomRHS, new double[]{1.0, 0.0});
            gbh.addRow(Intl.intl("Use Stairs:"), d_stairModeCB, pnlStairRHS, new double[]{1.0, 0.0});
            gbh.addRow(Intl.intl("Use Ramps:"), d_rampModeCB, pnlRampRHS, new double[]{1.0, 0.0});
            gbh.addRow(Intl.intl("Use Elevators:"), d_elevatorModeCB, pnlElevatorRHS, new double[]{1.0, 0.0});
        }
        
    }
    
    /**
     * An advanced editor for setting a curve as the profile function.
     */
    public static class ProfileFunctionEditor extends AValEditor<OccProfile.ConstProfileFunction> {
        /**
         * Edits a ConstProfileFunction by delegating to the wrapped IFunction1d editor; registerEd
         * connects that editor's value changes to this editor.
         */
        private final IValEditor<? extends IFunction1d> d_fed;
        
        public ProfileFunctionEditor(IValEditor<? extends IFunction1d> fed) {
            super(OccProfile.ConstProfileFunction.class);
            d_fed = registerEd(fed);

            //::build GUI
            GridBagHelper h = new GridBagHelper(this);
            {
                // The wrapped editor places its own controls into this panel's layout through
                // add(h).
                add(h);
                h.finalizeRows();
            }
        }

        @Override
        public void add(GridBagHelper gbh) {
            d_fed.add(gbh);
        }

        /**
         * The raw cast lets the function be set on an editor whose exact IFunction1d subtype is
         * not known here.
         */
        @Override
        protected void loadValue(OccProfile.ConstProfileFunction value) {
            ((IValEditor) d_fed).setValue(value.function);
        }

        @Override
        protected OccProfile.ConstProfileFunction saveValue() {
            // Each save builds a new wrapper around the inner editor's current function.
            return new OccProfile.ConstProfileFunction(d_fed.getValue());
        }
    }
    
    /**
     * Editor panel for stair or ramp (slope) speed settings
     */
    private static class SlopedSpeedEditor extends guiPanel {
        /**
         * The four properties edited in one sloped tab: up speed, up speed-density function, down
         * speed and down speed-density function.
         */
        private final Function1dProp d_upSpeedProp;
        private final OccProfile.ProfileFunctionProp d_upFundProp;
        private final Function1dProp d_downSpeedProp;
        private final OccProfile.ProfileFunctionProp d_downFundProp;
        
        private final IValEditor<IFunction1d> d_upEditor;
        private final IValEditor<OccProfile.IProfileFunction> d_upFundEditor;
        private final IValEditor<IFunction1d> d_downEditor;
        private final IValEditor<OccProfile.IProfileFunction> d_downFundEditor;
        
        /**
         * baseFundSup supplies the level-terrain function used when a sloped function is switched
         * away from "From Level Terrain".
         */
        public SlopedSpeedEditor(String typename, Supplier<IFunction1d> baseFundSup, Function1dProp upSpeed, OccProfile.ProfileFunctionProp upFund, Function1dProp downSpeed, OccProfile.ProfileFunctionProp downFund, IFunction1d defFund) {
            d_upSpeedProp = upSpeed;
            d_upFundProp = upFund;
            d_downSpeedProp = downSpeed;
            d_downFundProp = downFund;
            
            //::init GUI
            {
                // The speed editors are non-nullable and have a null fallback supplier; every
                // function type is offered.
                d_upEditor = registerEd(Function1dEditorFactory.nonNullable(d_upSpeedProp, false, () -> null, Function1dEditorFactory.ALL_TYPES));
                // The speed-density editors come from newSlopedFundEditor, so they also offer
                // "From Level Terrain".
                d_upFundEditor = registerEd(newSlopedFundEditor(d_upFundProp, baseFundSup));
                d_downEditor = registerEd(Function1dEditorFactory.nonNullable(d_downSpeedProp, false, () -> null, Function1dEditorFactory.ALL_TYPES));
                d_downFundEditor = registerEd(newSlopedFundEditor(d_downFundProp, baseFundSup));
            }

            //::build layout
            guiLabel lblUpSpeed = newLabel(d_upSpeedProp);
            guiLabel lblUpFund = newLabel(d_upFundProp.fprop);
            guiLabel lblDownSpeed = newLabel(d_downSpeedProp);
            guiLabel lblDownFund = newLabel(d_downFundProp.fprop);
            GridBagHelper h = new GridBagHelper(this);
            {
                h.add(lblUpSpeed);
                d_upEditor.add(h);
                h.nextRow();
                
                h.add(lblUpFund);
                d_upFundEditor.add(h);
                h.nextRow();
                
                h.add(lblDownSpeed);
                d_downEditor.add(h);
                h.nextRow();
                
                h.add(lblDownFund);
                d_downFundEditor.add(h);
                h.nextRow();
                
                h.finalizeRows();
            }
        }
        
        /**
         * Re-fires each child's value change as a "value" property change of this panel, so
         * whoever listens to this panel learns about edits inside it.
         */
        private <T extends IValEditor<?>> T registerEd(T ed) {
            ed.addValueListener(e -> SlopedSpeedEditor.this.firePropertyChange("value", e.getOldValue(), e.getNewValue()));
            return ed;
        }
        
        /**
         * Reads all four properties straight from the profile; profile must not be null.
         */
        public void load(OccProfile profile) {
            d_upEditor.setValue(profile.getProperty(d_upSpeedProp));
            d_upFundEditor.setValue(profile.getProperty(d_upFundProp));
            d_downEditor.setValue(profile.getProperty(d_downSpeedProp));
            d_downFundEditor.setValue(profile.getProperty(d_downFundProp));
        }

        /**
         * Writes all four properties into the given profile through setIfNotDefault.
         */
        public void save(OccProfile profile) {
            profile.setIfNotDefault(d_upSpeedProp, d_upEditor.getValue());
            profile.setIfNotDefault(d_upFundProp, d_upFundEditor.getValue());
            profile.setIfNotDefault(d_downSpeedProp, d_downEditor.getValue());
            profile.setIfNotDefault(d_downFundProp, d_downFundEditor.getValue());
        }
        
    }
    
    /**
     * An advanced editor for setting the speed and fundamental diagram.
     * Uses multi-pages: default pane for level terrain, and additional panes for stair and ramps 
     */
    private static class AdvancedSpeedEditor extends AValEditor<OccProfile> {
        /**
         * Level speed and level speed-density function on the first tab; the stair and ramp
         * editors each hold four more properties.
         */
        private final VerboseCurveEditor d_levelSpeed;
        private final IValEditor<IFunction1d> d_levelFundamental;
        private final SlopedSpeedEditor d_stairEditor;
        private final SlopedSpeedEditor d_rampEditor;
        
        public AdvancedSpeedEditor() {
            super(OccProfile.class);
            
            // Registering the child editors with AValEditor's registerEd connects their changes to
            // this editor.
            d_levelSpeed = registerEd(new VerboseCurveEditor(5, false));
            d_levelFundamental = registerEd(Function1dEditorFactory.nonNullable(OccProfile.PROP_FUNDAMENTAL, false, () -> null, Function1dEditorFactory.ALL_TYPES));
            
            // The stair and ramp editors read the level function live from d_levelFundamental, so
            // "From Level Terrain" conversions use whatever the level tab currently shows.
            d_stairEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Stair"), () -> d_levelFundamental.getValue(), OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP, OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.SFPE_STAIR_FUNCTION));
            d_rampEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Ramp"), () -> d_levelFundamental.getValue(), OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP, OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.SFPE_RAMP_FUNCTION));
            
            //::build GUI
            guiPanel levelPnl = new guiPanel();
            {
                GridBagHelper h = new GridBagHelper(levelPnl, true);
                h.add(Intl.intl("Speed:"));
                d_levelSpeed.add(h);
                h.nextRow();

                h.add(newLabel(OccProfile.PROP_FUNDAMENTAL));
                d_levelFundamental.add(h);
                h.nextRow();

                h.finalizeRows();
            }
            
            guiPanel stairPnl = new guiPanel();
            {
                GridBagHelper h = new GridBagHelper(stairPnl, true);
                h.addFilledRow(d_stairEditor);
                h.finalizeRows();
            }            
            
            guiPanel rampPnl = new guiPanel();
            {
                GridBagHelper h = new GridBagHelper(rampPnl, true);
                h.addFilledRow(d_rampEditor);
                h.finalizeRows();
            }            
            
            JTabbedPane tabbedPnl = new JTabbedPane();
            tabbedPnl.addTab(Intl.intl("Level Terrain"), levelPnl);
            tabbedPnl.addTab(Intl.intl("Stairs"), stairPnl);
            tabbedPnl.addTab(Intl.intl("Ramps"), rampPnl);
            
            JButton resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            resetBtn.setToolTipText(Intl.intl("Resets the advanced speed properties."));
            // After confirmation the value becomes a fresh OccProfile, which reloads every tab of
            // this popup with default values.
            resetBtn.addActionListener(e -> {
                if (!checkReset(AdvancedSpeedEditor.this, Intl.intl("Speed")))
                    return;
                setValue(new OccProfile());
            });
            
            GridBagHelper h = new GridBagHelper(this);
            h.addFilledRow(tabbedPnl);
            // An HTML note below the tabs, shown under all three of them.
            h.addFilledRow("<html>" + Intl.intl("NOTE: When simulating in SFPE mode, all advanced speed properties are ignored except for <i>Speed</i>."));
            h.addRow(resetBtn, 0);
            h.finalizeRows();
        }
        
        @Override
        protected void updateValue() {
            super.updateValue();
        }
        
        @Override
        public void add(GridBagHelper gbh) {
            gbh.add(this, 1.0);
        }

        /**
         * Loads level speed and function, then lets the stair and ramp editors read their four
         * properties each.
         */
        @Override
        protected void loadValue(OccProfile profile) {
            d_levelSpeed.setValue(profile.getProperty(OccProfile.PROP_MAXVEL));
            d_levelFundamental.setValue(profile.getProperty(OccProfile.PROP_FUNDAMENTAL));
            d_stairEditor.load(profile);
            d_rampEditor.load(profile);
        }

        @Override
        protected OccProfile saveValue() {
            OccProfile ret = new OccProfile();
            ret.setIfNotDefault(OccProfile.PROP_MAXVEL, d_levelSpeed.getValue());
            ret.setIfNotDefault(OccProfile.PROP_FUNDAMENTAL, d_levelFundamental.getValue());
            d_stairEditor.save(ret);
            d_rampEditor.save(ret);
            return ret;
        }
        
        /**
         * Builds the summary text for the Advanced button. For example, a profile whose stair up
         * speed differs from its default gives "Speed=<maxvel>; Custom stair speed", while
         * all-default values give just the Speed part.
         */
        public static String format(OccProfile profile) {
            StringBuilder ret = new StringBuilder();
            ret.append(String.format(Intl.intl("Speed=%s"), guiCurveUtil.format(profile.getProperty(OccProfile.PROP_MAXVEL))));
            if (isCustom(profile, OccProfile.PROP_FUNDAMENTAL)) {
                ret.append("; ");
                ret.append(Intl.intl("Custom speed-density profile"));
            }
            if (isCustom(profile, 
                    OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, 
                    OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
                    OccProfile.PROP_STAIR_SPEED_DOWN,
                    OccProfile.PROP_STAIR_SPEED_UP)) {
                ret.append("; ");
                ret.append(Intl.intl("Custom stair speed"));
            }
            if (isCustom(profile, 
                    OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, 
                    OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
                    OccProfile.PROP_RAMP_SPEED_DOWN,
                    OccProfile.PROP_RAMP_SPEED_UP)) {
                ret.append("; ");
                ret.append(Intl.intl("Custom ramp speed"));
            }
            return ret.toString();
        }
        
        /**
         * True as soon as any given property differs from its defVal; with no properties it
         * returns false.
         */
        private static boolean isCustom(OccProfile profile, Prop<?>... props) {
            for (Prop<?> prop : props) {
                if (!Objects.equals(profile.getProperty(prop), prop.defVal))
                    return true;
            }
            return false;
        }
        
    }
    
    /**
     * Adapts a curve editor to an OccProfile value so it can serve as one plain Speed entry; only
     * PROP_MAXVEL passes through it.
     */
    private static class ProfileSpeedEditor extends AValEditor<OccProfile> {
        private final IValEditor<? extends ICurve> d_curveEditor;
        public ProfileSpeedEditor(IValEditor<? extends ICurve> curve) {
            super(OccProfile.class);
            d_curveEditor = curve;
            // Every curve edit triggers updateValue so the owning editor sees the new profile
            // value.
            d_curveEditor.addValueListener(e -> updateValue());
            // The curve editor's component is added to this panel and is also placed into a
            // caller's layout through add(GridBagHelper).
            add(d_curveEditor.getComponent());
        }
        
        @Override
        public void add(GridBagHelper gbh) {
            gbh.add(d_curveEditor.getComponent(), 1.0);
        }

        /**
         * The raw cast lets the max-velocity curve be set on an editor whose exact curve subtype
         * is not known here.
         */
        @Override
        protected void loadValue(OccProfile value) {
            ((IValEditor) d_curveEditor).setValue(value.getProperty(OccProfile.PROP_MAXVEL));
        }

        @Override
        protected OccProfile saveValue() {
            // Uses setProperty rather than setIfNotDefault, so the returned profile always carries
            // PROP_MAXVEL even when it equals the default.
            OccProfile ret = new OccProfile();
            ret.setProperty(OccProfile.PROP_MAXVEL, d_curveEditor.getValue());
            return ret;
        }
    }
    
    /**
     * Dialog panel for speed, priority and shape
     */
    private static class CharPanel extends guiPanel {
        /**
         * The Characteristics tab: priority, speed (a multi-choice editor over a partial
         * OccProfile) and shape.
         */
        private static final String TITLE = Intl.intl("Characteristics");

        private final IValEditor<OccProfile> d_speed;
        private final guiIntField d_priorityFld;


        private final JButton d_resetBtn;
        private final ShapeEditor d_shapeEditor;

        public CharPanel() {
            //::init GUI
            guiLabel lblSpeed = newLbl(Intl.intl("Speed:"), Intl.intl("The occupant's maximum velocity"));
            // The speed editor's value is a separate OccProfile holding only the advanced speed
            // properties, never the profile being edited.
            d_speed = newSpeedEditor();
            guiLabel lblPriority = newLbl(Intl.intl("Priority Level:"), Intl.intl("The priority of the occupant.  Higher values indicate higher priority."));
            d_priorityFld = new guiIntField(IntVR.above(0, true));
            d_priorityFld.setColumns(6);
            // Shape edits are reported through this panel's Comm, so they count as edits of the
            // tab.
            d_shapeEditor = new ShapeEditor(getComm());

            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            // Reset loads a fresh OccProfile into this tab only, after checkReset confirms, and
            // then marks the tab modified.
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!checkReset(CharPanel.this, TITLE))
                        return;
                    init(new OccProfile());
                    setModified(true);
                }
            });
            
            //::build layout
            GridBagHelper gbh  = new GridBagHelper(this);
            {
                gbh.addRow(lblPriority, d_priorityFld, 0);
                gbh.addRow(lblSpeed, d_speed.getComponent(), 1.0, 0);
                gbh.addRow(Intl.intl("Shape:"), d_shapeEditor, 0.0, 0);
                gbh.addRow(Box.createGlue(), new double[]{0.0, 1.0});
                gbh.addRow(d_resetBtn, 0);
            }
        }
        
        //bidirectional transfer w/ GUI
        ///////////////////////////////////////////////////////////////////////
        
        public void init(OccProfile profile) {
            // profile must not be null. The speed editor gets a copy of the speed properties, so
            // editing it cannot alter the profile before commit.
            assert (profile != null);
            d_speed.setValue(getSpeedVal(profile));
            // Priority is stored as an Urn; the field shows its dominant value.
            d_priorityFld.setValue(UrnUtil.getDominant(profile.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));
            d_shapeEditor.setValue(profile.getProperty(OccProfile.PROP_SHAPE));
            setModified(false);
        }
        
        private static <T> Urn<T> toUrn(T v) {
            return new Urn<T>(v);
        }
        
        public void commit(OccProfile profile, boolean clearModified) {
            assert (profile != null);
            // The speed properties are copied back from the editor's value profile into the target
            // profile.
            saveSpeed(profile, d_speed.getValue());
            profile.setIfNotDefault(OccProfile.PROP_PRIORITY_LEVEL, toUrn(d_priorityFld.getValue()));
            profile.setIfNotDefault(OccProfile.PROP_SHAPE, d_shapeEditor.getValue());
            if (clearModified)
                setModified(false);
        }
        
        /**
         * Extract speed from profile, returning only the relevant properties
         * Any properties set to inherit will not be included in the new OccProfile.
         */
        private OccProfile getSpeedVal(OccProfile profile) {
            // Builds a new profile and copies only the properties listed in ADVANCED_SPEED_PROPS
            // into it.
            OccProfile ret = new OccProfile();
            copyAdvancedVals(profile, ret);
            return ret;
        }
        
        private void saveSpeed(OccProfile profile, OccProfile speed) {
            copyAdvancedVals(speed, profile);
        }
        
        /**
         * Copies each property in ADVANCED_SPEED_PROPS from src to dest through setIfNotDefault;
         * no other property is touched.
         */
        private static void copyAdvancedVals(OccProfile src, OccProfile dest) {
            for (Prop prop : ADVANCED_SPEED_PROPS) {
                dest.setIfNotDefault(prop, src.getProperty(prop));
            }
        }
        
    }
    
    /**
     * Property panel used to edit occupant output options.
     */
    private static class OutputPanel extends guiPanel {
        /**
         * The Output tab has a single option, stored as a boolean Urn in PROP_PRINT_EXTRA_OUTPUT.
         */
        private static final String TITLE = Intl.intl("Output");
        private final guiCheckBox d_extraOutput;
        
        public OutputPanel() {
            //::init GUI
            d_extraOutput = new guiCheckBox(Intl.intl("Print CSV Data"), false);

            //::build layout
            GridBagHelper h  = new GridBagHelper(this);
            {
                h.addRow(d_extraOutput, 0);
                h.finalizeRows();
            }
        }
        
        //GUI <-> data instance copy
        /////////////////////////////////////////////////////////////////////////////////////

        public void init(OccProfile profile) {
            assert (profile != null);
            d_extraOutput.setSelected((Boolean)UrnUtil.getDominant(profile.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));
            setModified(false);
        }

        /**
         * profile must not be null; the checkbox state is wrapped in a single-value Urn and the
         * same profile is returned.
         */
        public OccProfile commit(OccProfile profile, boolean clearModified) {
            assert (profile != null);
            profile.setIfNotDefault(OccProfile.PROP_PRINT_EXTRA_OUTPUT, toUrn(d_extraOutput.isSelected()));
            if (clearModified)
                setModified(false);
            return profile;
        }
        
        /**
         * Runs the base checks first. When showMsg is true and the checkbox was changed and is now
         * selected, a warning asks for confirmation; any answer but Yes fails validation.
         */
        @Override
        public boolean validateData(boolean showMsg, boolean fix) {
            if (!super.validateData(showMsg, fix))
                return false;
            //ask for usage warning
            if (d_extraOutput.isModified() && d_extraOutput.isSelected() && showMsg) {
                String msg = Intl.intl("WARNING: Enabling CSV output for many occupants may use significant computing\nresources and/or disk space during simulation. Are you sure you want to enable\nthis feature?");
                Window w = SwingUtilities.getWindowAncestor(this);
                int c = JOptionPane.showConfirmDialog(w, msg, Intl.intl("CSV Output"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (c != JOptionPane.YES_OPTION)
                    return false;
            }
            return true;
        }
    }
    
    /////////////////////// advanced dialog /////////////////////////////////////////////////
    
    /**
     * Advanced behavioural data
     */
    private static class AdvancedPanel extends guiPanel {
        /**
         * The Advanced tab edits seven movement parameters: six curves plus the comfort-distance
         * spacing button.
         */
        private static final String TITLE = Intl.intl("Advanced");
        private final IValEditor<ICurve> d_squeeze;
        private final IValEditor<ICurve> d_persist, d_collResponseTime, d_slowFactor;
        private final IValEditor<ICurve> d_accelTime;
        private final IValEditor<ICurve> d_boundaryLayer;
        /**
         * A dialog-backed button; it reports edits through this panel's Comm, passed in the
         * constructor.
         */
        private final ComfortDistanceEditor d_spacingPnl;

        private final JButton d_resetBtn;

        public AdvancedPanel() {
            //::init GUI
            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            // Reset reloads this tab from a fresh OccProfile after checkReset confirms, and then
            // marks the tab modified.
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!checkReset(AdvancedPanel.this, TITLE))
                        return;
                    init(new OccProfile());
                    setModified(true);
                }
            });
            
            guiLabel lblSqueeze = newLbl(Intl.intl("Reduction Factor:"), Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."));
            d_squeeze = new VerboseCurveEditor(11, false);
            
            guiLabel lblAccelTime = newLbl(Intl.intl("Acceleration Time:"), Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."));
            d_accelTime = new VerboseCurveEditor(1, false);
            
            guiLabel lblPersist = newLbl(Intl.intl("Persist Time:"), Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."));
            d_persist = new VerboseCurveEditor(1, false);
            
            guiLabel lblCollisionResponse = newLbl(Intl.intl("Collision Response Time:"), Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."));
            d_collResponseTime = new VerboseCurveEditor(1, false);
            
            guiLabel lblSlowFactor = newLbl(Intl.intl("Slow Factor:"), Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\nallowing the occupant to consider more travel directions."));
            d_slowFactor = new VerboseCurveEditor(11, false);
            
            guiLabel lblBoundaryLayer = newLbl(Intl.intl("Wall Boundary Layer:"), Intl.intl("The distance the occupant tries to maintain with walls."));
            d_boundaryLayer = new VerboseCurveEditor(0, false);
            
            guiLabel lblSpacing = newLbl(Intl.intl("Comfort Distance:"), Intl.intl("Controls the spacing of occupants when queueing or travelling with restricted speed."));
            d_spacingPnl = new ComfortDistanceEditor(this.getComm());
            
            //::build layout
            GridBagHelper gbh  = new GridBagHelper(this);
            {
                gbh.addRow(lblAccelTime, d_accelTime, 1.0, 0);
                gbh.addRow(lblSqueeze, d_squeeze, 1.0, 0);
                gbh.addRow(lblPersist, d_persist, 1.0, 0);
                gbh.addRow(lblCollisionResponse, d_collResponseTime, 1.0, 0);
                gbh.addRow(lblSlowFactor, d_slowFactor, 1.0, 0);
                gbh.addRow(lblBoundaryLayer, d_boundaryLayer, 1.0, 0);
                gbh.addRow(lblSpacing, d_spacingPnl, 1.0, 0);

                gbh.addRow(Box.createGlue(), new double[]{0.0, 1.0});
                gbh.unindent();
                gbh.addRow(d_resetBtn, 0);
            }
        }
        
        //bidirectional transfer w/ GUI
        ///////////////////////////////////////////////////////////////////////
        
        public void init(OccProfile profile) {
            // profile must not be null; each editor reads exactly the property its commit writes
            // back.
            assert (profile != null);

            d_accelTime.setValue(profile.getProperty(OccProfile.PROP_ACCEL_TIME));
            d_collResponseTime.setValue(profile.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
            d_persist.setValue(profile.getProperty(OccProfile.PROP_PERSIST_TIME));
            d_slowFactor.setValue(profile.getProperty(OccProfile.PROP_SLOW_FACTOR));
            d_squeeze.setValue(profile.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR));
            d_boundaryLayer.setValue(profile.getProperty(OccProfile.PROP_BOUNDARY_LAYER));
            d_spacingPnl.setValue(profile.getProperty(OccProfile.PROP_SPACING));
            setModified(false);
        }
        
        /**
         * Writes each editor back to its property through setIfNotDefault and returns the same
         * profile.
         */
        public OccProfile commit(OccProfile profile, boolean clearModified) {
            assert (profile != null);
            
            profile.setIfNotDefault(OccProfile.PROP_ACCEL_TIME, d_accelTime.getValue());
            profile.setIfNotDefault(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getValue());
            profile.setIfNotDefault(OccProfile.PROP_PERSIST_TIME, d_persist.getValue());
            profile.setIfNotDefault(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getValue());
            profile.setIfNotDefault(OccProfile.PROP_MIN_SQUEEZE_FACTOR, d_squeeze.getValue());
            profile.setIfNotDefault(OccProfile.PROP_BOUNDARY_LAYER, d_boundaryLayer.getValue());
            profile.setIfNotDefault(OccProfile.PROP_SPACING, d_spacingPnl.getValue());
            if (clearModified)
                setModified(false);
            return profile;
        }
        
    }
    
    /**
     * advanced panel for door choice costs and preferences
     */
    private static class DoorChoicePanel extends guiPanel {
        /**
         * Cost weights for door choice, elevator wait time, the current-door preference and the
         * distance penalty.
         */
        private static final String TITLE = Intl.intl("Door Choice");
        private final IValEditor<ICurve> d_localTime, d_queueTime, d_tailTime,d_currDoorPref;
        private final IValEditor<ICurve> d_doubleDist;
        private final IValEditor<ICurve> d_elevatorWaitTime;

        private final JButton d_resetBtn;

        public DoorChoicePanel() {
            //::init GUI
            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            // Reset reloads this tab from a fresh OccProfile after checkReset confirms, and then
            // marks the tab modified.
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!checkReset(DoorChoicePanel.this, TITLE))
                        return;
                    init(new OccProfile());
                    setModified(true);
                }
            });
            
            guiLabel lblLocalTime = newLbl(Intl.intl("Current Room Travel Time:"), 
                      Intl.intl("This value affects the cost of travelling to a door in the occupant's\n"
                    + "current room.  Higher values increase a door's cost in this category."));

            d_localTime = new VerboseCurveEditor(11, false);

            guiLabel lblQueueTime = newLbl(Intl.intl("Current Room Queue Time:"), 
                      Intl.intl("This value affects the cost of waiting in a queue at a door in the\n"
                      + "occupant's current room.  Higher values increase a door's cost in\n"
                      + "this category."));

             d_queueTime = new VerboseCurveEditor(11, false);
             
            guiLabel lblTailTime = newLbl(Intl.intl("Global Travel Time:"), 
                      Intl.intl("This value affects the cost of travelling from a door in the occupant's\n"
                      + "current room to an exit or the occupant's next goal. Higher values increase\n"
                      + "a door's cost in this category."));

             d_tailTime = new VerboseCurveEditor(11, false);
             
             guiLabel lblElevatorTime = newLbl(Intl.intl("Elevator Wait Time:"), 
                       Intl.intl("This value determines for how long occupants wait for an elevator even if there\n"
                       + "is a faster alternative.\n"));
             
             d_elevatorWaitTime = new VerboseCurveEditor(1, false);//-- max wait time

            guiLabel lblCurrDoorPref = newLbl(Intl.intl("Current Door Preference:"), 
                      Intl.intl("This value is used to help occupants stick to their currently chosen\n"
                    + "doors, preventing excessive switching.  A value of 100 % will cause\n"
                    + "occupants to never switch doors, and a value of 0 % will allow occupants\n"
                    + "to freely change their selected doors."));

             d_currDoorPref = new VerboseCurveEditor(10, false);
             
             // The tooltip mixes line feeds and <br> tags; newLbl turns the line feeds into <br>
             // and wraps the whole text in HTML, so both kinds render as breaks.
             String doublestr = 
                      Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n"
                    + "This value is used as a simple way to model fatigue.  The further an occupant\n"
                    + "travels in a room, the more the occupant prefers shorter distances over shorter\n"
                    + "times.<br>More precisely, every time the occupant travels this distance in the current\n"
                    + "room, the overall travel time cost will have doubled.");
             guiLabel lblDoubleDist = newLbl(Intl.intl("Current Room Distance Penalty:"), doublestr);
             d_doubleDist = new VerboseCurveEditor(0, false);
            
            //::build layout
            GridBagHelper gbh  = new GridBagHelper(this);
            {
                // The tab is split into indented Cost Factors and Advanced sections, with glue
                // above the reset button.
                gbh.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
                gbh.indent();
                gbh.addRow(lblLocalTime, d_localTime, 1.0, 0);
                gbh.addRow(lblQueueTime, d_queueTime, 1.0, 0);
                gbh.addRow(lblTailTime, d_tailTime, 1.0, 0);
                gbh.addRow(lblElevatorTime, d_elevatorWaitTime, 1.0, 0);
                gbh.unindent();
                
                gbh.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
                gbh.indent();
                gbh.addRow(lblCurrDoorPref, d_currDoorPref, 1.0, 0);
                gbh.addRow(lblDoubleDist, d_doubleDist, 1.0, 0);

                gbh.addRow(Box.createGlue(), new double[]{0.0, 1.0});
                gbh.unindent();
                gbh.addRow(d_resetBtn, 0);
            }
        }
        
        //bidirectional transfer w/ GUI
        ///////////////////////////////////////////////////////////////////////
        
        public void init(OccProfile profile) {
            // profile must not be null; each curve editor reads exactly the property its commit
            // writes back.
            assert (profile != null);
            d_localTime.setValue(profile.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
            d_queueTime.setValue(profile.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
            d_tailTime.setValue(profile.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
            d_elevatorWaitTime.setValue(profile.getProperty(OccProfile.PROP_ELEVATOR_WAIT_TIME));
            d_currDoorPref.setValue(profile.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
            d_doubleDist.setValue(profile.getProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));
            setModified(false);
        }
        
        /**
         * Writes the six curves back through setIfNotDefault and returns the same profile.
         */
        public OccProfile commit(OccProfile profile, boolean clearModified) {
            assert (profile != null);
            profile.setIfNotDefault(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getValue());
            profile.setIfNotDefault(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getValue());
            profile.setIfNotDefault(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getValue());
            profile.setIfNotDefault(OccProfile.PROP_ELEVATOR_WAIT_TIME, d_elevatorWaitTime.getValue());
            profile.setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getValue());
            profile.setIfNotDefault(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_doubleDist.getValue());
            if (clearModified)
                setModified(false);
            return profile;
        }
        
    }
    
    //////////////////////////////////////////////////////////////////////////
    
        /**
     * Merlin edit operation for edit occupant profiles.  Stores a single
     * full-copy momento of the profile.  Used to restore all profile props.
     */
    public static class Op extends Undo.RestoreOp{
        /**
         * Agents whose profile derives from the edited profile; they are refreshed every time this
         * entry is performed.
         */
        private Collection<EgressAgent> d_agentsUsing;
        /**
         * momento is the restore object of the profile; selected records whether the profile was
         * selected when the entry was made.
         */
        public Op(OccProfile obj, Object momento, boolean selected, Collection<EgressAgent> agents) {
            super(obj, momento, selected);
            d_agentsUsing = agents;
        }
        /**
         * update necessary agents specified in d_agentsUsing after we're done
         */
        public Undo.RestoreOp perform(MerlinSelectionModel selectionSet) {
            // Lets the base RestoreOp restore the profile, then refreshes the dependent agents.
            RestoreOp rop = super.perform(selectionSet);
            updateAgents(d_agentsUsing);
            // The returned inverse entry is again an Op carrying the same agent list, so undo and
            // redo both keep refreshing those agents.
            return new Op((OccProfile)rop.getObj(), rop.getMomento(), rop.getSelect(), d_agentsUsing);
        }
    }
}
