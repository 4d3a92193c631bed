/*
 * Builds the occupant-source property editor as three stacked panels. The first holds flow rate
 * and the enforce-flow-rate flag. The second holds the profile, behavior and component choices.
 * The third holds the movement-group proportion and template distribution. Each control is tied to
 * an OccSourceObj property by a connection object. initFromProp reads the property across the
 * selected elements and fills the control, then clears its modified flag. When the control
 * changes, it calls onControlChanged, and setProp writes the value to every selected element
 * through setPropRecursive, under an undo label. Connections are added after their controls exist,
 * because their constructors attach listeners to those controls.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.value.IFunction1d;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.value.AValEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.util.Property;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class OccSourcePanel {
	/**
	 * The first three are inner panels nested inside the master panels; getPanels returns only the
	 * three master panels.
	 */
	private SelectionEditorPanel.EditorPanel 	d_flowRatePnl,
												d_profilesDistPnl,
												d_behaviorsDistPnl,
												d_masterPanel1,
												d_masterPanel2,
												d_masterPanel3;
	private CompPanel d_componentPanel;
	
	public
	OccSourcePanel(MerlinData data) {
		d_flowRatePnl = new SelectionEditorPanel.EditorPanel();
		// A nullable function editor whose default comes from PROP_FLOW_RATE.defVal. Its component
		// is later cast to MultiValEditor, so the factory must return that type for the flow-rate
		// connection to work.
		IValEditor flowRateCtrl = Function1dEditorFactory.nullable(
									OccSourceObj.PROP_FLOW_RATE, 
									false, 
									"", 
									null, 
									() -> (IFunction1d) OccSourceObj.PROP_FLOW_RATE.defVal,
									3);
		new GridBagHelper(d_flowRatePnl).addRow(new Object[] { flowRateCtrl });
		
		d_profilesDistPnl = new SelectionEditorPanel.EditorPanel();
		// Offers OccProfile entries from data.profiles as a distribution; the behavior editor
		// below does the same with data.behaviors and Behavior.
		DistributionEditor profileEditor = new DistributionEditor<>(
													data,
													Intl.intl("Profile"),
													data.profiles,
													OccProfile.class,
													null);
		new GridBagHelper(d_profilesDistPnl).addRow(new Object[] { profileEditor, 1.0, 2 });
		
		
		d_behaviorsDistPnl = new SelectionEditorPanel.EditorPanel();
		DistributionEditor behaviorEditor = new DistributionEditor<>(
													data,
													Intl.intl("Behavior"),
													data.behaviors,
													Behavior.class,
													null);
		new GridBagHelper(d_behaviorsDistPnl).addRow(new Object[] { behaviorEditor, 1.0, 2 });
		
		
		String yes = Intl.intl("Yes");
		String no = Intl.intl("No");
		// The same localized yes/no strings are also passed to BoolConn, which compares the
		// selected item with yes to decide the stored boolean.
		guiComboBox<String> cbox = new guiComboBox<>(Arrays.asList(yes, no));
		
		Dimension dim = cbox.getPreferredSize();
		// Widens the combo box 5 pixels past its preferred size.
		dim.width += 5;
		cbox.setPreferredSize(dim);
		
		
		
		//Row 1
		guiLabel enforceFlowRateLabel = new guiLabel(Intl.intl("Enforce Flow Rate:"));
		enforceFlowRateLabel.setToolTipText(Intl.intl("If true occupants will be created even if there is not enough free space"));
		
		
		//Row 2
		guiLabel component = new guiLabel(Intl.intl("Component:"));
		d_componentPanel = new CompPanel(data, component);
		
		//Row 3
		guiLabel proportGroupsLabel = new guiLabel(Intl.intl("Proportion of Movement Groups:"));
		proportGroupsLabel.setToolTipText(Intl.intl("Movement Groups are created according to the Movement Group Template Distribution"));
		// The proportion starts at 10 and is range-checked between 0 and 100.
		final MerlinUDF proportionGroupsValue = new MerlinUDF(10, 
				DoubleVR.between(0.0, 100.0, true, true)); //TODO what is the unit
		
		guiLabel distribLabel = new guiLabel(Intl.intl("Movement Group Template:"));
		DistributionEditor distribEditor = new DistributionEditor<>(
				data,
				Intl.intl("Movement Group Template"),
				data.occGroupTypes,
				OccGroupTypeObj.class,
				null);
		
		d_masterPanel1 = new SelectionEditorPanel.EditorPanel();
		d_masterPanel2 = new SelectionEditorPanel.EditorPanel();
		d_masterPanel3 = new SelectionEditorPanel.EditorPanel();
		
		{
			GridBagHelper ghelp = new GridBagHelper(d_masterPanel1);
			ghelp.addRow(new Object[] { Intl.intl("Flow Rate:"), d_flowRatePnl });
			ghelp.addRow(new Object[] { enforceFlowRateLabel, cbox });
		} // Row 0.
		
		{
			GridBagHelper ghelp = new GridBagHelper(d_masterPanel2);
			// Only this panel sets a row spacing of 1 and calls finalizeRows.
			ghelp.d_rowSpace = 1;
			ghelp.addRow(new Object[] { Intl.intl("Profile:"), d_profilesDistPnl });
			ghelp.addRow(new Object[] { Intl.intl("Behavior:"), d_behaviorsDistPnl });
			ghelp.addRow(new Object[] { component, d_componentPanel });
			ghelp.finalizeRows();
		} // Row 1.
		
		
		{
			GridBagHelper ghelp = new GridBagHelper(d_masterPanel3);
			ghelp.addRow(new Object[] { proportGroupsLabel, proportionGroupsValue });
			ghelp.addRow(new Object[] { distribLabel, distribEditor });
		} // Row 2.
		
		{
			// The flow-rate connection builds its own PROP_FLOW_RATE key, so none is passed here.
			d_masterPanel1.addConnection(new OccSourceFlowrateConn((MultiValEditor<IFunction1d>)flowRateCtrl.getComponent()));
			
			// Ties the Yes/No combo box to PROP_ENFORCE_FLOWRATE, stored as a boolean urn.
			d_masterPanel1.addConnection(new BoolConn(
					new CompElementActions.DefProp<>(OccSourceObj.PROP_ENFORCE_FLOWRATE),
					cbox,
					yes,
					no,
					Intl.intl("Set Enforce Flow Rate")));
			
			d_masterPanel2.addConnection(new OccSourceDistConn(
					new CompElementActions.DefProp<>(OccSourceObj.PROP_PROFILE_DIST), 
					profileEditor, 
					Intl.intl("Set Occupant Source Profile Distribution")));
			
			d_masterPanel2.addConnection(new OccSourceDistConn(
					new CompElementActions.DefProp<>(OccSourceObj.PROP_BEHAVIOR_DIST), 
					behaviorEditor, 
					Intl.intl("Set Occupant Source Behavior Distribution")));
			
			d_masterPanel2.addConnection(new OccSourceCompConn(
					new CompElementActions.DefProp<>(OccSourceObj.PROP_COMPONENT), 
					d_componentPanel));
			
			d_masterPanel3.addConnection(new OccSourceDistConn(
					new CompElementActions.DefProp<>(OccSourceObj.PROP_GROUP_TEMPLATE_DIST),
					distribEditor,
					Intl.intl("Set Occupant Source Movement Group Template Distribution"))); 
			
			// The proportion field uses the generic unit-double connection rather than a custom
			// one.
			d_masterPanel3.addConnection(new SelectionEditorPanel.UDPropConnection(
					new CompElementActions.DefProp<>(OccSourceObj.PROP_GROUP_PROPORTION), 
					proportionGroupsValue));
		}

	} // ctor

	/**
	 * Returns a new fixed-size list each call, in the order flow rate, distributions, movement
	 * groups.
	 */
	public List<SelectionEditorPanel.EditorPanel> getPanels() { return Arrays.asList(d_masterPanel1, d_masterPanel2, d_masterPanel3); }

	private static
	class BoolConn extends SelectionEditorPanel.APropConnection<guiComboBox<String>> {

		private String yes;
		private String no;
		private String undoStr;

		public BoolConn(Object prop, guiComboBox<String> component, String yes, String no, String undoStr) {
			super(prop, component);
			this.yes = yes;
			this.no = no;
			this.undoStr = undoStr;
			
			component.addActionListener((evt) -> onControlChanged());
		}


		@Override
		public void setProp(Object prop,
								Collection<? extends ICompElement> elements,
								guiComboBox<String> component) {
			// Any selection other than yes writes an urn of false; the comparison uses string
			// content, not identity.
			IUrn<Boolean> prob;
			CompElementActions.IObjectProp<ICompElement, IUrn<Boolean>> propx = (CompElementActions.IObjectProp<ICompElement, IUrn<Boolean>>) prop;
			if(component.getSelectedItem().equals(yes)){
				prob = new Urn(true);
			} else {
				prob = new Urn(false);
			}
			SelectionEditorPanel.setPropRecursive(undoStr, propx , elements, prob);
		}

	

		@Override
		public void initFromProp(Object prop,
									Collection<? extends ICompElement> elements,
									guiComboBox<String> component) {
			CompElementActions.IObjectProp<ICompElement, IUrn<Boolean>> propx = (CompElementActions.IObjectProp<ICompElement, IUrn<Boolean>>) prop;
			// Reads the combined value for all selected elements from the application's current
			// data.
			Object value = propx.get(MerlinApp.getApp().getData(), elements);
			
		
			//	if uniform store INSTANCE of urn
			// if not uniform store the type ICompElement.NON_UNIFORM or ICompElement.NOT_SUPPORTED
		 	if (value == ICompElement.NON_UNIFORM || value == ICompElement.NOT_SUPPORTED) component.setSelectedItem(null) ; //TODO is this how "not uniform" is stored?
			else {				
				if(value instanceof IUrn<?>) {
					// The boolean is drawn from the urn with a fresh Random, and that drawn value
					// picks Yes or No.
					boolean cur = ((IUrn<Boolean>)value).getValue(new Random());
					if (cur) component.setSelectedItem(yes);
					else component.setSelectedItem(no);
				}
				
			}
			// Clears the modified flag after the programmatic fill, so the control starts
			// unmodified.
			component.setModified(false);
			
		} // initFromProp()

	
	}

	private static
	class OccSourceDistConn extends SelectionEditorPanel.APropConnection<AValEditor<IUrn<?>>> {

		private final String setPropMsg;

		public OccSourceDistConn(Object prop,AValEditor<IUrn<?>> component, String setPropMsg){
			super(prop, component);
			
			this.setPropMsg = setPropMsg;
			component.addValueListener((evt) -> onControlChanged());
		}


		@Override
		public void setProp(Object prop,
								Collection<? extends ICompElement> elements,
								AValEditor<IUrn<?>> component) {
			CompElementActions.IObjectProp<ICompElement, IUrn<?>> propx = (CompElementActions.IObjectProp<ICompElement, IUrn<?>>) prop;
			// Writes whatever urn the editor holds, null included, to every selected element.
			IUrn<?> value = component.getValue();
			SelectionEditorPanel.setPropRecursive(this.setPropMsg, propx , elements, value);
		}
	

		@Override
		public void initFromProp(Object prop,
									Collection<? extends ICompElement> elements,
									AValEditor<IUrn<?>> component) {
			CompElementActions.IObjectProp<ICompElement, IUrn<?>> propx = (CompElementActions.IObjectProp<ICompElement, IUrn<?>>) prop;
			Object value = propx.get(MerlinApp.getApp().getData(), elements);
			
			//TODO remove not supported and have it only when previous and editable true?
			if (value instanceof IUrn<?>) component.setValue((IUrn<?>)value);
			else component.setValue(null);
			
			component.setModified(false);
			
		} // initFromProp()

	
	}
	
	private static
	class OccSourceFlowrateConn extends SelectionEditorPanel.APropConnection<MultiValEditor<IFunction1d>> {
	
		//TODO do I need to store the undo string. I had one in OccSourceDistConn.
		
		public OccSourceFlowrateConn(MultiValEditor<IFunction1d> valueEditor){
			// Always bound to PROP_FLOW_RATE; the key passed back into setProp and initFromProp is
			// this one.
			super(new CompElementActions.DefProp<>(OccSourceObj.PROP_FLOW_RATE), valueEditor);
			
			valueEditor.addValueListener((evt) -> onControlChanged());
		}

		@Override
		public void setProp(Object prop,
								Collection<? extends ICompElement> elements,
								MultiValEditor<IFunction1d> valueEditor) {
			CompElementActions.IObjectProp<ICompElement, IFunction1d> propx = (CompElementActions.IObjectProp<ICompElement, IFunction1d>) prop;
			IFunction1d value = valueEditor.getValue();
			// An empty editor writes nothing, so the elements keep their current flow rates.
			if(value == null) return; //TODo what should I do here?
					
			SelectionEditorPanel.setPropRecursive(
					Intl.intl("Set Occ Source Flowrate"), //TODO undo only when it has occurred. This is only when text is present I think.
					propx,
					elements,
					value);	
		}
	

		@Override
		public void initFromProp(Object prop,
									Collection<? extends ICompElement> elements,
									MultiValEditor<IFunction1d> valueEditor) {
			CompElementActions.IObjectProp<ICompElement, IFunction1d> propx = (CompElementActions.IObjectProp<ICompElement, IFunction1d>) prop;
			Object value = propx.get(MerlinApp.getApp().getData(), elements);
			
			// Values that are neither a function nor one of the two markers leave the editor's
			// contents unchanged.
			if (value instanceof IFunction1d) valueEditor.setValue((IFunction1d)value);
			else if (value == ICompElement.NON_UNIFORM || value == ICompElement.NOT_SUPPORTED) valueEditor.setValue(null);//TODO is it enough if the one with smaller reset it?
			valueEditor.setModified(false);
			
		} // initFromProp()
	} // class OccSourceFlowrateConn
	
	private static
	class OccSourceCompConn extends SelectionEditorPanel.APropConnection<CompPanel> {
	
		
		public OccSourceCompConn(Object prop, CompPanel compPnl){
			super(prop, compPnl);
			
			// Fires only when the chooser commits a choice, not on every intermediate change.
			compPnl.componentChooser.addCommitAction(() -> onControlChanged());
		}
		
		@Override
		public void setProp(Object prop,
								Collection<? extends ICompElement> elements,
								CompPanel compPnl) {
			CompElementActions.IObjectProp<ICompElement, IEgressComp> propx = (CompElementActions.IObjectProp<ICompElement, IEgressComp>) prop;
			IEgressComp value = compPnl.getValue();
					
			SelectionEditorPanel.setPropRecursive(
					Intl.intl("Set Occupant Source Component"), //TODO undo only when it has occurred. This is only when text is present I think.
					propx,
					elements,
					value);	
		}

		@Override
		public void initFromProp(Object prop,
									Collection<? extends ICompElement> elements,
									CompPanel controlsCtx) {
			CompElementActions.IObjectProp<ICompElement, IEgressComp> propx = (CompElementActions.IObjectProp<ICompElement, IEgressComp>) prop;
			Object value = propx.get(MerlinApp.getApp().getData(), elements);
			
			Property<IEgressComp> valuex;
			// Only NON_UNIFORM becomes a non-uniform Property; every other value, null included,
			// is wrapped as a concrete component.
			if(Objects.equals(value, ICompElement.NON_UNIFORM)) valuex = Property.nonUniform();
			else {
				valuex = Property.of((IEgressComp)value);
			}
			
			// The chooser is disabled as soon as any selected source is a region source.
			boolean regionMode = elements.stream().anyMatch(elem -> elem instanceof OccSourceObj 
					&& ((OccSourceObj) elem).getType().equals(OccSourceObj.OccSourceType.REGION));
			
			// The value is set before the enabled state, so a region selection still shows the
			// shared component even though it cannot be changed.
			controlsCtx.setValue(valuex);
			controlsCtx.setEnabled(!regionMode);
			controlsCtx.setModified(false);
		}
	} // class OccSourceCompConn
	
	/**Consists of a Component chooser and a component label.*/
	private static class CompPanel	extends guiPanel {

		/**
		 * Lists IEgressComp objects from the model data.
		 */
		private final DiscreteChooser<IEgressComp> componentChooser;
		private guiLabel componentLabel;
		
		public CompPanel(MerlinData data, guiLabel compLabel){
			
			this.componentLabel = compLabel;
			Predicates.or(
					new TypeFilter(EgressDoor.class), //TODO replace with site links
					OccSourceObj.occsAllowedFilter());

			componentChooser = new DiscreteChooser<>(
					data,
					Intl.intl("Select Component"),
					IEgressComp.class,
					null);
			
			GridBagHelper ghelp = new GridBagHelper(this);
			ghelp.addRow(new Object[] { componentChooser });
		}
		
		public IEgressComp getValue() { 
			return componentChooser.getObj(); 
		}
		
		public void setValue(Property<IEgressComp> val) {
			componentChooser.setObj(val);
		}
		
		/**
		 * Shows or hides this panel together with its label, which sits in the parent grid rather
		 * than in this panel.
		 */
		private void setCompVisible(boolean visible) {
			this.setVisible(visible);
			componentLabel.setVisible(visible);
		}

	} // class CompPanel

}
