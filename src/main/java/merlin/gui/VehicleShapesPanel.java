/*
 * Edits one VehicleShape through two sets of controls. The first is a form with description,
 * height, 3d model, animation type and occupant offset. The second is a set of three point tables
 * (outline, pivot, attached occupant positions) mirrored by a zoomable 2D canvas. Each table
 * change flows through a table listener into the canvas's model-coordinate arrays and then into
 * checkForErrors, which writes any problem into the red label that validateData reads before
 * saving. Canvas clicks, drags and menu actions write back into the tables, so the tables hold the
 * data and the canvas redraws from them. A local undo/redo snapshots all three tables before each
 * canvas edit. commit writes every field into the shape inside one application undo entry under
 * the data write lock. init or initData must run with a non-null shape before canvas edits, since
 * that is where the local undo history is built.
 */
package merlin.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.BoundedStack;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Implements IEditor: init loads a VehicleShape into the widgets, commit writes them back, and
 * validateData refuses to save while the error label holds text.
 */
public class VehicleShapesPanel extends guiPanel implements IEditor<VehicleShape> {
		
	private String TITLE = Intl.intl("Vehicle Shapes");

	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final ValueField<UnitDouble> d_height;
	/**
	 * Outline vertices in model coordinates; savePoints from this table feeds the canvas, the area
	 * readout, validation and the undo snapshots.
	 */
	private final PolygonEditor d_vehicleShapeEditor;
	/**
	 * Positions of attached occupants; checkForErrors requires each to lie outside the outline and
	 * within MAX_NURSE_DIST of its nearest edge.
	 */
	private final PolygonEditor d_attachedAgentsSpotsEditor;
	/**
	 * Holds the pivot as its single row 0; the pivot listener, commit and the undo snapshots all
	 * read element 0.
	 */
	private final PointListEditor d_pivotEditor;
	private final guiComboBox<VehicleShape.AnimType> d_animType;
	private final AvatarEditor d_model;
	private final ValueField<UnitDouble> d_offsetx;
	private final ValueField<UnitDouble> d_offsety;
	private final ValueField<UnitDouble> d_offsetz;
	private final VehicleShape2DViewCanvas d_vehicleShapeView;
	private final guiLabel d_errorLbl;
	private final ImageIcon d_warnIcon;
	/**
	 * Canvas-level undo history, replaced on every initData with a non-null shape, so loading
	 * another shape discards earlier steps; it stays null until that first load.
	 */
	private VehicleShapeUndo d_undo;
	
	private JButton d_undoBtn, d_redoBtn;
	public final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
	public final Icon ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");

	private MerlinUDF d_areaField;

	private guiIntField d_corrOccField;
	
	/**
	 * Largest allowed distance from an attached position to the nearest outline edge, converted to
	 * Geometry.LENGTH_UNIT before each comparison.
	 */
	private static final UnitDouble MAX_NURSE_DIST = new UnitDouble(1.5, SI.METER);
	
	public VehicleShapesPanel() {

		setLayout(new GridBagLayout());

		d_name = new guiTextField();
		// Read-only: commit never writes PROP_NAME, so the name shown here cannot be changed from
		// this panel.
		d_name.setEditable(false);
		
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);
		
		d_height = MerlinValueFields.udFld(0);
		
		// Builds three identical six-column length fields for the X, Y and Z occupant offsets.
		Supplier<ValueField<UnitDouble>> offsetUdFldSupplier = () -> {
			ValueField<UnitDouble> udFld = MerlinValueFields.udFld(0);
			udFld.setColumns(6);
			return udFld;
		};
		d_offsetx = offsetUdFldSupplier.get();
		d_offsety = offsetUdFldSupplier.get();
		d_offsetz = offsetUdFldSupplier.get();
		
