/*
 * Builds the selection-editor panels for occupant profile properties and the dialog behind their
 * "More..." button. Most property rows are a PropField: a multi-state checkbox that shows and sets
 * whether the property is defined locally on the selected agents, plus an editor component for its
 * value. Each row is bound to the selection through connections that the owning EditorPanel or
 * AdvancedDlg holds. Toggling the checkbox runs paired MakeLocalUndoOp/MakeInheritUndoOp
 * operations, each returning the other as its undo. Adapter props convert stored values for the
 * editors: Point3f to Color, and Boolean to a pair of strings.
 */
package merlin.mv.gui;

import static merlin.data.egress.agents.OccProfile.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.egress.agents.OccProfile.IProfileFunction;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.OccProfile.ProfileFunctionProp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinComboBox.MerlinComboBoxWithEmptyOption;
import merlin.gui.MerlinUDF;
import merlin.gui.ProfilesPanel;
import merlin.gui.ProfilesPanel.ComfortDistanceEditor;
import merlin.gui.ProfilesPanel.CompRestrictionsPanel;
import merlin.gui.ProfilesPanel.ShapeEditor;
import merlin.gui.guiUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Not a Swing component itself; it only supplies its panels in a fixed order: profile and
 * behavior, priority/speed/shape, color/model/orientation, then the advanced buttons.
 */
public class OccEditorPanel
{
	private final List<SelectionEditorPanel.EditorPanel> d_panels;

	/**
	 * The data model is only needed by DefPanel, whose combo boxes list the profiles and behaviors
	 * it holds.
	 */
	public OccEditorPanel(MerlinData data)
	{
		d_panels = Arrays.asList(new DefPanel(data),
								 new PropsPnl(),
								 new ExtraPnl(),
								 new AdvancedPnl());
	}

	/**
	 * Returns the same list instance on every call; it is built once in the constructor.
	 */
	public List<SelectionEditorPanel.EditorPanel> getPanels()
	{  return d_panels;  }

	/**
	 * Displays the given "special value", like &lt;multiple&gt; or &lt;mixed&gt;
	 * in the given guiValueField and makes it read-only.
	 */
	private void setUDFToText(guiValueField<UnitDouble> fld, final String textVal)
	{
		// The text is registered as a special value, mapped to a dimensionless zero, only for the
		// duration of setText, and is removed again right after, so it cannot be picked later.
		fld.addSpecialValue(textVal, new UnitDouble(0., Unit.ONE));
		fld.setText(textVal);
		fld.removeSpecialValue(textVal);
		fld.setEditable(false);
	}

	/**
	 * Fills every slot with the same reference; for example newArray(3, X) yields [X, X, X].
	 * MakeLocalUndoOp uses it to mark every value as not yet captured.
	 */
	private static Object[] newArray(int len, Object init)
	{
		Object[] a = new Object[len];
		for (int i=0; i<a.length; i++) a[i] = init;
		return a;
	}

	/**
	 * Creates a prop. whose default and current value must be an
	 * IFunction1d.  The desc and longDesc are copied from the
	 * Function1dProp.
	 */
	private static PropField<IFunction1d, JComponent> newFunctionProp(Function1dProp prop)
	{
		// The editor's default supplier returns the prop's own default when it has one, otherwise
		// a constant zero function in the unit type of the prop's y axis. A colon is appended to
		// the label here, unlike in newSlopeFunctionProp.
		return new PropField<IFunction1d, JComponent>(
			prop,
			Function1dEditorFactory.nonNullable(
				prop,
				false,
				() -> prop.defVal != null ? (IFunction1d)prop.defVal : new ConstFunction1d(SIUS.newud(0., prop.y.unitType)),
				Function1dEditorFactory.ALL_TYPES),
			prop.desc + ":",
			prop.longDesc);
	}
	
	/**
	 * For the default, a ConstProfileFunction default is unwrapped to its inner function. Any
	 * other default, including null, falls back to a constant zero in the unit type of fprop's y
	 * axis. The label and tooltip come from the wrapped fprop.
	 */
	private static PropField<IProfileFunction, JComponent> newSlopeFunctionProp(ProfileFunctionProp prop)
	{
		return new PropField<IProfileFunction, JComponent>(
			prop,
			ProfilesPanel.newSlopedFundEditor(prop, () -> prop.defVal instanceof ConstProfileFunction ? ((ConstProfileFunction)prop.defVal).function : new ConstFunction1d(SIUS.newud(0., prop.fprop.y.unitType))),
			prop.fprop.desc,
			prop.fprop.longDesc
			);
	}


	/**
	 * Shows a single HTML link that opens a modal CompRestrictionsDlg. The committed result is
	 * kept here and read back through commit(). init must run before the link is activated,
	 * because the dialog is created there.
	 */
	public static class CompRestrictionsEditor extends guiPanel
	{
		private JEditorPane editor;
		/**
		 * Recreated on every init call, so it always starts from the restrictions last loaded.
		 */
		private CompRestrictionsDlg dlg;
		/**
		 * Assigned only when the dialog commits a value that differs from the current one.
		 */
		private CompRestrictions compRestrictions;
		private MerlinData md;
		private Window owner; 
		
		public CompRestrictionsEditor(MerlinData md, Window owner)
		{
			this.md = md;
			this.owner = owner;
			editor = guiUtil.newHTMLLabel();
			editor.addHyperlinkListener(new HyperlinkListener()
			{
				public void hyperlinkUpdate(HyperlinkEvent e)
				{
					// Only clicks (ACTIVATED) react, not hover events; a disabled editor ignores
					// clicks even though the link stays visible.
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && editor.isEnabled())
					{
						// A result of 1 is treated as acceptance; any other dialog result leaves
						// the stored restrictions and the modified flag as they were.
						if (dlg.doModal() == 1)
						{
							CompRestrictions commitRestrictions = dlg.commit();
							
							// Objects.equals handles null on either side, so committing an
							// unchanged value does not mark the editor modified.
							if(!Objects.equals(commitRestrictions, compRestrictions))
							{
								compRestrictions = commitRestrictions;
								setModified(true);
								// A null result is shown as <mixed>; any other value shows the
								// Edit... link.
								updateDesc(compRestrictions == null);
							}
						}
					}
				}
			});
			
			GridBagHelper helper = new GridBagHelper(this);
			helper.addRow(editor, new double[] { 1, 1 });
		}
		
		public CompRestrictions commit()
		{
			return compRestrictions;
		}
		
