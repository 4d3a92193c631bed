/*
 * Provides the Swing editor for an occupant group object, and optionally its group-type subclass,
 * showing name, description, color, movement settings and, for group types, how members are
 * created. init copies the object's properties into the fields under a read lock. commit writes
 * them back inside one undo step and write lock, run through UIHook. validateData must pass before
 * the values are useful. For group types, the creation counts live in GroupCreationEditor buttons:
 * one for the overall count, and one per profile held by ProfileConstraintsPanel. Each button
 * opens a GroupCreationPanel dialog to edit its GroupCreationDataObj.
 */
package merlin.gui;

import static merlin.Intl.intl;
import static thunderheadeng.gui.GridBagHelper.REMAINING;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.IValEditor;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.CmdButton;
import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * Editor bound to OccGroupObj; when constructed with isGroupType true, init and commit cast the
 * object to OccGroupTypeObj, so callers must then pass that subclass.
 */
@SuppressWarnings({"FieldCanBeLocal", "RedundantCast"})
public class OccGroupsPanel
        extends guiPanel
        implements IEditor<OccGroupObj> {
    private final guiTextField d_name;
    private final guiTextField d_desc;
    private final MerlinData d_md;
    private final JFrame d_owner;
    private OccGroupObj d_dataObj;
    // Own modified flag, combined with the base panel's flag in isModified and reset together with
    // it in setModified.
    private boolean d_isModified = false;
    private guiPanel d_allAgentsPnl;
    private CmdButton d_addBtn, d_removeBtn;
    private ValueField<UnitDouble> d_maxDistanceFld;
    private guiUnitDoubleField d_slowdownTimeFld;
    private guiCheckBox d_cbFollowLeader;
    // Fixed at construction; when false, the creation controls are never created and stay null, so
    // every use of them is guarded by this flag.
    private boolean d_isGroupType;
    private VerboseCurveEditor d_minNumberOfMembers;
    private VerboseCurveEditor d_prefNumberOfMembers;
    private guiCheckBox d_cbAllowSmaller;
    private guiLabel d_lMinNumberOfMembers;
    private ProfileConstraintsPanel d_profileConstraintsPanel;
    private guiRadioButton d_specifyOverallCount;
    private guiRadioButton d_specifyProfiles;
    private GroupCreationEditor d_groupCreationEditor;
    private MerlinComboBox.MerlinComboBoxWithEmptyOption<OccProfile> d_cbLeaderProfile;
    private guiLabel d_lLeaderProfile;
    private ColorButton d_colorBtn;
    // Shared by the Follow Leader box and both creation radio buttons: the leader profile combo
    // and its label are enabled only when following a leader and counts are given per profile. The
    // guard avoids touching controls that are null for plain groups.
    private ActionListener enableLeadersProfileListener = e -> {
        if (d_isGroupType) {
            d_cbLeaderProfile.setEnabled(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected());
            d_lLeaderProfile.setEnabled(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected());
        }
    };

    // Shared by both member-count checks in validateData, the overall-count case and the
    // per-profile case.
    public static final String MIN_WARNING = intl( "Total number of members must be at least 1." );


    /**
     * Creates a new OccGroupsPanel object.
     */
    public OccGroupsPanel( JFrame owner, boolean isGroupType )
    {

        this.d_isGroupType = isGroupType;
        setLayout( new GridBagLayout() );

        // Kept for the leader profile combo box, which lists the profiles of this data set.
        d_md = MerlinApp.getApp().getData();

        d_owner = owner;
        d_name = new guiTextField();
        // Name is display only; commit never writes PROP_NAME back.
        d_name.setEditable( false );
        d_desc = new guiTextField();
        d_desc.setColumns( 25 );
        // Description edits notify the panel's comm so the change is seen as a modification.
        d_desc.getDocument().addDocumentListener( d_comm );
        String followLeaderText = intl("Follow Leader");
        d_cbFollowLeader = new guiCheckBox( followLeaderText );
        d_cbFollowLeader.addActionListener( enableLeadersProfileListener );
        d_cbFollowLeader.setToolTipText( intl( "Whether the group should follow a leader." ) );

        d_maxDistanceFld = MerlinValueFields.udFld( 0 );

        d_slowdownTimeFld = new guiUnitDoubleField( SI.SECOND, UnitDoubleVR.above(0, SI.SECOND, true ) );

        d_colorBtn = new ColorButton(1);
        // Pinning the minimum to the preferred size keeps GridBagLayout from shrinking the color
        // button when space is short.
        d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());


        GridBagHelper contentHelper = new GridBagHelper( this );
        contentHelper.addRow( intl("Name:"), d_name, 1.0, REMAINING );
        contentHelper.addRow( intl("Description:"), d_desc, 1.0, REMAINING );
        contentHelper.addRow( intl("Color:"), d_colorBtn );
        contentHelper.addFilledRow( new TitleSeparator( intl("Movement") ) );
        {
            guiLabel lbl = new guiLabel( intl("Maximum Distance:") );
            lbl.setToolTipText( intl( "Maximum distance from any group member to the closest other group member.") );
            contentHelper.addIdentRow( lbl, d_maxDistanceFld, 1.0, REMAINING );
        }
        {
            guiLabel lbl = new guiLabel( intl("Slowdown Time:") );
            lbl.setToolTipText( intl("Time interval during which the group will keep slowing down after it is disconnected.") );
            contentHelper.addIdentRow( lbl, d_slowdownTimeFld, 1.0, REMAINING );
        }
        contentHelper.addIdentRow( d_cbFollowLeader, 1.0, REMAINING );

        // Creation section exists only for group types; it offers either one overall count or a
        // count per profile, chosen by two grouped radio buttons.
        if (isGroupType) {
            // Passes includeZero false, while the per-profile editors pass true;
            // GroupCreationPanel forwards this flag into the range of its curve editors.
            d_groupCreationEditor = new GroupCreationEditor( getComm(), false );

            contentHelper.addFilledRow( new TitleSeparator(intl("Creation")) );
            contentHelper.indent();
            {
                d_specifyOverallCount = new guiRadioButton( intl("Specify Number of Members") );
                d_specifyOverallCount.setToolTipText( intl("Specify total number of members regardless of their profiles.") );
                String s = intl("Specify Number of Members per Profile");
                d_specifyProfiles = new guiRadioButton( s );
                d_specifyProfiles.setToolTipText( intl("Specify number of members with each profile.") );
                guiUtil.group( d_specifyProfiles, d_specifyOverallCount );
                LinkStatus.link2(d_specifyOverallCount, d_groupCreationEditor );
                d_specifyOverallCount.addActionListener( enableLeadersProfileListener );
                d_specifyProfiles.addActionListener( enableLeadersProfileListener );

                d_profileConstraintsPanel = new ProfileConstraintsPanel();

                d_cbLeaderProfile = new MerlinComboBox.MerlinComboBoxWithEmptyOption<>(d_md, OccProfile.class, intl( "[Any]" ));
                // Starts disabled; init recomputes the state once the object's values are loaded.
                d_cbLeaderProfile.setEnabled( false );

                d_lLeaderProfile = new guiLabel( intl("Leader's Profile:") );
                // Tooltip reuses the same translated checkbox and radio texts so it names the
                // exact controls that gate the combo.
                d_lLeaderProfile.setToolTipText(
                        "<html>"+
                        String.format(intl("Profile of the groups' leader. This option is enabled only if <b>%s</b> and <b>%s</b> are selected."), followLeaderText, s) +
                        "</html>");
                LinkStatus.link2( d_specifyProfiles, d_profileConstraintsPanel, d_cbLeaderProfile, d_lLeaderProfile );
                LinkStatus.link2( d_cbFollowLeader, d_cbLeaderProfile, d_lLeaderProfile );
                
                contentHelper.addRow( d_specifyOverallCount, REMAINING );
                contentHelper.indent();
                contentHelper.addFilledRow( d_groupCreationEditor );
                contentHelper.unindent();
                contentHelper.addRow( d_specifyProfiles, REMAINING );
                contentHelper.addIdentRow( d_profileConstraintsPanel, new double[]{1.0, 1.0}, REMAINING );
                contentHelper.addIdentRow( d_lLeaderProfile, d_cbLeaderProfile, new double[]{1, 0}, REMAINING );
            }
            contentHelper.unindent();
        }
        
        // A freshly built panel reports no pending changes.
        setModified( false );
    }

    // Loads a group into the fields; a null argument leaves the fields as they were but still
    // clears the modified state.
    public void init( OccGroupObj oc )
    {
        if( oc != null ) {
            MerlinData md = MerlinApp.getApp().getData();
            // Properties are read under the data read lock, released in finally even if a getter
            // throws.
            md.beginRead();
            try {
                d_name.setText( oc.getProperty( OccGroupObj.PROP_NAME ) );
                d_desc.setText( oc.getProperty( OccGroupObj.PROP_DESC ) );

                d_maxDistanceFld.setValue( oc.getProperty( OccGroupObj.PROP_MAX_DISTANCE ) );
                d_slowdownTimeFld.setValue( oc.getProperty( OccGroupObj.PROP_SLOWDOWN_TIME ) );
                d_cbFollowLeader.setSelected( oc.getProperty( OccGroupObj.PROP_REQUIRES_GROUP_LEADER ) );
                d_colorBtn.setColor( oc.getProperty( OccGroupObj.PROP_COLOR ));
                
                if (d_isGroupType) {
                    // The editor's setValue ignores an equal value, so reloading the same data
                    // does not refresh it.
                    d_groupCreationEditor.setValue( new OccGroupTypeObj.GroupCreationDataObj((OccGroupTypeObj) oc));
                    d_specifyProfiles.setSelected( oc.getProperty( OccGroupTypeObj.PROP_SPECIFY_PROFILES ) );
                    // Both radio buttons are set explicitly from the one flag so exactly one ends
                    // up selected.
                    d_specifyOverallCount.setSelected( !oc.getProperty( OccGroupTypeObj.PROP_SPECIFY_PROFILES ) );
                    d_profileConstraintsPanel.init( oc.getProperty( OccGroupTypeObj.PROP_PROFILE_DATA ));
                    // AbstractButton.setSelected fires no action events, so the listener never
                    // runs here and the combo's enabled state must be recomputed by hand.
                    d_cbLeaderProfile.setEnabled( d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected() );
                    d_cbLeaderProfile.setSelectedItem( oc.getProperty( OccGroupTypeObj.PROP_LEADER_PROFILE ) );

                }
                
                d_dataObj = oc;
            } finally {
                md.endRead();
            }
        }
        setModified( false );
    }


    // Writes the fields into the given object and returns that same object; a null argument writes
    // nothing but still clears the modified state. The name field is never written.
    public OccGroupObj commit( final OccGroupObj oc )
    {
        if( oc != null ) {
            UIHook.run(this, "OccGroupsPanel.commit", new AMerlinOp() {
                public void run(MerlinApp app, MerlinData md)
                {
                    // The undo step opens before the write lock, and insertUndoEntry_restore
                    // records the object's prior state before any setProperty so undo can restore
                    // it.
                    Undo.begin( intl("Edit Movement Group Templates") );

                    md.beginWrite();
                    try {
                        Undo.insertUndoEntry_restore( md, oc );
                        oc.setProperty( OccGroupObj.PROP_DESC, d_desc.getText() );
                        oc.setProperty( OccGroupObj.PROP_REQUIRES_GROUP_LEADER, d_cbFollowLeader.isSelected() );
                        oc.setProperty( OccGroupObj.PROP_MAX_DISTANCE, d_maxDistanceFld.getValue() );
                        oc.setProperty( OccGroupObj.PROP_SLOWDOWN_TIME, d_slowdownTimeFld.getValue() );
                        oc.setProperty( OccGroupObj.PROP_COLOR, d_colorBtn.getColor() );
                        if (d_isGroupType) {
                            // All three creation values come from the single data object held by
                            // the overall-count editor.
                            OccGroupTypeObj.GroupCreationDataObj data = d_groupCreationEditor.getValue();
                            ((OccGroupTypeObj) oc).setProperty( OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, data.minNumberOfMembers );
                            ((OccGroupTypeObj) oc).setProperty( OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, data.prefNumberOfMembers );
                            ((OccGroupTypeObj) oc).setProperty( OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS, data.allowSmallerGroups );
                            ((OccGroupTypeObj) oc).setProperty( OccGroupTypeObj.PROP_SPECIFY_PROFILES, d_specifyProfiles.isSelected()  );
                            ((OccGroupTypeObj) oc).setProperty( OccGroupTypeObj.PROP_PROFILE_DATA, d_profileConstraintsPanel.commit()  );
                            ((OccGroupTypeObj) oc).setProperty( OccGroupTypeObj.PROP_LEADER_PROFILE, d_cbLeaderProfile.getSelectedItem()  );
                        }
                    } finally {
                        // Both the undo step and the write lock are closed in finally, so a
                        // failing setter does not leave either open.
                        Undo.end( MerlinApp.getApp().getData() );
                        md.endWrite();
                    }
                }
            }, UIHook.WAIT );
        }
        setModified( false );
        return oc;
    }

    public guiPanel getEditorPanel()
    {
        return this; //( make the data panel the editor panel )
    }

    public boolean isModified()
    {
        // Reports changes made either through this panel's own flag or through the base panel's
        // tracking.
        return d_isModified || super.isModified();
    }

    public void setModified( boolean b )
    {
        d_isModified = b;
        super.setModified( b );
    }

    public void setEnabled( boolean e )
    {
        // Disabling the panel blanks only the name field; the other fields keep their values.
        if( !e )
            clear();
        super.setEnabled( e );
    }

    public void clear()
    {
        d_name.setText( "" );
    }

    @Override
    public boolean validateData( boolean showOptionMsgs, boolean showPassMsgs ) {
        if (d_isGroupType) {
            if (d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected()) {
                // A null selection, the "[Any]" empty option, skips the leader check.
                OccProfile leaderProfile = (OccProfile) d_cbLeaderProfile.getSelectedItem();
                if (leaderProfile != null) {
                    ICurve constraint = d_profileConstraintsPanel.getMinConstraints( leaderProfile );
                    // Rejects a leader profile whose effective minimum is zero, since such a group
                    // might contain no member of that profile.
                    if (constraint.getMin().getValue( Unit.ONE ) == 0) {
                        JOptionPane.showMessageDialog( this, intl("Leader's Profile must have minimum number of members set to at least 1.") , intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
                        return false;
                    }
                }
            }
            if (d_specifyOverallCount.isSelected()) {
                // Uses the minimum of the preferred count curve, not of the optional min curve;
                // for example, a constant 0 fails and a constant 2 passes.
                double minOverall = d_groupCreationEditor.getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
                if (minOverall < 1) {
                    JOptionPane.showMessageDialog( this, MIN_WARNING , intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
                    return false;
                }
            }
            if (d_specifyProfiles.isSelected()) {
                double minTotal = 0;
                // Sums the per-profile minima and stops early once the total reaches 1. With
                // profiles A at 0 and B at 2, the loop breaks after B with total 2 and passes.
                // With all profiles at 0, the total stays 0 and validation fails.
                for (OccProfile p : d_profileConstraintsPanel.profMap.keySet()) {
                    minTotal += d_profileConstraintsPanel.profMap.get(p).getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
                    if (minTotal >= 1.0) {
                        break;
                    }
                }
                if (minTotal < 1) {
                    JOptionPane.showMessageDialog( this, MIN_WARNING , intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
                    return false;
                }

            }
        }

        return super.validateData( showOptionMsgs, showPassMsgs );
    }


    // Dialog body for one GroupCreationDataObj: load fills the editors from the data, and save
    // builds a new data object from them.
    public static class GroupCreationPanel extends guiPanel {
        private VerboseCurveEditor minNumberOfMembers;
        private VerboseCurveEditor prefNumberOfMembers;
        private guiCheckBox cbAllowSmaller;
        private guiLabel lMinNumberOfMembers;
        private OccGroupTypeObj groupType;

        public GroupCreationPanel(boolean includeZero) {
            // Both curve editors share one range starting at zero, with includeZero deciding how
            // zero itself is treated.
            UnitDoubleVR r = UnitDoubleVR.above(new UnitDouble(0.0, Unit.ONE), includeZero);
            minNumberOfMembers = new VerboseCurveEditor(11, false, r);
            prefNumberOfMembers = new VerboseCurveEditor(11, false, r);
            cbAllowSmaller = new guiCheckBox( intl("Allow Smaller Groups") );
            lMinNumberOfMembers = new guiLabel( intl("Min Number of Members:") );
            // Ties the Allow Smaller checkbox to the min editor and its label.
            LinkStatus.link2( cbAllowSmaller, minNumberOfMembers, lMinNumberOfMembers );


            GridBagHelper contentHelper = new GridBagHelper( this );
            contentHelper.addRow( intl("Number of Members:"), prefNumberOfMembers, 1.0, REMAINING);
            contentHelper.addRow( cbAllowSmaller, 1.0, REMAINING);
            contentHelper.addIdentRow( lMinNumberOfMembers, minNumberOfMembers, 1.0, REMAINING);


        }

        public void load( OccGroupTypeObj.GroupCreationDataObj data ) {
            cbAllowSmaller.setSelected( data.allowSmallerGroups );
            // A missing min curve is shown as a constant zero so the editor always has a value.
            ICurve min = data.minNumberOfMembers != null ? data.minNumberOfMembers : new ConstantCurve( new UnitDouble(0,Unit.ONE) );
            minNumberOfMembers.setValue( min );
            prefNumberOfMembers.setValue( data.prefNumberOfMembers );
        }

        public OccGroupTypeObj.GroupCreationDataObj save() {
            // The min curve is saved only when smaller groups are allowed; otherwise it is stored
            // as null.
            return new OccGroupTypeObj.GroupCreationDataObj( prefNumberOfMembers.getValue(), cbAllowSmaller.isSelected(), cbAllowSmaller.isSelected() ? minNumberOfMembers.getValue() : null ) ;
        }
    }

    // Button whose text summarizes a GroupCreationDataObj; clicking it edits a copy in a modal
    // dialog and adopts the result only if it differs.
    public static class GroupCreationEditor extends HTMLBtn implements Modifiable, IValEditor<OccGroupTypeObj.GroupCreationDataObj>, UnitUpdatableComponent {

        private final Comm d_comm;
        private OccGroupTypeObj.GroupCreationDataObj d_groupCreationData;
        private boolean d_modified;
        private GroupCreationPanel d_pnl;

        public GroupCreationEditor( Comm comm, boolean includeZero) {
            super("");
            d_comm = comm;
            d_modified = false;
            this.addActionListener( event -> {
                // A new panel is built on every click and loaded from the current value, so
                // cancelled edits leave no trace.
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor( this ), intl("Group Creation"), 9);
                d_pnl = new GroupCreationPanel(includeZero);
                d_pnl.load( d_groupCreationData );
                dlg.getDialogPane().add( d_pnl );

                // Only a doModal result of 1 applies the edit; any other result discards it.
                if ( dlg.doModal() == 1) {
                    OccGroupTypeObj.GroupCreationDataObj modifiedData = d_pnl.save();

                    // setValue clears the modified flag, so setModified(true) must follow it; the
                    // equality check avoids marking an unchanged value as modified.
                    if (!Objects.equals( modifiedData, d_groupCreationData )) {
                        setValue( modifiedData );
                        setModified(true);
                        // Notifies the shared comm so the owning panel sees the edit.
                        d_comm.touch( event );
                    }

                }
            } );
            // No value is set yet, so the initial text is the mixed placeholder.
            update();
        }

        public void add( GridBagHelper gbh )
        {
            gbh.add( this, 1.0 );
        }
        public JComponent getComponent()
        {
            return this;
        }
        public Class<OccGroupTypeObj.GroupCreationDataObj> getType()
        {
            return OccGroupTypeObj.GroupCreationDataObj.class;
        }
        public boolean isModified()
        {
            return d_modified;
        }
        public void setModified( boolean b )
        {
            d_modified = b;
        }
        public void setValue( OccGroupTypeObj.GroupCreationDataObj d )
        {
            // An equal value returns early, leaving the text and the modified flag untouched.
            if (Objects.equals( d, d_groupCreationData )) return;
            d_groupCreationData = d;
            update();
            setModified( false );
        }
        public OccGroupTypeObj.GroupCreationDataObj getValue()
        {
            return d_groupCreationData;
        }

        public void update()
        {
            // Entity-escaped because the button renders HTML; a null value shows as <mixed>.
            setText( d_groupCreationData != null ? format(d_groupCreationData) : intl("&lt;mixed&gt;"));
        }

        /**
         * Builds the summary, for example "Number of Members: 3" or, with smaller groups allowed,
         * "Number of Members: 3, Min: 1"; this needs a non-null data object.
         */
        public static String format(OccGroupTypeObj.GroupCreationDataObj data) {
            if (!data.allowSmallerGroups) {
                return String.format( intl( "Number of Members: %s" ), guiCurveUtil.format( data.prefNumberOfMembers ) );
            } else {
                return String.format( intl("Number of Members: %s, Min: %s"), guiCurveUtil.format( data.prefNumberOfMembers ), guiCurveUtil.format( data.minNumberOfMembers ) );
            }
        }


        /**
         * Counts are dimensionless, so a unit change only re-renders the text; the display unit is
         * always Unit.ONE.
         */
        public void update( Unit u )
        {
            update();
        }
        public Unit getDisplayUnit()
        {
            return Unit.ONE;
        }
    }

    // Lists one GroupCreationEditor per profile in the data set, sorted by name, inside a scroll
    // pane. validateData reads profMap directly.
    private static class ProfileConstraintsPanel extends guiPanel {

        /**
         * LinkedHashMap keeps the name-sorted insertion order for display, commit and the
         * validation loop.
         */
        private Map<OccProfile, GroupCreationEditor> profMap;


        public ProfileConstraintsPanel() {
            MerlinData md = MerlinApp.getApp().getData();
            // Profiles are flattened from the profile tree and sorted by name, so rows appear
            // alphabetically.
            ArrayList<OccProfile> prof = new ArrayList<>( md.profiles.flatten( OccProfile.class ) );
            prof.sort( (p1, p2) -> p1.getName().compareTo( p2.getName() ) );
            // Allows 30 pixels per row plus 10, capped at 150: 3 profiles give 100, and 5 profiles
            // would give 160 and are capped to 150.
            int height = Math.min( prof.size() * 30 + 10, 150 );

            final JPanel content = new JPanel();
            final JScrollPane scroll = new JScrollPane( content );
            scroll.setBorder( BorderFactory.createEmptyBorder() );
            scroll.getVerticalScrollBar().setUnitIncrement(6);

            final JPanel contentPane = this;
            contentPane.setLayout( new BorderLayout() );
            contentPane.add( scroll, BorderLayout.CENTER );

            GridBagHelper helper = new GridBagHelper( content, false, 12, 3 );

            profMap = new LinkedHashMap<>();

            // longer profile names are truncated, the full name goes to the tooltip
            final int maxLength = 15;
            for (OccProfile p : prof) {

                // Per-profile counts pass includeZero true.
                GroupCreationEditor editor = new GroupCreationEditor( getComm(), true );
                editor.setWrapEnabled( false );
                // Each editor starts with zero preferred and zero min curves and smaller groups
                // disallowed, until init supplies real data.
                editor.setValue( new OccGroupTypeObj.GroupCreationDataObj( new ConstantCurve( new UnitDouble(0, Unit.ONE) ),false, new ConstantCurve( new UnitDouble(0, Unit.ONE) ) ) );
                profMap.put( p, editor );

                String profName = p.getName();
                guiLabel lbl;

                // A 20-character name shows its first 15 characters followed by "..."; the full
                // name is then available in the tooltip.
                if (profName.length() > maxLength) {
                    String shortname = profName.substring( 0, maxLength );
                    shortname += "...";
                    lbl = new guiLabel( shortname );
                    lbl.setToolTipText( p.getName() );
                } else {
                    lbl = new guiLabel( profName );
                }

                helper.addRow( lbl, editor, new double[]{1.0, 0.0}, REMAINING, GridBagHelper.Anchor.LEFT);

            }
            // Finalized once after all rows are added.
            helper.finalizeRows();
            // Only the height matters for the scroll area; the width of 100 is a nominal preferred
            // value.
            scroll.setPreferredSize( new Dimension( 100, height ) );

        }

        /**
         * Profiles missing from the map get a default built from the profile itself; map entries
         * for profiles not listed in this panel are ignored.
         */
        public void init(Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map ) {
            for (OccProfile p : profMap.keySet()) {
                GroupCreationEditor editor = profMap.get( p );
                OccGroupTypeObj.GroupCreationDataObj val = map.getOrDefault( p, new OccGroupTypeObj.GroupCreationDataObj(p) );
                editor.setValue( val );
            }
        }

        /**
         * Builds a fresh map of each editor's current value in profMap order; the editors
         * themselves are left unchanged.
         */
        public Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> commit() {

            Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map = new LinkedHashMap<>();
            for (OccProfile p : profMap.keySet()) {
                GroupCreationEditor editor = profMap.get( p );
                map.put(p, editor.getValue());
            }
            return map;

        }

        /**
         * Returns null for a profile that has no row in this panel.
         */
        public ICurve getMinConstraints( OccProfile selectedItem ) {

            Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map = commit();

            if (!map.containsKey( selectedItem )) return null;

            OccGroupTypeObj.GroupCreationDataObj data = map.get( selectedItem );
            // The effective minimum is the min curve when smaller groups are allowed, otherwise
            // the preferred count curve.
            return data.allowSmallerGroups ? data.minNumberOfMembers : data.prefNumberOfMembers;
        }
    }


}