		d_animType = new guiComboBox<VehicleShape.AnimType>(VehicleShape.AnimType.values());
		// Shows BED and WHEELCHAIR under their localized names and any other constant as
		// "Default"; only the label text changes, the selected item is still the enum constant.
		d_animType.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				String animTypeStr;
				VehicleShape.AnimType animType = (VehicleShape.AnimType) value;
				switch(animType){
					case BED:
						animTypeStr = Intl.intl("Bed");
						break;
					case WHEELCHAIR:
						animTypeStr = Intl.intl("Wheelchair");
						break;
					default:
						animTypeStr = Intl.intl("Default");
						break;
				}
				setText(animTypeStr);
				return this;
			}			
		});
		
		d_model = new AvatarEditor(MerlinUtil.getPropAvatarDir(), 6);
		// Changing the 3d model marks the panel modified so the host editor knows to commit.
		d_model.addValueListener(event -> setModified(true));
		
		// Builds a label that carries a tooltip, so the hint also shows when hovering the label
		// text.
		BiFunction<String, String, guiLabel> newLabel = (labelTxt, toolTip) -> {
			guiLabel lbl = new guiLabel(labelTxt);
			lbl.setToolTipText(toolTip);
			return lbl;
		};
		
		//Section for general data
		guiPanel generalDataPnl = new guiPanel(new GridBagLayout());
		GridBagHelper helper = new GridBagHelper(generalDataPnl);
		helper.addRow(new Object[] {Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING});
		helper.addRow(new Object[] {Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING});
		helper.addRow(new Object[] {newLabel.apply(Intl.intl("Height:"), Intl.intl("The height of the collision volume for the shape")),
				d_height, 1.0, GridBagHelper.REMAINING});
		String modelTooltip = "<html>" + Intl.intl("The 3d model that represents the shape. This is shown in addition to<br>"
				+ "the 3d model of the occupant using the shape.");
		helper.addRow(new Object[] {newLabel.apply(Intl.intl("3d Model:"), modelTooltip),
				d_model, 1.0, 0});
		helper.addRow(new Object[] {newLabel.apply(Intl.intl("Occupant Animation:"), 
				Intl.intl("The animation applied to occupants using the shape.")),
				d_animType, 0.0, 0});
		helper.addRow(new Object[] {newLabel.apply(Intl.intl("Occupant Offset:"), 
				Intl.intl("The offset for the occupant's 3d model so it lines up with the shape's 3d model.")),
				Intl.intl("X:"), d_offsetx, Intl.intl("Y:"), d_offsety, Intl.intl("Z:"), d_offsetz, 0});
		
		//Section for 2D shape representation
		d_vehicleShapeView = new VehicleShape2DViewCanvas();

		//Section for Vehicle Shape editing
		d_vehicleShapeEditor = new PolygonEditor(false, 14, true);
		
		//Section for Attachments editing
		d_attachedAgentsSpotsEditor = new PolygonEditor(false, 2, false);
		
		// Pivot editor is pinned to a width of 223 pixels and may shrink to zero height, so it
		// does not take space from the two growing tables.
		d_pivotEditor = new PointListEditor(false, false, 0, false);
		d_pivotEditor.setPreferredSize(new Dimension(223, 43));
		d_pivotEditor.setMinimumSize(new Dimension(223, 0));
		
		// Read-only; filled by refreshAreaAndOccCount whenever the outline table changes or a
		// shape is loaded.
		d_areaField = new MerlinUDF(4);
		d_areaField.setEditable(false);
		String text = Intl.intl("The area of the vehicle shape (not including attached occupants)");
		d_areaField.setToolTipText(text);
		guiLabel d_areaLabel = new guiLabel(Intl.intl("Shape Area:"));
		d_areaLabel.setToolTipText(text);
		
		// Read-only occupant estimate derived from the shape area in refreshAreaAndOccCount.
		d_corrOccField = new guiIntField();
		d_corrOccField.setEditable(false);
		text = Intl.intl("The number of occupants corresponding to the shape area (not including attached occupants)");
		d_corrOccField.setToolTipText(text);
		guiLabel d_corrOccLabel = new guiLabel(Intl.intl("Corresponding occupant count:"));
		d_corrOccLabel.setToolTipText(text);
		
		// Listeners are added only after all three editors and the canvas exist, because every
		// handler touches the canvas and the other editors.
		addTableChangedListeners();
		addSelectionListeners();
		
		guiPanel rightPnl = new guiPanel(new GridBagLayout());
		GridBagHelper helper1 = new GridBagHelper(rightPnl);
		helper1.addIdentRow(new Object[] {d_vehicleShapeView, new double[] {1.0, 1.0}, GridBagHelper.REMAINING});
		rightPnl.setBorder(BorderFactory.createEmptyBorder(0,12,0,0));
		
		guiPanel leftPnl = new guiPanel(new GridBagLayout());
		GridBagHelper helper2 = new GridBagHelper(leftPnl);
		helper2.addRow(new Object[] {Intl.intl("Points:"), new double[] {0, 0}, GridBagHelper.REMAINING});
		helper2.addIdentRow(new Object[] {d_vehicleShapeEditor, new double[] {1.0, 1.0}, GridBagHelper.REMAINING});
		helper2.addRow(new Object[] {Intl.intl("Pivot:"), 1.0, GridBagHelper.REMAINING});
		helper2.addIdentRow(new Object[] {d_pivotEditor, new double[] {0, 0}, GridBagHelper.REMAINING});
		helper2.addRow(new Object[] {Intl.intl("Positions of attached occupants:"), 1.0, GridBagHelper.REMAINING});
		helper2.addIdentRow(new Object[] {d_attachedAgentsSpotsEditor, new double[] {1.0, 1.0}, GridBagHelper.REMAINING});
		helper2.addRow(new Object[] {d_areaLabel, d_areaField, new double[] {0,0}, GridBagHelper.REMAINING});
		helper2.addRow(new Object[] {d_corrOccLabel, d_corrOccField, new double[] {0,0}, GridBagHelper.REMAINING});
		
		GridBagHelper helper3 = new GridBagHelper(this);
		helper3.addRow(new Object[] {generalDataPnl, 1.0, GridBagHelper.REMAINING});
		helper3.addFilledRow(new guiSeparator());
		// The left column of tables gets no extra width; the canvas column takes all spare width
		// and height.
		helper3.addCol(leftPnl, new Object[] {new double[] {0, 1.0}});
		helper3.addCol(rightPnl, new Object[] {new double[] {1.0, 1.0}, GridBagHelper.REMAINING});
		
		// Stays empty until checkForErrors writes a message; validateData reads this text to
		// decide whether the data may be saved.
		d_errorLbl = new guiLabel();
		d_errorLbl.setPreferredSize(new Dimension(500, 15));
		d_errorLbl.setForeground(Color.red);
		d_warnIcon = guiUtil.loadMerlinIcon("warn16.gif");
		helper3.nextRow();
		helper3.addRow(new Object[] {d_errorLbl, GridBagHelper.REMAINING});

		// Pins the minimum size to the layout's current minimum, so the panel is not shrunk below
		// its contents.
		setMinimumSize(getMinimumSize());
		
	}

	/**
	 * Every table change re-reads the whole table, hands it to the canvas and revalidates using
	 * the canvas's copies of all three point sets. As a result, an edit to one set is always
	 * checked against the latest state of the other two.
	 */
	private void addTableChangedListeners(){
		d_vehicleShapeEditor.getModel().addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				Point3d[] points = d_vehicleShapeEditor.savePoints();
				d_vehicleShapeView.setVehicleShape(points);
				checkForErrors(d_vehicleShapeView.d_shapePointsOrig, 
						d_vehicleShapeView.d_attachedPositionsOrig, d_vehicleShapeView.d_pivotOrig);
				// Only outline changes refresh the area and occupant count, since attached
				// occupants are excluded from the area.
				refreshAreaAndOccCount();
				
			}
		});
		
		d_attachedAgentsSpotsEditor.getModel().addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				Point3d[] points = d_attachedAgentsSpotsEditor.savePoints();
				d_vehicleShapeView.setAttachedPositions(points);
				checkForErrors(d_vehicleShapeView.d_shapePointsOrig, 
						d_vehicleShapeView.d_attachedPositionsOrig, d_vehicleShapeView.d_pivotOrig);
				
			}
		});
		
		d_pivotEditor.getModel().addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				List<Point3d> points = d_pivotEditor.save();
				// An empty pivot table is ignored, so the canvas keeps its previous pivot and no
				// check runs.
				if(points == null || points.isEmpty()){
					return;
				}
				d_vehicleShapeView.setPivot(points.get(0));
				checkForErrors(d_vehicleShapeView.d_shapePointsOrig, 
						d_vehicleShapeView.d_attachedPositionsOrig, d_vehicleShapeView.d_pivotOrig);
				
			}
		});
	}
	
	/**
	 * Keeps table selection and canvas highlight in step, with at most one point highlighted
	 * across the outline and attachment tables.
	 */
	private void addSelectionListeners(){
		d_vehicleShapeEditor.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int[] indexes = d_vehicleShapeEditor.getSelectedRows();
				// One selected row highlights that vertex and clears the other table's selection;
				// several rows remove the canvas highlight; zero rows leave the canvas as it is.
				if(indexes.length == 1){
					d_vehicleShapeView.setSelectedPoint(indexes[0], true);
					d_attachedAgentsSpotsEditor.clearSelection();
				}else if(indexes.length > 1){
					d_vehicleShapeView.clearSelection();
				}
			}
		});
		
		d_attachedAgentsSpotsEditor.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int[] indexes = d_attachedAgentsSpotsEditor.getSelectedRows();
				if(indexes.length == 1){
					d_vehicleShapeView.setSelectedPoint(indexes[0], false);
					d_vehicleShapeEditor.clearSelection();
				}else if(indexes.length > 1){
					d_vehicleShapeView.clearSelection();
				}
				
			}
		});
	}
	
	/**
	 * Clears the label first and then applies the checks in order, so the label ends with the last
	 * message written. The table check does not return, so a later geometric failure replaces
	 * "Invalid data". The outline checks return at their first failure.
	 */
	private void checkForErrors(Point3d[] shapePointsOrig, Point3d[] attachedPositionsOrig, Point2d pivotOrig) {
		error(null);
		
		// No outline loaded yet, so the label stays clear.
		if(shapePointsOrig == null)
			return;
		
		if(!d_vehicleShapeEditor.validateData(false, false) || !d_attachedAgentsSpotsEditor.getPointListEditor().validateData(false, false)){
			error(Intl.intl("Invalid data"));
		}
		// Two or fewer vertices enclose no area, for example a single line segment.
		if(shapePointsOrig.length <= 2){
			error(Intl.intl("Vehicle shape is not a polygon"));
			return;
		}
		// Convexity is tested with a tolerance of 1E-6, so nearly collinear vertices still pass.
		if(!Util3D.isConvex(1E-6, shapePointsOrig)){
			error(Intl.intl("Vehicle shape is non-convex"));
			return;
		}
		// The model point (0,0,0) must lie inside the outline.
		if(!Inter3D.pointInPoly(0, new Point3d(0,0,0), shapePointsOrig)){
			error(Intl.intl("Vehicle shape does not contain the origin"));
			return;
		}
		
		if(attachedPositionsOrig == null || attachedPositionsOrig.length == 0){
			return;
		}

		// A position inside the outline stops the loop at once. A position that is too far only
		// records its message and the loop goes on. Example, with coordinates in metres: a 1 m
		// square centred on the origin and a position at (2.0, 0) is 1.5 from the edge x=0.5 and
		// passes, while (2.1, 0) is 1.6 away and fails.
		for(int i=0; i<attachedPositionsOrig.length; i++){
			if(Inter3D.pointInPoly(0, attachedPositionsOrig[i], shapePointsOrig)){
				error(Intl.intl("Some assisting occupants are intersecting with the vehicle shape"));
				return;
			}
			
			Pair<Double, Integer> minDistAndIdx = findClosestEdge(shapePointsOrig, attachedPositionsOrig[i]);			
			if(minDistAndIdx.v1 > MAX_NURSE_DIST.get(Geometry.LENGTH_UNIT)){
				error(Intl.intl("Some assisting occupants are too far away from the vehicle"));
			}
			
		}
		
	}

	/**
	 * A null or empty message removes the warning icon. checkForErrors clears with null, and
	 * validateData treats only null text as "no error".
	 */
	private void error(String msg) {
		if(msg != null && !msg.isEmpty()){
			d_errorLbl.setIcon(d_warnIcon);
		}else{
			d_errorLbl.setIcon(null);
		}
		d_errorLbl.setText(msg);
	}
	
	/**
	 * Loads name and description under the read lock, then hands the rest to initData; a null
	 * shape leaves every field unchanged but still clears the modified flag.
	 */
	@Override
	public void init(VehicleShape dataObj) {
		if(dataObj != null){
			MerlinData data = MerlinApp.getApp().getData();
			data.beginRead();
			try {
				d_name.setText(dataObj.getProperty(VehicleShape.PROP_NAME));
				d_desc.setText(dataObj.getProperty(VehicleShape.PROP_DESC));
			} finally {
				data.endRead();
			}
		}
		initData(dataObj);
		
		setModified(false);
	}
	
	/**
	 * Fills the widgets from the shape under the read lock, then rebuilds the canvas from the
	 * tables rather than from the object, so the canvas shows what the tables accepted. It also
	 * starts a fresh undo history and refreshes area and count.
	 */
	public void initData(VehicleShape dataObj){
		if(dataObj != null){
			MerlinData data = MerlinApp.getApp().getData();
			data.beginRead();
			try {
				d_height.setValue(dataObj.getProperty(VehicleShape.PROP_HEIGHT));
				d_animType.setSelectedItem(dataObj.getProperty(VehicleShape.PROP_ANIM_TYPE));
				//Call set for model
				IAvatar model = dataObj.getProperty(VehicleShape.PROP_MODEL);
				// The avatar editor works on an urn, so the single model is wrapped in a
				// one-element Urn; commit unwraps it again.
				Urn urn = new Urn(new IAvatar[] {model});
				Property<IUrn> modelProp = Property.of(urn);
				d_model.setValue((Property) modelProp);
				//End call set for model
				
				d_vehicleShapeEditor.load(dataObj.getProperty(VehicleShape.PROP_POINTS));
				d_attachedAgentsSpotsEditor.load(dataObj.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS));
				// The pivot is written into row 0 of the single-row pivot table.
				d_pivotEditor.setPoint(dataObj.getProperty(VehicleShape.PROP_PIVOT), 0);
				
				// Recentres the view and marks it default before the points are set, so the two
				// set calls below recompute the zoom to fit the new shape and clear any old
				// selection.
				d_vehicleShapeView.clearAll(true);
				
				d_vehicleShapeView.setVehicleShape(d_vehicleShapeEditor.savePoints());
				d_vehicleShapeView.setAttachedPositions(d_attachedAgentsSpotsEditor.savePoints());
				
				UnitPoint3D offset = dataObj.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET);
				d_offsetx.setValue(offset.xu());
				d_offsety.setValue(offset.yu());
				d_offsetz.setValue(offset.zu());
				
				// A new history per loaded shape; refreshButtons disables undo and redo because
				// both stacks start empty.
				d_undo = new VehicleShapeUndo();
				d_undo.refreshButtons();
				
				refreshAreaAndOccCount();
				
			} finally {
				data.endRead();
			}
			
		}
		setModified(false);
	}

	/**
	 * Writes every editable field into the shape in one application undo step; a null shape writes
	 * nothing but still clears the modified flag and is returned.
	 */
	@Override
	public VehicleShape commit(final VehicleShape dataObj) {
		if (dataObj != null) {
			UIHook.run(this, "VehicleShapesPanel.commit", new AMerlinOp() {

				@Override
				public void run(MerlinApp app, MerlinData data) {
					// The undo entry is opened before the write lock is taken and closed before
					// the lock is released, so the whole edit forms one named step.
					Undo.begin(Intl.intl("Edit Vehicle Shape"));
					data.beginWrite();
					try {
						
						// The restore snapshot is taken before any setProperty call, so undoing
						// this entry brings back the previous values.
						insertUndoOp(data, dataObj);
						
						dataObj.setProperty(VehicleShape.PROP_DESC, d_desc.getText());
						dataObj.setProperty(VehicleShape.PROP_HEIGHT, d_height.getValue());
						dataObj.setProperty(VehicleShape.PROP_ANIM_TYPE, d_animType.getSelectedItem());
						
						//Call get for model
						IUrn model = d_model.getValue().get();
						List<IAvatar> u = new ArrayList<>();
						model.getUnique(u);
						assert !u.isEmpty();
						IAvatar chosenModel = u.get(0);						
						dataObj.setProperty(VehicleShape.PROP_MODEL, chosenModel);
						//End call get for model
						
						UnitDouble offsetx = d_offsetx.getValue();
						UnitDouble offsety = d_offsety.getValue();
						UnitDouble offsetz = d_offsetz.getValue();
						UnitPoint3D offset = new UnitPoint3D(offsetx, offsety, offsetz);
						dataObj.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, offset);
						
						// The outline is saved through savePolygon, while attached positions are
						// saved as a plain point array.
						dataObj.setProperty(VehicleShape.PROP_POINTS, d_vehicleShapeEditor.savePolygon());
						dataObj.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, d_attachedAgentsSpotsEditor.savePoints());
						// The pivot is the first row of the pivot table.
						dataObj.setProperty(VehicleShape.PROP_PIVOT, d_pivotEditor.save().get(0));
						
					} finally {
						Undo.end(MerlinApp.getApp().getData());
						data.endWrite();
					}

				}
			}, UIHook.WAIT);
		}
		setModified(false);
		return dataObj;
	}
	
	/**
	 * Records the shape's restore state, whether it is selected, and the agents whose profile uses
	 * it, then asks those agents to refresh their properties.
	 */
	private static void insertUndoOp(MerlinData data, VehicleShape dataObj) {
		Collection<EgressAgent> agentsUsing = getAgentsUsing(data, dataObj);
		Op op = new Op(dataObj, dataObj.getRestoreObj(), data.selection.isSelected(dataObj), agentsUsing);
		Undo.insertEntry(data, op);
		updateAgents(agentsUsing);
	}
	
	/**
	 * Calls updateProps on each agent; an empty collection does nothing.
	 */
	private static void updateAgents(Collection<EgressAgent> agentsUsing) {
		for(EgressAgent agent : agentsUsing) {
			agent.updateProps();
		}
	}

	/**
	 * Matches by reference: only agents whose profile points to this exact VehicleShape instance
	 * are collected from data.agents.getDeepMembers.
	 */
	private static Collection<EgressAgent> getAgentsUsing(MerlinData data, VehicleShape dataObj) {
		List<EgressAgent> ret = new ArrayList<>();
		for(EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class)) {
			OccProfile prof = agent.getProfile();
			VehicleShape vehShape = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			if(vehShape == dataObj) {
				ret.add(agent);
			}
		}
		return ret;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
	
	/**
	 * The superclass checks run first. After that, any text in the error label is shown in an
	 * error dialog and blocks saving, whatever bMsg and bThrow say.
	 */
	@Override
	public boolean validateData(boolean bMsg, boolean bThrow) {
		boolean ret = super.validateData(bMsg, bThrow);
		if(!ret)
			return false;
		String err = d_errorLbl.getText();
		if(err == null) {
			return true;
		}
		JOptionPane.showMessageDialog(this, err, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
		return false;
		
	}

	/**
	 * Find the edge of the shape to which the input agent is closest to.
	 * @return A pair whose first element is the mininum distance from the shape to the agent
	 * and whose second element is the index of the edge to which is closest. This index represents 
	 * the origin point of the edge in the shapePoints array.
	 */
	public static Pair<Double, Integer> findClosestEdge(Point3d[] shapePoints, Point3d agent){
		double minDist = Double.MAX_VALUE;
		int minIdx = 0;
		for(int i=0; i<shapePoints.length; i++){
			int p1Idx = i;
			// Wraps around so the last vertex pairs with the first and the closing edge is
			// checked; with 4 vertices, i=3 tests the edge 3→0.
			int p2Idx = (i+1)%shapePoints.length;
			Point3d p1 = shapePoints[p1Idx];
			Point3d p2 = shapePoints[p2Idx];
			
			Point3d s = Inter3D.nearestPointOnLineSeg(p1, p2, agent);
			double dist = s.distance(agent);
			// The strict comparison keeps the lowest index on ties. An empty array returns
			// Double.MAX_VALUE with index 0.
			if(dist < minDist){
				minDist = dist;
				minIdx = i;
			}
		}
		return new Pair<Double, Integer>(minDist, minIdx);
	}

	/**
	 * Recomputes the area field and the occupant estimate from the current outline table; does
	 * nothing if the table yields null.
	 */
	private void refreshAreaAndOccCount() {
		Point3d[] vehicleShape = d_vehicleShapeEditor.savePoints();
		if(vehicleShape == null) {
			return;
		}
		// The area comes in Geometry.AREA_UNIT and is converted to the application's display area
		// unit for the field.
		double area = Util3D.simplePolygonArea(Arrays.asList(vehicleShape));
		Unit outsideUnit = MerlinApp.getApp().getUnitSystem().getArea();
		UnitDouble areaud = UnitDouble.from(area, Geometry.AREA_UNIT, outsideUnit);
		d_areaField.setValue(areaud);
		// Divides the raw area by the area of a circle of radius 0.24 and rounds. Example: an area
		// of 1.81 gives 1.81 / (π·0.0576) ≈ 10.0, so the count is 10.
		int occCount = (int) Math.round(area/(Math.PI*Math.pow(0.24, 2)));
		d_corrOccField.setValue(occCount);
	}

	/**
	 * A hit-test candidate or the current selection: the screen point, which of the three point
	 * sets it belongs to, its row index and its pixel distance from the mouse. For outline and
	 * attached points, d_point is the same Point3i stored in the canvas array, so moving it during
	 * a drag moves the drawn vertex too.
	 */
	public class SelectedPoint implements Comparable<Object>{
		private Point3i d_point;
		private boolean d_isSelectedShapePoint, d_isSelectedAttachedPosPoint, d_isSelectedPivot;
		private double d_dist;
		private int d_index;
		
		public SelectedPoint(Point3i point, 
				boolean isSelectedShapePoint, boolean isSelectedAttachedPosPoint, boolean isSelectedPivot,
				double dist, int index) {
			this.d_point = point;
			d_isSelectedShapePoint = isSelectedShapePoint;
			d_isSelectedAttachedPosPoint = isSelectedAttachedPosPoint;
			d_isSelectedPivot = isSelectedPivot;
			this.d_dist = dist;
			this.d_index = index;
		}
		
		/**
		 * Copies the screen point into a new Point3i, so the copy no longer shares it with the
		 * canvas arrays.
		 */
		public SelectedPoint(SelectedPoint p) {
			this.d_point = new Point3i(p.d_point);
			d_isSelectedShapePoint = p.d_isSelectedShapePoint;
			d_isSelectedAttachedPosPoint = p.d_isSelectedAttachedPosPoint;
			d_isSelectedPivot = p.d_isSelectedPivot;
			d_dist = p.d_dist;
			d_index = p.d_index;
		}
		
		@Override
		public int compareTo(Object o) {
			if(!(o instanceof SelectedPoint))
				return 0;
			
			SelectedPoint p = (SelectedPoint) o;
			return (int)Math.signum(this.d_dist - p.d_dist);
		}
		
	}
	
	/**
	 * Maps model (x, y) to pixels as (origin.x + zoom·x, origin.y − zoom·y), flipping y so model
	 * +y points up. The Orig fields hold model coordinates taken from the tables. The integer
	 * arrays hold screen positions, rebuilt by recomputePoints whenever zoom, pan or data change.
	 */
	public class VehicleShape2DViewCanvas extends JComponent{

		private Point3i[] d_shapePoints;
		private Point3i d_pivot;
		private Point2d d_origin;
		/**
		 * Size of the drawable area in pixels; the height excludes the bottom strip of buttons and
		 * coordinates.
		 */
		private int d_viewSizeX = 450, d_viewSizeY = 450;
		/**
		 * Pixels per model length unit.
		 */
		public double d_zoom;
		/**
		 * True while the view fits its content. Panning and wheel zoom set it false, and then new
		 * data and resizes keep the user's zoom and pan.
		 */
		private boolean d_isDefaultView = true;
		private Point3i[] d_attachedPositions;
		private Point3d d_mousePos;
		private guiPanel d_bottomPnl;
		private guiLabel d_mousePosLbl;
		private Point3d[] d_attachedPositionsOrig;
		private Point3d[] d_shapePointsOrig;
		private Point2d d_pivotOrig;
		/**
		 * Yellow marker for the point chosen by a click or a table row; when set, it is also the
		 * point a drag moves.
		 */
		private SelectedPoint d_selectedPoint;
		/**
		 * Orange marker for the point under the mouse; Delete falls back to it when nothing is
		 * selected.
		 */
		private SelectedPoint d_closestPoint;
		/**
		 * True from the first drag movement on a point until release; it hides the hover marker
		 * and makes the release write the new position into the tables.
		 */
		private boolean d_isDragging = false;
		/**
		 * Separates the X and Y readouts with ';' when the locale's decimal separator is a comma,
		 * so "1,5; 2,0" stays readable.
		 */
		private final char d_separator;

		private final float[] dash1 = {3f};
		private final float[] dash2 = {1.5f};
		private final BasicStroke d_dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash1, 0);
		private final BasicStroke d_dottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash2, 0);
		private final BasicStroke d_fullStroke = new BasicStroke(2);
		/**
		 * Hit-test radius in pixels for picking points.
		 */
		private double selectDistEps = 10;

		
		public VehicleShape2DViewCanvas() {
			super();
			setPreferredSize(new Dimension(d_viewSizeX, d_viewSizeY));
			setMinimumSize(new Dimension(d_viewSizeX, d_viewSizeY));
			
			VehicleMouseAdapter mouseAdapter = new VehicleMouseAdapter();
			addMouseListener(mouseAdapter);
			addMouseMotionListener(mouseAdapter);
			addMouseWheelListener(mouseAdapter);
			
			d_separator = ((DecimalFormat)DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator() == ',' ? ';' : ',';
			
			d_bottomPnl = new guiPanel();
			d_mousePosLbl = new guiLabel("");
			
			setLayout(new BorderLayout());
			d_bottomPnl.add(d_mousePosLbl, BorderLayout.LINE_END);
			
			guiPanel btnsPnl = createBtnsPnl();
			d_bottomPnl.add(btnsPnl, BorderLayout.LINE_START);
			d_bottomPnl.setBorder(BorderFactory.createLineBorder(Color.gray));
			add(d_bottomPnl, BorderLayout.PAGE_END);
			setBorder(BorderFactory.createLineBorder(Color.gray));
			setVisible(true);
			
			// Removes the bottom strip's height from the drawable area.
			d_viewSizeY -= d_bottomPnl.getSize().height;
			
			// Before any data arrives, the pivot and origin sit at the centre and the model pivot
			// is (0,0).
			d_pivot = new Point3i(d_viewSizeX/2, d_viewSizeY/2, 0);
			d_origin = new Point2d(d_viewSizeX/2, d_viewSizeY/2);
			d_pivotOrig = new Point2d(0,0);
			
			this.addComponentListener(new VehicleShape2DViewListener());
		}
		
		/**
		 * Recentres, marks the view default, refits the zoom and rebuilds screen points. The
		 * zoom-fit button passes false to keep the selection; loading and undo pass true.
		 */
		public void clearAll(boolean clearSelection){
			d_origin = new Point2d(d_viewSizeX/2, d_viewSizeY/2);
			d_isDefaultView = true;
			if(clearSelection)
				clearSelection();
			computeZoom();
			recomputePoints();
		}

		/**
		 * Highlights the vertex at a table row; an index past the array's end clears the selection
		 * instead. The stored Point3i is the array's own entry, with distance 0.
		 */
		public void setSelectedPoint(int index, boolean isShapePoint) {
			Point3i point = null;
			if(isShapePoint && index < d_shapePoints.length){
				point = d_shapePoints[index];
			}
			if(!isShapePoint && index < d_attachedPositions.length){
				point = d_attachedPositions[index];
			}
			if(point == null){
				clearSelection();
				return;
			}
			
			d_selectedPoint = new SelectedPoint(point, isShapePoint, !isShapePoint, false, 0, index);
			
			repaint();
			
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			//Background
			g2d.setColor(Color.white);
			// Only the drawable area is cleared; the bottom strip is left to its own component.
			g2d.fillRect(0, 0, d_viewSizeX, d_viewSizeY);
			float alpha = 0.15f;
			
			//Draw axis

			g2d.setColor(Color.gray);
			g2d.setStroke(d_dashedStroke);
			// Dashed axes pass through the pivot; dotted axes through the model origin are drawn
			// only when the two are more than 0.1 pixel apart, which happens when the model pivot
			// is not at (0,0).
			g2d.drawLine(0, d_pivot.y, d_viewSizeX, d_pivot.y);
			g2d.drawLine(d_pivot.x, 0, d_pivot.x, d_viewSizeY);
			
			// Draw origin if different from pivot
			if(d_origin.distance(new Point2d(d_pivot.x,d_pivot.y)) > 0.1){
				g2d.setColor(Color.gray);
				g2d.setStroke(d_dottedStroke);
				g2d.drawLine(0, (int)d_origin.y, d_viewSizeX, (int)d_origin.y);
				g2d.drawLine((int)d_origin.x, 0, (int)d_origin.x, d_viewSizeY);
			}
			
			g2d.setColor(Color.red);
			g2d.setStroke(d_fullStroke);
			// A red dot with a 35-pixel arrow pointing along +x from the pivot.
			g2d.drawOval(d_pivot.x-1, d_pivot.y-1, 2, 2);
			g2d.drawLine(d_pivot.x, d_pivot.y, d_pivot.x+30, d_pivot.y);
			Polygon p = new Polygon();
			p.addPoint(d_pivot.x+35, d_pivot.y);
			p.addPoint(d_pivot.x+30, d_pivot.y+4);
			p.addPoint(d_pivot.x+30, d_pivot.y-4);
			g2d.drawPolygon(p);
			g2d.fillPolygon(p);
			
			
			//Draw shape points represent outline
			g2d.setColor(Color.black);
			// Draws each edge with a blue marker on its start vertex; the closing edge and the
			// last marker are drawn after the loop.
			for(int i=0; i<d_shapePoints.length-1; i++){
				g2d.drawLine(d_shapePoints[i].x, d_shapePoints[i].y, d_shapePoints[i+1].x, d_shapePoints[i+1].y);
				drawPoint(g2d, d_shapePoints[i].x, d_shapePoints[i].y, Color.blue);
			}
			
			if(d_shapePoints.length > 1)
				g2d.drawLine(d_shapePoints[d_shapePoints.length-1].x, d_shapePoints[d_shapePoints.length-1].y, d_shapePoints[0].x, d_shapePoints[0].y);
			
			if(d_shapePoints.length > 0)
				drawPoint(g2d, d_shapePoints[d_shapePoints.length-1].x, d_shapePoints[d_shapePoints.length-1].y, Color.blue);
			
			//Draw the shape points represent polygon
			Polygon polygon = new Polygon();
			for(int i=0; i<d_shapePoints.length; i++){
				polygon.addPoint(d_shapePoints[i].x, d_shapePoints[i].y);
			}
			
			
			//Fill polygon
			Color polColor = new Color(1.0f, 0.0f, 0.0f, alpha);
			g2d.setColor(polColor);
			g2d.fillPolygon(polygon);
			
			// Each attached occupant is a circle 0.5 model units across. Example: at zoom 75 the
			// radius is (int)(0.5·75/2) = 18 pixels.
			int agentRad = (int) (0.5*d_zoom/2);
			for(int i=0; i<d_attachedPositions.length; i++){
				g2d.setColor(Color.blue);
				g2d.drawOval(d_attachedPositions[i].x-agentRad, d_attachedPositions[i].y-agentRad, 2*agentRad, 2*agentRad);
				drawPoint(g2d, d_attachedPositions[i].x, d_attachedPositions[i].y, Color.blue);
				g2d.setColor(new Color(0.0f, 0.0f, 1.0f, alpha));
				g2d.fillOval(d_attachedPositions[i].x-agentRad, d_attachedPositions[i].y-agentRad, 2*agentRad, 2*agentRad);
				
			}
			
			//Draw selected point (if exists)
			if(d_selectedPoint != null){
				drawPoint(g2d, d_selectedPoint.d_point.x, d_selectedPoint.d_point.y, Color.yellow);
			}
			
			if (d_closestPoint != null && !d_isDragging) {
				drawPoint(g2d, d_closestPoint.d_point.x, d_closestPoint.d_point.y, Color.orange);
			}
			
			// The coordinate readout is refreshed on every repaint, from the last mouse position
			// in model units.
			if(d_mousePos != null){
				d_mousePosLbl.setText(format(d_mousePos));
			}else{				
				d_mousePosLbl.setText(" ");
			}

			
			super.paintComponent(g2d);
		}
		
		private void drawPoint(Graphics2D g2d, int x, int y, Color borderColor){
			Color c = g2d.getColor();
			g2d.setColor(borderColor);
			int rad = 2;
			g2d.drawOval(x-rad, y-rad, 2*rad, 2*rad);
			g2d.fillOval(x-rad, y-rad, 2*rad, 2*rad);
			g2d.setColor(c);
		}
		

		/**
		 * Stores the array by reference, refits only in the default view, and clears the selection
		 * because old row indexes may not match the new points; null is ignored.
		 */
		public void setVehicleShape(Point3d[] shapePoints) {
			if(shapePoints == null)
				return;
			
			d_shapePointsOrig = shapePoints;
			if(d_isDefaultView){
				computeZoom();				
			}

			clearSelection();
			recomputePoints();

		}
		
		/**
		 * Same flow as setVehicleShape, applied to the attached positions.
		 */
		public void setAttachedPositions(Point3d[] attachedPositions) {
			if(attachedPositions == null)
				return;
			
			d_attachedPositionsOrig = attachedPositions;
			if(d_isDefaultView){
				computeZoom();				
			}
			clearSelection();
			recomputePoints();
			
		}
		
		/**
		 * Keeps only x and y of the pivot; z is dropped.
		 */
		public void setPivot(Point3d point){
			d_pivotOrig = new Point2d(point.x, point.y);
			if(d_isDefaultView){
				computeZoom();
			}
			clearSelection();
			recomputePoints();
		}
		

		/**
		 * Rebuilds the screen arrays from the model arrays. It re-points the selected and hovered
		 * markers at the new array entries so they still share the drawn Point3i. The pivot gets a
		 * copy, which is why a pivot drag updates d_pivot separately.
		 */
		private void recomputePoints(){
			if(d_shapePointsOrig != null){
				d_shapePoints = new Point3i[d_shapePointsOrig.length];
				for(int i=0; i<d_shapePoints.length; i++){					
					d_shapePoints[i] = convertToGraphicsCoord(d_shapePointsOrig[i]);
				}
			}
			
			if(d_attachedPositionsOrig != null){
				d_attachedPositions = new Point3i[d_attachedPositionsOrig.length];
				for(int i=0; i<d_attachedPositionsOrig.length; i++){					
					d_attachedPositions[i] = convertToGraphicsCoord(d_attachedPositionsOrig[i]);
				}
			}
			d_pivot = convertToGraphicsCoord(new Point3d(d_pivotOrig.x, d_pivotOrig.y, 0.0));
			
			if(d_selectedPoint != null){
				d_selectedPoint.d_point = d_selectedPoint.d_isSelectedPivot ? new Point3i(d_pivot) : (d_selectedPoint.d_isSelectedShapePoint ? 
						d_shapePoints[d_selectedPoint.d_index] : d_attachedPositions[d_selectedPoint.d_index]);
			}
			
			if(d_closestPoint != null){
				d_closestPoint.d_point = d_closestPoint.d_isSelectedPivot ? new Point3i(d_pivot) : (d_closestPoint.d_isSelectedShapePoint ? 
						d_shapePoints[d_closestPoint.d_index] : d_attachedPositions[d_closestPoint.d_index]);
			}
			
			repaint();
		}
		
		private void clearSelection(){
			d_selectedPoint = null;
			d_closestPoint = null;
			repaint();
		}
		
		/**
		 * Fits the view symmetrically around the model origin, so the origin stays centred. It
		 * uses the largest absolute x and y over the outline, attached positions and pivot, and
		 * the limiting axis fills two thirds of the view. Example: bigX 2, bigY 1 in a 450×450
		 * view gives 2 > 1, so zoom = 450 / (1.5·4) = 75.
		 */
		private void computeZoom() {
			
			Point3d[] allPoints = concat(concat(d_shapePointsOrig, d_attachedPositionsOrig),
					new Point3d[]{new Point3d(d_pivotOrig.x, d_pivotOrig.y, 0.0)});

			if(allPoints == null)
				return;
			
			if(allPoints.length == 0)
				return;
			
			double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE, xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
			
			for(int i=0; i<allPoints.length; i++){
				if(allPoints[i].x < xMin){
					xMin = allPoints[i].x;
				}
				if(allPoints[i].x > xMax){
					xMax = allPoints[i].x;
				}
				if(allPoints[i].y < yMin){
					yMin = allPoints[i].y;
				}
				if(allPoints[i].y > yMax){
					yMax = allPoints[i].y;
				}
			}
			
			double bigX = Math.max(Math.abs(xMax), Math.abs(xMin));
			double bigY = Math.max(Math.abs(yMax), Math.abs(yMin));
			this.d_isDefaultView = true;
			
			if(bigX > bigY * ((double) d_viewSizeX/d_viewSizeY)){
				d_zoom = d_viewSizeX/ (1.5*(2 * bigX));
			}else{
				d_zoom = d_viewSizeY/(1.5*(2*bigY));
			}
		}

		/**
		 * If either side is null, the other array itself is returned, not a copy.
		 */
		public Point3d[] concat(Point3d[] a, Point3d[] b) {
			if(a == null)
				return b;
			if(b == null)
				return a;
			Point3d[] aux = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, aux, a.length, b.length);
			return aux;
		}
		
		/**
		 * Inverse of convertToGraphicsCoord. Example: zoom 75 and origin (225, 225) map pixel
		 * (300, 150) to (1.0, 1.0).
		 */
		private Point3d convertToModelCoord(int x, int y){
			//Convert to metric coordinates
			return new Point3d((x-d_origin.x)/(d_zoom), -(y-d_origin.y)/(d_zoom), 0);
		}
		
		/**
		 * The int casts truncate toward zero, so screen positions can be off by up to one pixel.
		 */
		private Point3i convertToGraphicsCoord(Point3d point){
			return new Point3i((int)(d_origin.x + d_zoom*point.x), (int)(d_origin.y - d_zoom*point.y), 0);
		}
		
		/**
		 * Converts from Geometry.LENGTH_UNIT to the display length unit and prints three digits
		 * per axis, followed by the unit.
		 */
		private String format(Point3d point){
			Unit u = MerlinApp.getApp().getUnitSystem().getLength();
			double x = UnitDouble.from(point.x, Geometry.LENGTH_UNIT, u).getRawValue();
			double y = UnitDouble.from(point.y, Geometry.LENGTH_UNIT, u).getRawValue();
			int digits = 3;
			return "(" + Global.format(x, digits) + d_separator + " " + Global.format(y, digits) + ") " + u + " ";
		}
		
		/**
		 * Builds the undo, redo and zoom-fit buttons. Undo and redo act on d_undo; zoom fit calls
		 * clearAll(false), so the current selection survives the reset. The panel is fixed at
		 * 90×30 pixels.
		 */
		private guiPanel createBtnsPnl() {
			
			int btnSize = 24;
			
			d_undoBtn = new JButton();
			d_undoBtn.setIcon(ICON_UNDO);
			d_undoBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			d_undoBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					d_undo.performUndo();
				}
			});
			
			d_redoBtn = new JButton();
			d_redoBtn.setIcon(ICON_REDO);
			d_redoBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			d_redoBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					d_undo.performRedo();
				}
			});
			
			JButton zoomFitBtn = new JButton();
			zoomFitBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					clearAll(false);
				}
			});
			zoomFitBtn.setIcon(thunderheadeng.gui.guiUtil.loadTeciIcon("ZoomFit16.gif"));
			zoomFitBtn.setPreferredSize(new Dimension(btnSize, btnSize));
			zoomFitBtn.setToolTipText(Intl.intl("Reset View"));
			zoomFitBtn.setFocusable(false);
			
			guiPanel btnsPanel = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 3));
			btnsPanel.add(d_undoBtn);
			btnsPanel.add(d_redoBtn);
			btnsPanel.add(zoomFitBtn);
			
			int btnsPnlSizeX = 90;
			int btnsPnlSizeY = 30;
			btnsPanel.setPreferredSize(new Dimension(btnsPnlSizeX, btnsPnlSizeY));
			btnsPanel.setMinimumSize(btnsPanel.getPreferredSize());
			
			return btnsPanel;
		}
		
		/**
		 * Tracks the canvas size so the view can refit when it changes.
		 */
		public class VehicleShape2DViewListener implements ComponentListener{

			@Override
			public void componentHidden(ComponentEvent e) {				
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				// Recomputes the drawable size and refits only in the default view, so a user's
				// pan and zoom survive a resize.
				d_viewSizeX = e.getComponent().getWidth();
				d_viewSizeY = e.getComponent().getHeight() - d_bottomPnl.getSize().height ;
				
				if(d_isDefaultView){
					clearAll(false);
				}
			}

			@Override
			public void componentShown(ComponentEvent e) {
				// Showing the canvas is handled like a resize, so the first display fits the
				// content.
				componentResized(e);
				
			}			
			
		}
		
		/**
		 * Right-click menu. It keeps the click position in pixels and converts it to model
		 * coordinates only when an item is chosen.
		 */
		private class VehiclePopUpMenu extends JPopupMenu{
			private JMenuItem d_addAttachedAgent, d_addPoint, d_deletePoint;
			private Point d_point;

			private final String addAttachedStr = Intl.intl("Add a position of an attached occupant");
			private final String deletePointStr = Intl.intl("Delete point");
			private final String addPointStr = Intl.intl("Add a point to the shape");
			
			public VehiclePopUpMenu(Point point, SelectedPoint selectedPoint) {
				super();
				
				d_point = point;
				
				d_addPoint = new JMenuItem(addPointStr);
				d_addAttachedAgent = new JMenuItem(addAttachedStr);
				d_deletePoint = new JMenuItem(deletePointStr);

				d_addPoint.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Snapshots the tables before the edit, so undo returns to the shape
						// without the new point.
						d_undo.createUndo(addPointStr);
						Point3d pos = convertToModelCoord(d_point.x, d_point.y);
						// An empty outline takes the first vertex at row 0.
						if(d_shapePointsOrig.length == 0) {
							d_vehicleShapeEditor.addPoint(pos, 0);
							return;
						}
						
						// Inserts right after the start vertex of the nearest edge, splitting that
						// edge. Example: for a square 0..3, a click nearest edge 2→3 inserts at
						// row 3.
						Pair<Double, Integer> minDistAndIdx = findClosestEdge(d_shapePointsOrig, pos);	
						
						d_vehicleShapeEditor.addPoint(pos, minDistAndIdx.v2+1);
						
					}
				});

				d_addAttachedAgent.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						d_undo.createUndo(addAttachedStr);
						Point3d pos = convertToModelCoord(d_point.x, d_point.y);
						d_attachedAgentsSpotsEditor.addPoint(pos);

					}
				});
				
				d_deletePoint.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Deletes the selected point, or else the hovered one. The pivot sets
						// neither flag, so it is never removed.
						SelectedPoint point = (d_selectedPoint != null ? d_selectedPoint : d_closestPoint);
						if(point == null){
							return;
						}
						d_undo.createUndo(deletePointStr);
						if(point.d_isSelectedAttachedPosPoint)
							d_attachedAgentsSpotsEditor.removePoint(point.d_index);
						if(point.d_isSelectedShapePoint)
							d_vehicleShapeEditor.removePoint(point.d_index);
						
						// Clears every selection because row indexes shift after a removal.
						clearSelection();
						d_vehicleShapeEditor.clearSelection();
						d_attachedAgentsSpotsEditor.clearSelection();

					}
				});
				
				
				//Only add the delete menu item if a shape point or an attached position is selected
				if(selectedPoint != null && (selectedPoint.d_isSelectedShapePoint || selectedPoint.d_isSelectedAttachedPosPoint)){
					add(d_deletePoint);
					addSeparator();
				}
				
				add(d_addAttachedAgent);
				add(d_addPoint);
			}

		}
		
		/**
		 * Press selects a point or opens the menu; dragging pans empty space or moves a point;
		 * release writes the move into the tables; the wheel zooms around the cursor.
		 */
		private class VehicleMouseAdapter extends MouseAdapter{

			private Point d_dragPoint;
			
			@Override
			public void mousePressed(MouseEvent e) {
				// Popup triggers are checked on both press and release because platforms differ on
				// which event carries them.
				if (e.isPopupTrigger()) {
					showMenu(e);
				} else {
					select(e.getPoint());
					// Anchor for panning; each drag step measures its offset from here.
					d_dragPoint = e.getPoint();
				}

			}
			
			/**
			 * Replaces the selection with the nearest point within reach and mirrors it into the
			 * matching table row. Clicking empty space leaves nothing selected.
			 */
			private void select(Point mousePoint){
				clearSelection();

				d_selectedPoint = findSelected(mousePoint);
								
				if(d_selectedPoint != null){
					d_vehicleShapeEditor.clearSelection();
					d_attachedAgentsSpotsEditor.clearSelection();
					if(d_selectedPoint.d_isSelectedShapePoint){
						d_vehicleShapeEditor.selectRow(d_selectedPoint.d_index);
					}
					if(d_selectedPoint.d_isSelectedAttachedPosPoint){
						d_attachedAgentsSpotsEditor.selectRow(d_selectedPoint.d_index);
					}

				}
				
				repaint();
			}
			
			/**
			 * Collects every outline, attached and pivot point within selectDistEps pixels and
			 * returns the nearest, or null when none is close. Ties have no defined order. The
			 * pivot candidate is a fresh Point3i with index 0.
			 */
			private SelectedPoint findSelected(Point mousePoint){
				PriorityQueue<SelectedPoint> queue = new PriorityQueue<SelectedPoint>();	
				
				for(int i=0; i<d_shapePoints.length; i++){
					double d = distance(d_shapePoints[i], mousePoint);
					if(d < selectDistEps){
						queue.add(new SelectedPoint(d_shapePoints[i], true, false, false, d, i));
					}
				}
				
				for(int i=0; i<d_attachedPositions.length; i++){
					double d = distance(d_attachedPositions[i], mousePoint);
					if(d < selectDistEps){
						queue.add(new SelectedPoint(d_attachedPositions[i], false, true, false, d, i));
					}				
				}
				
				Point3i pivot = new Point3i(d_pivot.x, d_pivot.y, 0);
				double d = distance(pivot, mousePoint);
				if(d < selectDistEps){
					queue.add(new SelectedPoint(pivot, false, false, true, d, 0));
				}
				
				return queue.poll();
			}

			private double distance(Point3i point, Point mousePoint) {
				return Math.sqrt(Math.pow((point.x-mousePoint.x), 2) + Math.pow((point.y - mousePoint.y),2));
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				// A popup trigger opens the menu; a plain click reselects; the end of a drag
				// writes the new position into the tables.
				if (e.isPopupTrigger()) {
					showMenu(e);
				} else if (!d_isDragging) {
					select(e.getPoint());
				} else { // finish dragging a point
					if (d_selectedPoint != null) {
						// The canvas already shows the moved point but the tables still hold the
						// old position, so this snapshot captures the state before the move.
						d_undo.createUndo(Intl.intl("Move point"));
						// The new model position comes from the dragged pixel position, so its
						// precision is one pixel at the current zoom.
						Point3d pos = convertToModelCoord(d_selectedPoint.d_point.x, d_selectedPoint.d_point.y);

						// Table edits can reach the listeners whose set calls clear the selection.
						// Restoring this copy afterwards keeps the moved point selected at its new
						// screen position.
						SelectedPoint oldSelectedPoint = new SelectedPoint(d_selectedPoint);
						
						if (d_selectedPoint.d_isSelectedShapePoint) {							
							d_vehicleShapeEditor.setPoint(pos, d_selectedPoint.d_index);
						} else if (d_selectedPoint.d_isSelectedAttachedPosPoint) {
							d_attachedAgentsSpotsEditor.setPoint(pos, d_selectedPoint.d_index);
						} else if (d_selectedPoint.d_isSelectedPivot) {
							d_pivotEditor.setPoint(pos, 0);							
						}
						
						//Create a new selected point with the old selected point info, 
						//but with the new point coordinates
						d_selectedPoint = oldSelectedPoint;
						d_selectedPoint.d_point = convertToGraphicsCoord(pos);
					}
					// Stop dragging
					d_isDragging = false;
				}
			}

			
			private void showMenu(MouseEvent e) {
				// A new menu is built for each trigger; the current selection decides whether
				// Delete appears.
				VehiclePopUpMenu popup = new VehiclePopUpMenu(e.getPoint(), d_selectedPoint);
				popup.show(e.getComponent(), e.getX(), e.getY());
				
			}
			
			@Override
			public void mouseMoved(MouseEvent e) {
				
				// Updates the readout position, the crosshair cursor and the hovered point on
				// every move.
				d_mousePos = convertToModelCoord(e.getX(), e.getY());
				
				setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				
				d_closestPoint = findSelected(e.getPoint());

				repaint();
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				// A drag that began on empty space tries to pick a point under the current
				// position, so moving onto a point can grab it.
				if (d_selectedPoint == null) {
					select(e.getPoint());
				}

				if(d_selectedPoint == null && d_dragPoint != null) {
					setCursor(new Cursor(Cursor.MOVE_CURSOR));
					// Pans by the offset since the last event. Example: from (100, 100) to (104,
					// 97), the origin shifts by (4, -3) and the view stops being the default.
					int dx = e.getX() - (int) d_dragPoint.getX();
					int dy = e.getY() - (int) d_dragPoint.getY();
					d_dragPoint = e.getPoint();
					
					d_origin.x = d_origin.x + dx;
					d_origin.y = d_origin.y + dy;
					d_isDefaultView = false;
					
					recomputePoints();

				} else if (d_selectedPoint != null) {
					// Writes into the shared Point3i, so the drawn vertex follows the mouse while
					// the tables keep the old value until release.
					d_selectedPoint.d_point.x = e.getX();
					d_selectedPoint.d_point.y = e.getY();
					
					//Drag pivot
					if(d_selectedPoint.d_isSelectedPivot){
						// The selected pivot holds a copy, so the drawn pivot is moved here as
						// well.
						d_pivot.x = e.getX();
						d_pivot.y = e.getY();
					}
					
					d_isDragging = true;
				}
				// Refreshes the coordinate readout and hover state for the new position.
				mouseMoved(e);
				repaint();
				super.mouseDragged(e);
			}
			
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				Point3d lastPoint = convertToModelCoord(e.getPoint().x, e.getPoint().y);
				
				// Each wheel notch scales the zoom by 10%: a rotation of -1 gives ×1.1 and +1
				// gives ×0.9.
				double factor = -0.1*e.getWheelRotation();

				d_zoom += factor*d_zoom;
								
				Point3d newPoint = convertToModelCoord(e.getPoint().x, e.getPoint().y);
				
				// Shifts the origin so the model point under the cursor stays there. The new
				// origin works out to cursor − newZoom·oldModelPoint, up to integer truncation.
				Point3d deltaPoint = new Point3d(newPoint.x - lastPoint.x, newPoint.y - lastPoint.y, 0.0);
				Point3i deltaPointTransf = convertToGraphicsCoord(deltaPoint);
				
				d_origin.x = deltaPointTransf.x;
				d_origin.y = deltaPointTransf.y;
				d_isDefaultView = false;
				
				recomputePoints();
				
				super.mouseWheelMoved(e);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the canvas blanks the coordinate readout.
				d_mousePos = null;
				d_mousePosLbl.setText(null);
				super.mouseExited(e);
			}
		}

	}
	
	/**
	 * Two stacks of full table snapshots with capacity STACK_SIZE. createUndo runs before each
	 * canvas edit and empties the redo stack, as a new edit makes earlier redos meaningless.
	 */
	public class VehicleShapeUndo{
		
		private static final int STACK_SIZE = 10;
		private final BoundedStack<VehicleShapeUndoItem> STACK_UNDO = new BoundedStack<VehicleShapeUndoItem>(STACK_SIZE);
		private final BoundedStack<VehicleShapeUndoItem> STACK_REDO = new BoundedStack<VehicleShapeUndoItem>(STACK_SIZE);
				
		private final String undoText = Intl.intl("Undo");
		private final String redoText = Intl.intl("Redo");

		
		/** The editors' points, pivot and attached positions, named for the undo or redo menu. */
		private VehicleShapeUndoItem currentState(String text){
			return new VehicleShapeUndoItem(d_vehicleShapeEditor.savePoints(), 
					d_attachedAgentsSpotsEditor.savePoints(), d_pivotEditor.save().get(0), text);
		}
		
		public void createUndo(String text){
			VehicleShapeUndoItem item = currentState(text);
						
			STACK_UNDO.push(item);
			
			STACK_REDO.clear();
						
			refreshButtons();
		}
		
		/**
		 * Pushes the current state onto redo under the same label, then loads the popped snapshot.
		 * clearAll(true) refits the view and drops the now-stale selection.
		 */
		public void performUndo(){
			if(STACK_UNDO.size() == 0)
				return;
			
			VehicleShapeUndoItem undoItem = STACK_UNDO.pop();
			
			createRedo(undoItem.getText());

			d_vehicleShapeEditor.load(undoItem.vehicleShape);
			d_attachedAgentsSpotsEditor.load(undoItem.attachedAgentsPositions);
			d_pivotEditor.setPoint(undoItem.pivot, 0);
			d_vehicleShapeView.clearAll(true);
			
			refreshButtons();
		}
		
		private void createRedo(String text){
			VehicleShapeUndoItem item = currentState(text);

			STACK_REDO.push(item);
			
			refreshButtons();
		}
		
		/**
		 * Mirror of performUndo: saves the current state for undo, then loads the redo snapshot.
		 */
		public void performRedo(){
			if(STACK_REDO.size() == 0)
				return;
			
			VehicleShapeUndoItem redoItem = STACK_REDO.pop();
			
			STACK_UNDO.push(currentState(redoItem.getText()));
			
			d_vehicleShapeEditor.load(redoItem.vehicleShape);
			d_attachedAgentsSpotsEditor.load(redoItem.attachedAgentsPositions);
			d_pivotEditor.setPoint(redoItem.pivot, 0);
			d_vehicleShapeView.clearAll(true);
			
			refreshButtons();
		}
		
		/**
		 * Returns the label of the next undo step, or an empty string when there is none.
		 */
		public String getUndoText(){
			if(STACK_UNDO.size() == 0)
				return "";
			
			return STACK_UNDO.peek().getText();
		}
				
		/**
		 * Enables each button only when its stack has entries; the tooltip reads "Undo" or "Redo"
		 * followed by the step's label.
		 */
		public void refreshButtons(){
			if(STACK_UNDO.size() == 0){
				d_undoBtn.setToolTipText(null);
				d_undoBtn.setEnabled(false);
			}else{				
				d_undoBtn.setToolTipText(undoText + " " + STACK_UNDO.peek().getText());
				d_undoBtn.setEnabled(true);
			}
			
			if(STACK_REDO.size() == 0){
				d_redoBtn.setToolTipText(null);
				d_redoBtn.setEnabled(false);
			}else{					
				d_redoBtn.setToolTipText(redoText + " " + STACK_REDO.peek().getText());
				d_redoBtn.setEnabled(true);
			}
			
		}
		
	}
	
	/**
	 * A snapshot of all three tables; the points are deep-copied so later edits cannot alter it.
	 */
	public class VehicleShapeUndoItem{
		
		private Point3d[] vehicleShape;
		private Point3d[] attachedAgentsPositions;
		private Point3d pivot;
		private String d_text;
		
		public VehicleShapeUndoItem(Point3d[] shapePoints, Point3d[] attachedAgentsPositions, Point3d pivot, String text){
			this.vehicleShape = clone(shapePoints);				
			this.attachedAgentsPositions = clone(attachedAgentsPositions);
			this.pivot = new Point3d(pivot);
			this.d_text = text;
		}
		
		/**
		 * A null array stays null; otherwise each Point3d is copied.
		 */
		private Point3d[] clone(Point3d[] a) {
			if(a == null)
				return null;
			Point3d[] aux = new Point3d[a.length];
			for(int i=0; i<a.length; i++){
				aux[i] = new Point3d(a[i]);
			}
			return aux;
		}
		
		public String getText(){
			return d_text;
		}
		
	}
	
	
	/**
	 * Application undo entry for commit. It restores the shape through RestoreOp and then
	 * refreshes the agents that used the shape at commit time. The inverse entry it returns is
	 * another Op with the same agents, so redo refreshes them too.
	 */
	public static class Op extends Undo.RestoreOp{
		
		private Collection<EgressAgent> d_agentsUsing;
		
		public Op(IRestorable obj, Object momento, boolean select, Collection<EgressAgent> agentsUsing){
			super(obj, momento, select);
			d_agentsUsing = agentsUsing;
		}
		
		
		
		@Override
		public Undo.RestoreOp perform(MerlinSelectionModel sel) {
			Undo.RestoreOp retOp = super.perform(sel);
			updateAgents(d_agentsUsing);
			return new Op(retOp.getObj(), retOp.getMomento(), retOp.getSelect(), d_agentsUsing);
		}

		@Override
		public String toString() {
			return "vehicle shape undo op";
		}
		
	}
	
}