		/**
		 * The href is never read; the listener reacts to any activated link, so only the link text
		 * matters.
		 */
		private void updateDesc(boolean mixed)
		{
			if (!mixed)
				editor.setText("<html><a href=\"blank\">" + Intl.intl("Edit...") + "</a></html>");
			else
				editor.setText("<html><a href=\"blank\">" + Intl.intl("&lt;mixed&gt;") + "</a></html>");
		}
		
		/**
		 * Does not clear the modified flag; CompRestrictionConn calls setModified(false) right
		 * after init.
		 */
		public void init(CompRestrictions compRestrictions)
		{
			dlg = new CompRestrictionsDlg(owner, compRestrictions);
			updateDesc(compRestrictions == null);
		}
		
		/**
		 * Tracked separately so isModified reports this flag rather than whatever the superclass
		 * keeps.
		 */
		protected boolean d_modified = false;
		@Override public void setModified(boolean modified)
		{
			d_modified = modified;
			super.setModified(modified);
		}
		@Override public boolean isModified()
		{  return d_modified;  }

	}

	/**
	 * Modal wrapper around a CompRestrictionsPanel. The panel is laid out in the dialog pane and
	 * then loaded with the given restrictions.
	 */
	public static class CompRestrictionsDlg extends guiDialog
	{
		private CompRestrictionsPanel compRestrictionsPnl = new CompRestrictionsPanel();

		public CompRestrictionsDlg(java.awt.Window parent, CompRestrictions compRestrictions)
		{
			super(parent, Intl.intl("Restricted Components"), 9);

			GridBagHelper helper = new GridBagHelper(getDialogPane());
			compRestrictionsPnl.addToLayout(helper);
			// Loaded only after addToLayout has placed the panel's controls in the dialog.
			compRestrictionsPnl.init(compRestrictions);
		}

		public CompRestrictions commit()
		{  return compRestrictionsPnl.commit();  }

		/**
		 * Both parameters are ignored. When the panel reports invalid data, an error box explains
		 * that an empty selection is not allowed and false is returned.
		 */
		public boolean validateData(boolean bSuppressWarning, boolean isFinal)
		{
			boolean invalid = !compRestrictionsPnl.validateData();
			
			if(invalid)
				JOptionPane.showMessageDialog(this, Intl.intl("An empty selection is not allowed."), Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
			
			return !invalid;
		}
		
	}
	
	/**
	 * Builds a tabbed dialog from one ordered list of mixed items. A TabLbl starts a new tab, a
	 * String starts an indented titled group, a Component becomes a plain row, and null is
	 * skipped. Any other item is treated as a PropField, which becomes a checkbox-plus-editor row
	 * with its own pair of connections. The list must start with a TabLbl, because rows are added
	 * through the helper that a tab creates.
	 */
	private static class AdvancedDlg extends guiDialog
	{
		/**
		 * Holds TabLbl, String, PropField and possibly null items; the constructor's loop
		 * dispatches on their runtime type.
		 */
		private final List<?> d_fields;
		/**
		 * For each PropField, v1 binds its local checkbox and v2 binds its value editor, kept in
		 * field order.
		 */
		private final List<Pair<SelectionEditorPanel.BoolPropConnection, SelectionEditorPanel.IPropConnection>> d_connections;

		public AdvancedDlg(java.awt.Window parent)
		{
			super(parent, Intl.intl("Additional Occupant Parameters"), 9);

			// Used only by the ComfortDistanceEditor created below.
			Comm comm = new Comm();
			MerlinData data = MerlinApp.getApp().getData();
			// The entry that needs MerlinApp.isFP() is null otherwise, and the layout loop skips
			// it. The bare strings such as "Cost Factors:" and "Advanced" become group titles
			// inside the current tab.
			d_fields = Arrays.asList
				(new TabLbl(Intl.intl("Movement")),
				 !MerlinApp.isFP() ? null : new BooleanField(PROP_ASSIST, Intl.intl("Yes"), Intl.intl("No"), false, Intl.intl("Requires Assistance"), null),
				 new BooleanField(PROP_REQUIRES_ASSISTANCE, Intl.intl("Yes"), Intl.intl("No"), false, Intl.intl("Requires Assistance to Move"), Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device).")),
				 new BooleanField(PROP_OBEY_ONEWAY_DOORS, Intl.intl("Yes"), Intl.intl("No"), true, Intl.intl("Ignore One-way Door Restrictions:"), guiUtil.encodeToHtmlLabel(Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>" +
																																														"stairs, and ramps. If they ignore it, they will go through in either <br>" +
																																														"direction; if not, they will go only in the required direction."))),
				 new BooleanField(PROP_WALK_ON_ESCALATORS, Intl.intl("Yes"), Intl.intl("No"), false, Intl.intl("Walk on Escalators:"), guiUtil.encodeToHtmlLabel(Intl.intl("Controls whether occupants prefer to walk or stand on moving geometry<br>" +
																																 "such as escalators."))),
				 new PropField<>(PROP_RESTRICTED_COMPONENTS, new CompRestrictionsEditor(data, this), Intl.intl("Restricted Components:"), Intl.intl("Restricted Components.")),
				 new TabLbl(Intl.intl("Door Choice")), Intl.intl("Cost Factors:"),
				 new PropField<>(PROP_LOCAL_TRAVEL_TIME_FACTOR, new MerlinUDF(11), Intl.intl("Current Room Travel Time:"), guiUtil.encodeToHtmlLabel(Intl.intl("This value affects the cost of travelling to a door in the occupant's\n" +
                                                                                                                                                                                                            "current room.  Higher values increase a door's cost in this category."))),
				 new PropField<>(PROP_LOCAL_QUEUE_TIME_FACTOR, new MerlinUDF(11), Intl.intl("Current Room Queue Time:"), guiUtil.encodeToHtmlLabel(Intl.intl("This value affects the cost of waiting in a queue at a door in the\n" +
                                                                                                                                                                                                            "occupant's current room.  Higher values increase a door's cost in\n" +
                                                                                                                                                                                                            "this category."))),
				 new PropField<>(PROP_TAIL_TIME_FACTOR, new MerlinUDF(11), Intl.intl("Global Travel Time:"), guiUtil.encodeToHtmlLabel(Intl.intl("This value affects the cost of travelling from a door in the occupant's\n" +
                                                                                                                                                                                               "current room to an exit or the occupant's next goal. Higher values increase\n" +
                                                                                                                                                                                               "a door's cost in this category."))),
				 new PropField<>(PROP_ELEVATOR_WAIT_TIME, new MerlinUDF(1), Intl.intl("Elevator Wait Time:"), guiUtil.encodeToHtmlLabel(Intl.intl("This value determines for how long occupants wait for an elevator even if there\n" +
																																	  "is a faster alternative.\n"))),
				 Intl.intl("Advanced"),
				 new PropField<>(PROP_CURR_DOOR_PREF, new MerlinUDF(10), Intl.intl("Current Door Preference:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("This value is used to help occupants stick to their currently chosen\n" +
                                                         "doors, preventing excessive switching.  A value of 100 % will cause\n" +
                                                         "occupants to never switch doors, and a value of 0 % will allow occupants\n" +
                                                         "to freely change their selected doors."))),
				 new PropField<>(PROP_CURRENT_ROOM_DIST_PENALTY, new MerlinUDF(0), Intl.intl("Current Room Distance Penalty:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n" +
														 "This value is used as a simple way to model fatigue.  The further an occupant\n" +
														 "travels in a room, the more the occupant prefers shorter distances over shorter\n" +
														 "times.<br>More precisely, every time the occupant travels this distance in the current\n" +
														 "room, the overall travel time cost will have doubled."))),
				 new TabLbl(Intl.intl("Output")),
				 new BooleanField(PROP_PRINT_EXTRA_OUTPUT, Intl.intl("Yes"), Intl.intl("No"), false, Intl.intl("Print CSV Data"), Intl.intl("Create a CSV file with location and velocity information.")),
				 new TabLbl(Intl.intl("Advanced")),
				 new PropField<>(PROP_ACCEL_TIME, new MerlinUDF(1), Intl.intl("Acceleration Time:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."))),
				 new PropField<>(PROP_MIN_SQUEEZE_FACTOR, new MerlinUDF(11), Intl.intl("Reduction Factor:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."))),
				 new PropField<>(PROP_PERSIST_TIME, new MerlinUDF(1), Intl.intl("Persist Time:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."))),
				 new PropField<>(PROP_COLLISION_RESPONSE_TIME, new MerlinUDF(1), Intl.intl("Collision Response Time:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."))),
				 new PropField<>(PROP_SLOW_FACTOR, new MerlinUDF(11), Intl.intl("Slow Factor:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n" +
														 "allowing the occupant to consider more travel directions."))),
				 new PropField<>(PROP_BOUNDARY_LAYER, new MerlinUDF(0), Intl.intl("Wall Boundary Layer:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("The distance the occupant tries to maintain with walls."))),
				 new PropField<>((IPropertySet.Prop)PROP_SPACING, (Component) new ComfortDistanceEditor(comm, VerboseCurveEditor.OPT_CONSTANT), Intl.intl("Comfort Distance:"),
					 guiUtil.encodeToHtmlLabel(Intl.intl("Controls the spacing of occupants when queueing or travelling with restricted speed."))),
				 new TabLbl(Intl.intl("Advanced Speed")),
				 Intl.intl("Level Terrain"),
				 OccEditorPanel.newFunctionProp(PROP_FUNDAMENTAL),
				 Intl.intl("Stairs"),
				 newFunctionProp(PROP_STAIR_SPEED_UP),
				 newSlopeFunctionProp(PROP_STAIR_FUNDAMENTAL_UP),
				 newFunctionProp(PROP_STAIR_SPEED_DOWN),
				 newSlopeFunctionProp(PROP_STAIR_FUNDAMENTAL_DOWN),
				 Intl.intl("Ramps"),
				 newFunctionProp(PROP_RAMP_SPEED_UP),
				 newSlopeFunctionProp(PROP_RAMP_FUNDAMENTAL_UP),
				 newFunctionProp(PROP_RAMP_SPEED_DOWN),
				 newSlopeFunctionProp(PROP_RAMP_FUNDAMENTAL_DOWN));

			// The field count is an upper bound, since tab labels, titles and nulls add no
			// connection pair.
			d_connections = new ArrayList<Pair<SelectionEditorPanel.BoolPropConnection, SelectionEditorPanel.IPropConnection>>(d_fields.size());

			JTabbedPane pane = new JTabbedPane();
			{
				// Stays null until the first TabLbl creates a tab panel.
				GridBagHelper helper = null;
				// Zero means the current tab has no group title yet, so there is no indent to
				// undo. For example, in "Door Choice" the first title "Cost Factors:" only
				// indents. The later "Advanced" title first unindents, then indents again.
				int nInGroup = 0;
				for (int i=0; i<d_fields.size(); i++)
				{
					// Both are reset on every pass, so each PropField gets its own IsLocalProp
					// below.
					PropField fld = null;
					IsLocalProp isLocalProp = null;

					Object o = d_fields.get(i);
					if (o != null)
					{
						if (o instanceof TabLbl)
						{
							// Finishes the previous tab's rows before its helper is replaced.
							if (helper != null)
								helper.finalizeRows();
							final guiPanel panel = new guiPanel();
							panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
							helper = new GridBagHelper(panel);
							pane.addTab(((TabLbl)o).lbl, panel);
							nInGroup = 0;
						}
						else if (o instanceof String)
						{
							if (nInGroup > 0)
								helper.unindent();
							helper.addFilledRow(new TitleSeparator((String)o));
							helper.indent();
							nInGroup = 1;
						}
						else if (o instanceof Component)
							helper.addRow((Component)o, new double[] { 0, 2 });
						else
						{
							// Anything that is not a tab label, title or component is cast as a
							// PropField, so other item types in the list would throw here.
							fld = (PropField)o;
							final SelectionEditorPanel.IPropConnection conn;
							// BooleanField is checked first because its combo must go through the
							// field's BoolToStrProp string adapter rather than a plain DefProp on
							// the stored Boolean. Every connection here is created with
							// setLive(false); save() commits them explicitly.
							if (o instanceof BooleanField)
							{
								final SelectionEditorPanel.ComboPropConn c = new SelectionEditorPanel.ComboPropConn(((BooleanField)o).getProp(), ((BooleanField)o).comp);
								c.setLive(false);
								conn = c;
							}
							else if (fld.comp instanceof MerlinComboBoxWithEmptyOption)
							{
								// Combo fields with an empty option read and write the raw
								// property through a DefProp.
								final SelectionEditorPanel.ComboPropConn c =
									new SelectionEditorPanel.ComboPropConn(new CompElementActions.DefProp(fld.prop), (MerlinComboBoxWithEmptyOption)fld.comp);
								c.setLive(false);
								conn = c;
							}
							else if (((PropField)o).comp instanceof MerlinUDF)
							{
								// MerlinUDF fields are numeric, so the component is bound as a
								// guiUnitDoubleField.
								final SelectionEditorPanel.UDPropConnection c =
									new SelectionEditorPanel.UDPropConnection(new CompElementActions.DefProp(((PropField)o).prop), (guiUnitDoubleField)((PropField)o).comp);
								c.setLive(false);
								conn = c;
							}
							else if (((PropField)o).prop == PROP_RESTRICTED_COMPONENTS)
							{
								// Matched by identity with the restricted-components prop; its
								// editor needs the dedicated CompRestrictionConn.
								final CompRestrictionConn c = new CompRestrictionConn(data, ((PropField)o).prop, (CompRestrictionsEditor)((PropField)o).comp);
									c.setLive(false);
									conn = c;
							}
							else
							{
								// Every remaining field's component is cast to IValEditor, so a
								// new kind of field whose component is not one needs its own
								// branch above.
								final SelectionEditorPanel.ValEditorConn c =
									new SelectionEditorPanel.ValEditorConn(new CompElementActions.DefProp(((PropField)o).prop), (IValEditor)((PropField)o).comp);
								c.setLive(false);
								conn = c;
							}
							
							// Always null at this point, so each field gets a fresh IsLocalProp
							// for its own property.
							if (isLocalProp == null)
								isLocalProp = new IsLocalProp(fld.prop);

							// The checkbox connection writes local or inherited state through
							// IsLocalProp's undoable set.
							final SelectionEditorPanel.BoolPropConnection conn2 = new SelectionEditorPanel.BoolPropConnection(isLocalProp, fld.localCB);
							conn2.setLive(false);

							d_connections.add(new Pair<SelectionEditorPanel.BoolPropConnection, SelectionEditorPanel.IPropConnection>(conn2, conn));

							// The checkbox carries the label, so each row pairs label/checkbox on
							// the left with the editor on the right.
							helper.addRow(fld.localCB, fld.comp, 1.0, 0);
						}
					}
				}
				// Finishes the last tab; this needs at least one TabLbl in the list, or the helper
				// would still be null.
				helper.finalizeRows();
			}

			// The tabbed pane is the dialog's only content.
			getDialogPane().add(pane);
		}

		/**
		 * Binds both the checkbox and the value connection of every row to the same objects, so
		 * the dialog opens showing their current state.
		 */
		public void load(Collection<ICompElement> objects)
		{
			for (final Iterator<?> i = d_connections.iterator(); i.hasNext();)
			{
				final Pair p = (Pair)i.next();
				((SelectionEditorPanel.BoolPropConnection)p.v1).bind(objects);
				((SelectionEditorPanel.IPropConnection)p.v2).bind(objects);
			}
		}

		/**
		 * All changes go into one undo group while data updates are paused. For each row the local
		 * flag is committed first, and the value only if the checkbox is then selected. Making a
		 * property local first copies the inherited value, which the value commit then overwrites.
		 * An unchecked row reverts to inherited and its edited value is dropped.
		 */
		public void save(Collection<ICompElement> objects)
		{
			final MerlinData data = MerlinApp.getApp().getData();
			data.pauseUpdates();
			Undo.begin(Intl.intl("Edit Advanced Occ Params"));

			for (final Iterator<?> i = d_connections.iterator(); i.hasNext();)
			{
				final Pair p = (Pair)i.next();

				((SelectionEditorPanel.BoolPropConnection)p.v1).commit();
				if (((SelectionEditorPanel.BoolPropConnection)p.v1).getControl().isSelected())
					((SelectionEditorPanel.IPropConnection)p.v2).commit();
			}

			// The undo group is closed before updates resume, so listeners see the finished edit.
			Undo.end(data);
			data.resumeUpdates();
		}

		/**
		 * A distinct type separates tab titles from plain String items, which the layout loop
		 * treats as group titles.
		 */
		private static class TabLbl
		{
			public final String lbl;
			public TabLbl(String lbl) {  this.lbl = lbl;  }
		}
	}

	/**
	 * Holds two buttons: "More..." opens AdvancedDlg for the bound objects, and "Reset..." removes
	 * every locally defined profile property from them after a confirmation.
	 */
	private static class AdvancedPnl extends SelectionEditorPanel.EditorPanel
	{
		private final JButton d_advancedPropsBtn, d_resetPropsBtn;
		/**
		 * Empty until bind, and again after release, so the buttons then act on nothing.
		 */
		private Collection<ICompElement> d_currObjs = Collections.emptyList();

		public AdvancedPnl()
		{
			d_advancedPropsBtn = new JButton(Intl.intl("More..."));
			d_advancedPropsBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{  editAdvanced();  }
				});

			d_resetPropsBtn = new JButton(Intl.intl("Reset..."));
			d_resetPropsBtn.setToolTipText(Intl.intl("Clear customized parameters"));
			d_resetPropsBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Any answer other than Yes, including closing the box, cancels the reset.
						if(JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedPnl.this), 
														 Intl.intl("Are you sure you want to clear all customized parameters?"), 
														 Intl.intl("Clear Custom Parameters?"), 
														 JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
							return;
						
						resetParams();
					}
				});

			GridBagHelper helper = new GridBagHelper(this);
			helper.addRow(d_advancedPropsBtn, 1.0, 0);
			helper.addRow(d_resetPropsBtn, 1.0, 0);
		}

		@Override public void bind(Collection<ICompElement> objects)
		{
			super.bind(objects);
			// Kept as a private copy, so the dialog and reset use the selection as it was at bind
			// time.
			d_currObjs = new ArrayList<ICompElement>(objects);
			
			updateEnabled();
		}

		@Override public void release()
		{
			super.release();
			d_currObjs = Collections.emptyList();
		}

		/**
		 * Any data event recomputes the reset button state, since local properties may have been
		 * added or removed.
		 */
		@Override public void update(Events e)
		{  updateEnabled();  }

		private void updateEnabled()
		{
			// Reset is offered only when at least one selected agent, direct or behind a Proxy,
			// has a locally defined property.
			d_resetPropsBtn.setEnabled(!getResetAgents(d_currObjs).isEmpty());
		}

		/**
		 * A new dialog is built each time, so its field list and isFP() check reflect the current
		 * application state. Changes are saved only when the dialog returns 1.
		 */
		protected void editAdvanced()
		{
			final AdvancedDlg dlg = new AdvancedDlg(MerlinApp.getApp().getActiveFrame());

			dlg.load(d_currObjs);

			if (dlg.doModal() == 1)
			{
				dlg.save(d_currObjs);
			}
		}

		/**
		 * Collects agents with at least one local property, both directly and through Proxies that
		 * wrap an EgressAgent. With no such proxies the direct list is returned as is. Otherwise
		 * both go into an identity set that keeps insertion order, so an agent reached both ways
		 * appears once.
		 */
		private static Collection<EgressAgent> getResetAgents(Collection<ICompElement> comps)
		{
			final Collection<EgressAgent> agents = MerlinUtil.flatten(comps, EgressAgent.class,
																	  new Predicate<EgressAgent>()
																	  {
																		  public boolean test(EgressAgent a)
																		  {  return a.getProfile().getNumLocal() != 0;  }
																	  });
			final Collection<Proxy> proxies = MerlinUtil.flatten(comps, Proxy.class,
																 new Predicate<Proxy>()
																 {
																	 public boolean test(Proxy p)
																	 {
																		 final ICompElement e = p.getObj();
																		 if (e instanceof EgressAgent)
																			 return ((EgressAgent)e).getProfile().getNumLocal() != 0;
																		 return false;
																	 }
																 });

			if (proxies.isEmpty())
				return agents;

			final Set<EgressAgent> pe = new LinkedIdentityHashSet<EgressAgent>(agents);
			for (final Iterator<Proxy> i = proxies.iterator(); i.hasNext();)
			{
				Proxy p = i.next();
				// The proxy predicate only admitted proxies wrapping an EgressAgent, so this cast
				// holds.
				pe.add((EgressAgent)p.getObj());
			}
			return pe;
		}
		
		/**
		 * Removes every locally defined prop in ALL_PROPS from each agent, inside one undo group
		 * while updates are paused.
		 */
		protected void resetParams()
		{
			MerlinData data = MerlinApp.getApp().getData();
			data.pauseUpdates();

			Collection<EgressAgent> agents = getResetAgents(d_currObjs);

			Undo.begin(Intl.intl("Reset Occupant Params"));
			// Recorded before any removal, so undo can put back the agents' state from before the
			// reset.
			Undo.insertUndoEntry_restore(data, agents);
			for(EgressAgent agent : agents)
				for(IPropertySet.Prop<?> prop : OccProfile.ALL_PROPS)
					if(agent.getProfile().isDefinedLocally(prop))
						agent.removeProfileProp(prop);
			Undo.end(data);
			data.resumeUpdates();
		}
	}

	/**
	 * Binds a CompRestrictionsEditor to a restrictions property. Values not of type
	 * CompRestrictions are shown as mixed, and the editor's committed value, possibly null, is
	 * written to the whole selection.
	 */
	private static class CompRestrictionConn extends SelectionEditorPanel.APropConnection<CompRestrictionsEditor>
	{
		private MerlinData md;
		
		public CompRestrictionConn(MerlinData md, Object prop, CompRestrictionsEditor c)
		{
			super(new CompElementActions.DefProp(prop), c);
			this.md = md;
		}
		
		@Override public void setProp(Object prop, Collection<? extends ICompElement> objects, CompRestrictionsEditor control)
		{
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Component Restrictions"), (CompElementActions.IObjectProp)prop, objects, control.commit());
		}

		@Override public void initFromProp(Object prop, Collection<? extends ICompElement> objects, CompRestrictionsEditor control)
		{
			final Object o = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objects);
			// Results that are not CompRestrictions, such as an aggregate over differing objects,
			// reach init as null and show <mixed>.
			control.init(o instanceof CompRestrictions ? (CompRestrictions)o : null);
			// Cleared after init so loading a value does not count as an edit.
			control.setModified(false);
		}
	}
	
	
	
	/**
	 * Binds a ShapeEditor to PROP_SHAPE with its own modified flag. It registers itself with the
	 * editor, and editModel handles an edit: it marks the value modified, notifies via
	 * onControlChanged, and then reloads from the property, which clears the flag again.
	 */
	public static class ShapePropConn extends SelectionEditorPanel.APropConnection<ShapeEditor>
	{
		private boolean d_modified;
		
		private ShapeEditor d_shapeEditor;

		public ShapePropConn(ShapeEditor se)
		{
			super(new CompElementActions.DefProp(PROP_SHAPE), se);
			d_shapeEditor = se;
			d_shapeEditor.addConnection(this);
			d_modified = false;
		}
		
		
		public void editModel(OccShape model)
		{
			d_modified = true;
			onControlChanged();
			// Reloading runs initFromProp, which ends by resetting the modified flag to false.
			initFromProp();
		}
		
		/**
		 * The control argument is ignored; the flag lives in the connection, not in the button.
		 */
		protected boolean isModified(HTMLBtn control)
		{
			return d_modified;
		}
		
		protected void setModified(HTMLBtn control, boolean b)
		{
			 d_modified = b;
		}

		@Override public void setProp(Object prop, Collection<? extends ICompElement> objects, ShapeEditor c)
		{
			// Reads from the stored editor, the same object that is passed in as c.
			OccShape occShape = d_shapeEditor.getValue();
			SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Shape"), (CompElementActions.IObjectProp)prop, objects, occShape);

		}

		@Override public void initFromProp(Object prop, Collection<? extends ICompElement> objects, ShapeEditor c)
		{
			final Object o = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objects);
			// Markers for differing or unsupported values, and any other value that is not an
			// OccShape, all clear the editor to null.
			if((o == ICompElement.NON_UNIFORM) || (o == ICompElement.NOT_SUPPORTED))
			{
				c.setValue(null);
			}
			else if(o instanceof OccShape)
				c.setValue((OccShape)o);
			else
			{
				c.setValue(null);
			}
			setModified(c, false);
		}
	}

	/**
	 * Binds an AvatarEditor to PROP_OCCMODEL; every value change in the editor is reported through
	 * onControlChanged.
	 */
	private static class ModelPropConn<ObjT> extends SelectionEditorPanel.APropConnection<AvatarEditor>
	{
		public ModelPropConn(AvatarEditor c)
		{
			super(new CompElementActions.DefProp(PROP_OCCMODEL), c);
			c.addValueListener(e -> onControlChanged());
		}

		@Override public void setProp(Object prop, Collection<? extends ICompElement> objects, AvatarEditor c)
		{
			final Property<IUrn<IAvatar>> p = c.getValue();
			// A non-uniform (mixed) editor value writes nothing, so untouched mixed selections
			// keep their models.
			if (!p.isUniform())
				return;
			final List<IAvatar> u = new ArrayList<IAvatar>();
			p.get().getUnique(u);
			// A uniform urn is expected to hold at least one avatar; only the first unique one is
			// stored.
			assert !u.isEmpty();
			final IAvatar model = u.get(0);
			SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Model"), (CompElementActions.IObjectProp)prop, objects, model);
		}

		@Override public void initFromProp(Object prop, Collection<? extends ICompElement> objects, AvatarEditor c)
		{
			final Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objects);
			// An IAvatar, or null, becomes a one-element urn, which may hold null. Any other
			// result, such as a mixed-value marker, is shown as non-uniform.
			c.setValue(val instanceof IAvatar || val == null ? Property.of(new Urn(new IAvatar[] { (IAvatar)val })) : Property.nonUniform());
			c.setModified(false);
		}
	}

	/**
	 * Binds a ColorButton, as an Observer, to the color property through ColorProp, so the button
	 * works with Color while the stored value is a Point3f.
	 */
	private static class ColorPropConn extends SelectionEditorPanel.APropConnection<ColorButton> implements Observer
	{
		public ColorPropConn(ColorButton b)
		{
			super(new ColorProp(), b);
			// The placeholder text shows until a color is set.
			b.setText(Intl.intl("<multiple>"));
			b.addObserver(this);

			// narrow the horizontal margins around the color icon
			final Insets ins = b.getMargin();
			b.setMargin(new Insets(ins.top, 3, ins.bottom, 3));
		}

		@Override public void update(Observable o, Object arg)
		{  onControlChanged();  }

		@Override public void initFromProp(Object prop, Collection<? extends ICompElement> objects, ColorButton c)
		{
			final Object o = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objects);
			// Any result that is not a Color, such as a mixed marker, sets no color.
			c.setColor(o instanceof Color ? (Color)o : null);
			c.setModified(false);
		}

		@Override public void setProp(Object prop, Collection<? extends ICompElement> objects, ColorButton c)
		{
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occ. Color"), (CompElementActions.IObjectProp)prop, objects, c.getColor());
		}
	}

	/**
	 * Wrapper for PROP_COLOR that converts to/from Color.
	 */
	private static class ColorProp implements CompElementActions.IObjectProp<ICompElement, java.awt.Color>
	{
		/**
		 * Reads and writes the stored Point3f form of the color.
		 */
		private final CompElementActions.IObjectProp<ICompElement, Point3f> d_baseProp;

		public ColorProp()
		{  d_baseProp = new CompElementActions.DefProp(PROP_COLOR);  }
		
		/**
		 * Point3f components are read as float red, green and blue, which java.awt.Color requires
		 * to lie in 0..1. For example (1, 0.5, 0) becomes RGB (255, 128, 0). Results that are not
		 * a Point3f pass through unchanged.
		 */
		public Object get(MerlinData data, Collection<? extends ICompElement> objects)
		{
			final Object o = d_baseProp.get(data, objects);
			if (o instanceof Point3f)
			{
				final Point3f c = (Point3f)o;
				return new java.awt.Color(c.x, c.y, c.z);
			}
			return o;
		}

		/**
		 * Components come from the color's own color space and alpha is dropped. For example RGB
		 * (255, 128, 0) is stored as about (1.0, 0.502, 0.0).
		 */
		public void set(MerlinData data, Collection<? extends ICompElement> objects, java.awt.Color c)
		{
			float[] fc = new float[3];
			c.getColorComponents(fc);

			Point3f pc = new Point3f(fc);

			d_baseProp.set(data, objects, pc);
		}
	}

	/**
	 * Shows color, 3D model and initial orientation rows. For color and model, connect adds only
	 * the local-checkbox connection, so their value connections are added here. CurveField.connect
	 * adds both of its own.
	 */
	public static class ExtraPnl extends SelectionEditorPanel.EditorPanel
	{
		private final PropField<Point3f, ColorButton> d_color;
		private final PropField<IUrn<IAvatar>, AvatarEditor> d_model;
		private CurveField d_orient;

		public ExtraPnl()
		{
			d_color = new PropField<Point3f, ColorButton>(PROP_COLOR, new ColorButton(1), Intl.intl("Color:"), Intl.intl("Color used to draw occupants"));
			d_color.connect(this);
			addConnection(new ColorPropConn(d_color.comp));

			d_model = new PropField<IUrn<IAvatar>, AvatarEditor>((IPropertySet.Prop)PROP_OCCMODEL, new AvatarEditor(MerlinUtil.getOccAvatarDir(), 2), Intl.intl("3D Model:"), Intl.intl("3D model used to show this occupant."));
			d_model.connect(this);
			addConnection(new ModelPropConn<IAvatar>(d_model.comp));

			d_orient = new CurveField(PROP_INIT_ORIENT, 7, Intl.intl("Orientation:"), Intl.intl("Initial orientation in degrees from positive x axis counter-clockwise"));
			d_orient.connect(this);

			final GridBagHelper h = new GridBagHelper(this);
			// Tighter spacing between the three rows.
			h.d_rowSpace = 2;
			h.addRow(d_color.localCB, d_color.comp, 1.0, 0);
			h.addRow(d_model.localCB, d_model.comp, 1.0, 0);
			h.addRow(d_orient.localCB, d_orient.comp, 1.0, 0);
		}
	}

	/**
	 * Lets a combo box of two strings edit a Boolean property. With invert set, the mapping is
	 * flipped in both directions, so reads and writes stay consistent. For example, with invert
	 * true a stored true shows as the uncheck string, and choosing the check string stores false.
	 */
	private static class BoolToStrProp implements CompElementActions.IObjectProp<ICompElement, String>
	{
		private final String d_checkStr, d_uncheckStr;
		private final CompElementActions.IObjectProp<ICompElement, Boolean> d_boolProp;
		private final boolean d_invert;

		public BoolToStrProp(CompElementActions.IObjectProp<ICompElement, Boolean> booleanProp,
							 String checkStr, String uncheckStr,
							 boolean invert)
		{
			d_boolProp = booleanProp;
			d_checkStr = checkStr;
			d_uncheckStr = uncheckStr;
			d_invert = invert;
		}

		public void set(MerlinData data, Collection<? extends ICompElement> objects, String value)
		{
			// Any value other than the check string, including null, counts as false before the
			// inversion.
			Boolean b = d_checkStr.equals(value);

			if (d_invert)
				b = !b;
			
			d_boolProp.set(data, objects, b);
		}
		
		public Object get(MerlinData data, Collection<? extends ICompElement> objects)
		{
			final Object b = d_boolProp.get(data, objects);
				
			if (b instanceof Boolean)
			{
				boolean bb = ((Boolean)b).booleanValue();

				if (d_invert)
					bb = !bb;

				return bb ? d_checkStr : d_uncheckStr;
			}
			// Results that are not Boolean, such as mixed-value markers, are returned unchanged
			// for the combo to show.
			return b;
		}
	}

	/**
	 * The combo offers exactly two entries, the check string first, and edits the property through
	 * its BoolToStrProp.
	 */
	private static class BooleanField extends PropField<IUrn<Boolean>, guiComboBox<String>>
	{
		private final BoolToStrProp d_b2strProp;

		public BooleanField(OccProfile.Prop<IUrn<Boolean>> prop,
							String checkStr, String uncheckStr,
							boolean invert,
							String desc, String longDesc)
		{
			super(prop, new guiComboBox<String>(new String[] { checkStr, uncheckStr }), desc, longDesc);
			d_b2strProp = new BoolToStrProp(new CompElementActions.DefProp(prop), checkStr, uncheckStr, invert);
		}

		/**
		 * AdvancedDlg does not call this; it builds its own connections from getProp().
		 */
		@Override public void connect(SelectionEditorPanel.EditorPanel panel)
		{
			super.connect(panel);
			panel.addConnection(new SelectionEditorPanel.ComboPropConn(d_b2strProp, this.comp));
		}
		
		public BoolToStrProp getProp() {  return d_b2strProp;  }
	}

	/**
	 * Shows priority, maximum speed and shape rows, each with its local checkbox and a value
	 * connection.
	 */
	public static class PropsPnl extends SelectionEditorPanel.EditorPanel
	{
		private final PropField<Urn<Integer>, guiIntField> d_priority =
			new PropField<Urn<Integer>, guiIntField>(PROP_PRIORITY_LEVEL, new guiIntField(IntVR.above(0, true)),
													 Intl.intl("Priority:"), Intl.intl("Occupant priority - higher values indicate higher priority"));
		private final CurveField d_speed;
		private PropField<OccShape, ShapeEditor> d_shapeEditor;

		public PropsPnl()
		{
			d_priority.connect(this);
			// The priority value is read and written as an integer through a plain DefProp on the
			// field's prop.
			addConnection(new SelectionEditorPanel.IntPropConn(new CompElementActions.DefProp(d_priority.prop), d_priority.comp));

			d_speed = new CurveField(PROP_MAXVEL, 5, Intl.intl("Speed:"), Intl.intl("Maximum velocity"));
			d_speed.connect(this);
			
			d_shapeEditor = new PropField<OccShape, ShapeEditor>((IPropertySet.Prop)PROP_SHAPE, new ShapeEditor(getComm(), VerboseCurveEditor.OPT_CONSTANT), Intl.intl("Shape:"), guiUtil.encodeToHtmlLabel(Intl.intl("Shape of the occupant.")));
			d_shapeEditor.connect(this);
			// The shape value goes through ShapePropConn, which tracks its own modified state.
			addConnection(new ShapePropConn(d_shapeEditor.comp));
			
			final GridBagHelper h = new GridBagHelper(this);
			h.d_rowSpace = 2;
			h.addRow(d_priority.localCB, d_priority.comp, 1.0, 0);
			h.addRow(d_speed.localCB, d_speed.comp, 1.0, 0);
			h.addRow(d_shapeEditor.localCB, d_shapeEditor.comp, 1.0, 0);
		}
	}
	
	/**
	 * Edits the parent profile and the behavior of the selection through two combo boxes, with no
	 * local checkboxes.
	 */
	public static class DefPanel extends SelectionEditorPanel.EditorPanel 
	{
		private final guiComboBox<OccProfile> d_cbProfiles;
		private final guiComboBox<Behavior> d_behaviorCB;
		
		public DefPanel(final MerlinData data)
		{
			d_cbProfiles = new MerlinComboBox(data, OccProfile.class);
			{
				final SelectionEditorPanel.ComboPropConn<ICompElement, OccProfile> comboConnection =
					new SelectionEditorPanel.ComboPropConn<ICompElement, OccProfile>(Intl.intl("Edit Base Profile"),
																					 new CompElementActions.DefProp(PROP_PROF_PARENT),
																					 d_cbProfiles);
				// Besides being added as a panel connection, each combo connection observes the
				// data's events.
				data.getEvents().addObserver(comboConnection);
				addConnection(comboConnection);
			}
			
			d_behaviorCB = new MerlinComboBox(data, Behavior.class);
			{
				final SelectionEditorPanel.ComboPropConn<ICompElement, Behavior> comboConnection =
						new SelectionEditorPanel.ComboPropConn<ICompElement, Behavior>(Intl.intl("Edit Behavior"),
																						 new CompElementActions.DefProp(EgressAgent.BEHAVIOR),
																						 d_behaviorCB);
					data.getEvents().addObserver(comboConnection);
					addConnection(comboConnection);
			}
			
			final GridBagHelper h = new GridBagHelper(this);
			h.addRow(Intl.intl("Profile:"), d_cbProfiles, 1.0, 0);
			h.addRow(Intl.intl("Behavior:"), d_behaviorCB, 1.0, 0);
		}
	}


	/**
	 * A unit-aware number field for a curve-valued profile property; the unit index picks the
	 * field's unit.
	 */
	private static class CurveField extends PropField<ICurve, MerlinUDF>
	{
		public CurveField(OccProfile.Prop<ICurve> prop, int unitIndex, String desc, String longDesc)
		{
			super(prop, new MerlinUDF(unitIndex), desc, longDesc);
		}

		@Override public void connect(SelectionEditorPanel.EditorPanel panel)
		{
			super.connect(panel);
			// Adds the value connection after super.connect has added the local-checkbox one.
			panel.addConnection(new SelectionEditorPanel.UDPropConnection(new CompElementActions.DefProp(this.prop), this.comp));
		}
	}

	/**
	 * Makes a property inherited on the given agents. Each agent's local value is saved before it
	 * is removed, and the returned MakeLocalUndoOp restores exactly those values.
	 */
	private static class MakeInheritUndoOp implements Undo.UndoOp
	{
		private final EgressAgent[] d_objs;
		private final IPropertySet.Prop<?> d_prop;
		private MakeInheritUndoOp(EgressAgent[] objs, IPropertySet.Prop<?> prop)
		{
			d_objs = objs;
			d_prop = prop;
		}

		@Override public Undo.UndoOp perform(MerlinSelectionModel sel)
		{
			final Object[] vals = new Object[d_objs.length];
			for (int i=0; i<d_objs.length; i++)
			{
				final EgressAgent o = d_objs[i];
				// Precondition: every agent must still define the property locally.
				assert o.getProfile().isDefinedLocally(d_prop);
				vals[i] = o.getProfileProp(d_prop);
				o.removeProfileProp(d_prop);
			}
			return new MakeLocalUndoOp(d_objs, d_prop, vals);
		}
	}

	/**
	 * Makes a property local on the given agents. A fresh op copies the value each agent currently
	 * sees into a local definition. When built by MakeInheritUndoOp it instead restores the saved
	 * values. Its inverse is always a MakeInheritUndoOp on the same agents.
	 */
	private static class MakeLocalUndoOp implements Undo.UndoOp
	{
		/**
		 * A private object, so no real property value, null included, can be confused with it
		 * under ==.
		 */
		private static final Object UNINITIALIZED = new Object();

		private final EgressAgent[] d_objs;
		private final Object[] d_makeLocalVals;
		private final IPropertySet.Prop<?> d_prop;

		private MakeLocalUndoOp(EgressAgent[] objs, IPropertySet.Prop<?> prop)
		{  this(objs, prop, newArray(objs.length, UNINITIALIZED));  }

		private MakeLocalUndoOp(EgressAgent[] objs, IPropertySet.Prop<?> prop, Object[] vals)
		{
			d_objs = objs;
			d_prop = prop;
			d_makeLocalVals = vals;
		}

		@Override public Undo.UndoOp perform(MerlinSelectionModel sel)
		{
			for (int i=0; i<d_objs.length; i++)
			{
				final EgressAgent o = d_objs[i];
				assert !o.getProfile().isDefinedLocally(d_prop);

				// A saved value may itself be null; only the sentinel means the value was never
				// captured.
				Object v = d_makeLocalVals[i];
				if (v == UNINITIALIZED)
					v = o.getProfileProp(d_prop);
				o.setProfileProp(d_prop, v);
			}
			return new MakeInheritUndoOp(d_objs, d_prop);
		}
	}

	/**
	 * Exposes whether a profile property is defined locally as a Boolean property, and turns a
	 * write into an undoable make-local or make-inherit operation. Only agents whose current state
	 * differs from the requested one are touched, whether selected directly or through a Proxy.
	 */
	private static class IsLocalProp<T> extends CompElementActions.DefProp<ICompElement, Boolean>
	{
		public IsLocalProp(IPropertySet.Prop<T> prop)
		{  super(new OccProfile.IsLocalProp<T>(prop));  }

		@Override public void set(final MerlinData data, Collection<? extends ICompElement> comps, final Boolean newVal)
		{
			final OccProfile.IsLocalProp<T> ilp = (OccProfile.IsLocalProp<T>)this.getProp();
			final Collection<EgressAgent> agents =
				MerlinUtil.flatten(comps, EgressAgent.class,
								   new Predicate<EgressAgent>()
								   {
									   public boolean test(EgressAgent a)
									   {
										   final boolean currLocal = a.getProfile().isDefinedLocally(ilp.prop);
										   // With newVal true only agents not yet local qualify;
										   // with false only those currently local.
										   return newVal ? !currLocal : currLocal;
									   }
								   });
			final Collection<Proxy> proxies = MerlinUtil.flatten(comps, Proxy.class,
																 new Predicate<Proxy>()
																 {
																	 public boolean test(Proxy p)
																	 {
																		 final ICompElement e = p.getObj();
																		 if (e instanceof EgressAgent)
																		 {
																			 final boolean currLocal = ((EgressAgent)e).getProfile().isDefinedLocally(ilp.prop);
																			 return newVal ? !currLocal : currLocal;
																		 }
																		 return false;
																	 }
																 });

			// A merged set is built only when proxies contribute, so an agent reached both
			// directly and through a proxy is changed once.
			Set<EgressAgent> pe = null;
			if (!proxies.isEmpty())
			{
				pe = new LinkedIdentityHashSet<EgressAgent>(agents);
				for (final Iterator<Proxy> i = proxies.iterator(); i.hasNext();)
				{
					Proxy p = i.next();
					pe.add((EgressAgent)p.getObj());
				}
			}
				
			final EgressAgent[] baseObjs = (pe != null) ? pe.toArray(new EgressAgent[pe.size()]) : agents.toArray(new EgressAgent[agents.size()]);

			// The chosen op runs immediately, and the op it returns, its inverse, is what goes on
			// the undo stack.
			final Undo.UndoOp undoOp = (newVal) ? (Undo.UndoOp)new MakeLocalUndoOp(baseObjs, ilp.prop)
				: new MakeInheritUndoOp(baseObjs, ilp.prop);

			// add to the undo system and execute
			Undo.begin(Intl.intl("Set Property"));
			// With no qualifying agents the arrays are empty and perform changes nothing, but an
			// entry is still inserted.
			Undo.insertEntry(data, undoOp.perform(data.selection));
			Undo.end(data);
		}
	}

	/**
	 * Groups a property with a multi-state checkbox that shows the label and tooltip and a value
	 * editor component; LinkStatus.link ties the two together. Subclasses and callers add the
	 * value connection; connect adds only the local-state one.
	 */
	private static class PropField<PropT, CompT extends java.awt.Component>
	{
		public final IPropertySet.Prop<PropT> prop;
		public final guiMultiStateCheckBox localCB;
		public final CompT comp;

		public PropField(IPropertySet.Prop<PropT> prop, CompT comp, String desc, String longDesc)
		{
			this.prop = prop;
			localCB = new guiMultiStateCheckBox(desc, false);
			localCB.setToolTipText(longDesc);
			this.comp = comp;
			LinkStatus.link(localCB, comp);
		}

		/**
		 * Unwraps an IValEditor to its component; the cast to CompT is unchecked.
		 */
		public PropField(IPropertySet.Prop<PropT> prop, IValEditor<PropT> editor, String desc, String longDesc)
		{  this(prop, (CompT)editor.getComponent(), desc, longDesc);  }

		/**
		 * Binds the checkbox to whether the property is defined locally on the panel's bound
		 * objects.
		 */
		public void connect(SelectionEditorPanel.EditorPanel panel)
		{  panel.addConnection(new SelectionEditorPanel.BoolPropConnection(new IsLocalProp<PropT>(prop), localCB));  }
	}
}
