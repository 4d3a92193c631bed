/*
 * Builds the plan view of the model as a Swing panel: a SceneView with six scenes fed by display
 * managers, a tool bar of drawing tools, a side panel for the active tool's properties and a
 * status line. Model events reach update, which syncs the display managers by walking each added
 * or removed object and its descendants, or the whole model after a reset or load. Each tool
 * button creates its tool and builder on its first click and keeps them. The select tool, the move
 * and the selection changes run as AMerlinOp operations through UIHook. Model reads take
 * beginRead/endRead and changes take beginWrite/endWrite.
 */
package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.ExtractFloor2D;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRectDropper;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.builders.CorridorBuilder;
import merlin.builders.DoorBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.builders.MeasurementRegionBuilder;
import merlin.builders.OccSourceBuilder;
import merlin.builders.PolygonBuilder;
import merlin.builders.RampBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.WaitActionBuilder;
import merlin.builders.WaitUntilActionBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.events.NonModifyingEvent;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.FloorComboBox;
import merlin.gui.WrapLayout;
import merlin.mv.animate.session.MVAnimSession;
import merlin.mv.displays.AMerlinDispMgr;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.HandleDispMgr;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.displays.NavMeshTriDisplay;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.gui.NewAgentRectPanel;
import merlin.mv.gui.NewCorridorPanel;
import merlin.mv.gui.NewOccSourcePanel;
import merlin.mv.gui.NewPlanarGeomPanel;
import merlin.mv.gui.NewRectPanel;
import merlin.mv.gui.NewStairPanel;
import merlin.mv.gui.behaviors.NewAssistOccupantsPnl;
import merlin.mv.gui.behaviors.NewDetachAssistantsPnl;
import merlin.mv.gui.behaviors.NewGotoElevatorsPnl;
import merlin.mv.gui.behaviors.NewGotoExitsPnl;
import merlin.mv.gui.behaviors.NewGotoRoomsPnl;
import merlin.mv.gui.behaviors.NewGotoWaypointPnl;
import merlin.mv.gui.behaviors.NewWaitActionPnl;
import merlin.mv.gui.behaviors.NewWaitForAssistancePnl;
import merlin.mv.gui.behaviors.NewWaitUntilPnl;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.Merlin3DSelector;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewCorridorTool;
import merlin.mv.tools.NewDoorTool;
import merlin.mv.tools.NewPolygonTool;
import merlin.mv.tools.NewRectTool;
import merlin.mv.tools.OccSourceTool;
import merlin.mv.tools.ToolUtil;
import merlin.mv.tools.ZPickListener;
import merlin.util.MerlinProps;
import merlin.util.OccSourceProps;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.SceneView;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * The model view: the plan view of the model with its tool bar of drawing
 * tools, the property panel of the current tool and a status line. The
 * display managers keep the view's scenes in step with the model's events.
 */
@SuppressWarnings("serial")
public class ModelView extends JPanel implements IEventObserver
{
    /** An animation (camera tour preview) started or stopped. */
    public static final Object EVT_ANIMATION = new NonModifyingEvent("ModelView.EVT_ANIMATION");
    /** The cameras should be fitted to the model again (after an import). */
    public static final Object EVT_RESET_CAMERAS = new NonModifyingEvent("ModelView.EVT_RESET_CAMERAS");

    /**
     * The model shown; every access here is wrapped in beginRead/endRead or beginWrite/endWrite.
     */
    private final MerlinData d_data;
    private final MerlinColors d_colors;
    private final MerlinDispProps d_dispProps;
    private final SceneView d_view;
    /**
     * Camera 0 is the view's own camera, to which the view returns when an animation stops; the
     * other three are created here.
     */
    private final Camera[] d_cameras;
    private final AgentRenderer d_agentRenderer;
    private final GlobalDisplayMgr d_displays;
    private final HandleDispMgr d_handles;
    /**
     * Shared by the select tool, which begins and ends drags, and by update, which ends any drag
     * when the model is reset or loaded.
     */
    private final ManipMgr d_manip = new ManipMgr();
    private final Snappers d_snappers;
    private final MVAnimSession d_anim = new MVAnimSession();
    private final JToolBar d_toolBar = new JToolBar();
    private final JPanel d_toolPanel = new JPanel(new BorderLayout());
    private final JLabel d_status = new JLabel(" ");
    private final ButtonGroup d_toolGroup = new ButtonGroup();
    /**
     * Holds the menu items of the buttons that have no tool (the behavior actions); those buttons
     * are never added to the tool bar.
     */
    private final JPopupMenu d_actionMenu = new JPopupMenu();
    private final SelectTool d_selectTool;
    /**
     * Clicked at the end of the constructor and by stopChoosingPoints to return the view to
     * selecting.
     */
    private final JToggleButton d_selectBtn;
    /** Gaps narrower than this (1 inch) are closed when a room is extracted. */
    private static final double EXTRACT_GAP = 0.0254;
    private final ScreenshotGenerator d_shots = new ScreenshotGenerator();
    /**
     * Created on first use by getWorkingPlane and then shared by every builder that takes a
     * working plane.
     */
    private WorkingPlane d_workingPlane;
    /**
     * Set by startChoosingPoints and cleared by stopChoosingPoints; while it is null the pick
     * point tool ignores clicks.
     */
    private ZPickListener d_pickListener;
    /**
     * The behaviors scene, which also carries the navigation mesh display.
     */
    private final ModelScene d_overlayScene;
    /**
     * The navigation mesh currently in the overlay scene, or null when none is shown.
     */
    private NavMeshTriDisplay d_navMesh;

    public ModelView(MerlinData data, MerlinColors colors)
    {
        super(new BorderLayout());
        d_data = data;
        d_colors = colors;
        d_dispProps = new MerlinDispProps(data);
        d_snappers = new Snappers(this);
        // The supplier defers the call, so it reads d_view (still unassigned at this point) and
        // whatever camera the view holds at that time, which changes when an animation starts or
        // stops.
        d_agentRenderer = new AgentRenderer(() -> getMainView().getCamera());
        d_view = new SceneView(new MerlinPickRoot(data, this, d_agentRenderer), colors);
        // Index 0 is the view's own camera, so getCamera(0) and getMainView().getCamera() agree
        // until an animation swaps the camera.
        d_cameras = new Camera[] {d_view.getCamera(), new Camera(), new Camera(), new PerspectiveCamera()};

        ModelScene raster = new ModelScene(), poly = new ModelScene(), mixed = new ModelScene(),
                elevators = new ModelScene(), behaviors = new ModelScene(), handles = new ModelScene();
        // The six scenes are added to the view in this order.
        for (ModelScene s : new ModelScene[] {raster, poly, mixed, elevators, behaviors, handles})
            d_view.addScene(s);
        // The agent renderer is drawn as an object of the mixed scene.
        mixed.addObjects(Collections.singleton(d_agentRenderer));
        d_overlayScene = behaviors;
        // Display managers for model objects take the first five scenes; handles get their own
        // scene and manager.
        d_displays = new GlobalDisplayMgr(data, this, d_agentRenderer, poly, raster, behaviors, elevators, mixed);
        d_handles = new HandleDispMgr(data, handles);

        // WrapLayout lets the tool bar wrap its buttons onto more rows when the view is narrow.
        d_toolBar.setLayout(new WrapLayout(java.awt.FlowLayout.LEFT, 2, 2));
        d_selectTool = new SelectTool();
        // The supplier returns the single select tool; with no builder or panel, choosing it
        // clears the side panel.
        d_selectBtn = addToolButton(Intl.intl("Select"), Intl.intl("Select objects; drag selected objects to move them"),
                () -> d_selectTool, null, null);
        createTools();
        d_toolBar.addSeparator();
        d_toolBar.add(new FloorComboBox(data));
        JButton fit = new JButton(Intl.intl("Zoom Extents"));
        fit.setFocusable(false);
        fit.addActionListener(e -> d_view.fitView());
        d_toolBar.add(fit);
        JToggleButton grid = new JToggleButton(Intl.intl("Snap to Grid"));
        grid.setFocusable(false);
        // The toggle's selected state is copied to the grid snapper on each click.
        grid.addActionListener(e -> d_snappers.getGridSnapper().setEnabled(grid.isSelected()));
        d_toolBar.add(grid);

        d_view.setBackground(colors.getColor(MerlinColors.BACKGROUND_COLOR));
        add(d_view, BorderLayout.CENTER);
        add(d_toolPanel, BorderLayout.EAST);
        add(d_status, BorderLayout.SOUTH);

        // The initial full sync, display update and working Z are done under one read lock; the
        // finally releases it even if a display manager throws.
        data.beginRead();
        try {
            syncDisplays(allObjects(), Collections.emptyList(), true);
            d_displays.updateAll();
            updateWorkingZ();
        }
        finally {
            data.endRead();
        }
        // Registered only after the initial sync, so update sees the model's later events.
        data.getEvents().addObserver(this);
        // When a session stops, the plan camera is restored and an EVT_ANIMATION change is posted
        // under a write lock so observers learn of it.
        d_anim.addStopListener(() -> {
            d_view.setCamera(d_cameras[0]);
            UIHook.run(this, "ModelView.animationStopped", new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md)
                {
                    md.beginWrite();
                    md.getEvents().changed(md, EVT_ANIMATION);
                    md.endWrite();
                }
            }, UIHook.NO_WAIT_CURSOR);
        });
        // Runs the select button's listener, making selection the active tool at start.
        d_selectBtn.doClick();
    }

    // ---------- the tools ----------

    /** A tool of the tool bar: the tool and its property panel share one builder, made when first needed. */
    private <P extends MerlinProps> JToggleButton addToolButton(String name, String tip, Supplier<MerlinTool<P>> tool,
                                                                Supplier<P> builder, APropEditPanel<P> panel)
    {
        // Every button joins the same group, so choosing any tool, or a behavior action from the
        // menu, deselects the others.
        JToggleButton btn = new JToggleButton(name);
        btn.setToolTipText(tip);
        btn.setFocusable(false);
        d_toolGroup.add(btn);
        // Buttons with a tool go on the tool bar; buttons without one stay off it and a menu item
        // in the action popup clicks them instead.
        if (tool != null)
            d_toolBar.add(btn);
        else {
            JMenuItem item = new JMenuItem(name);
            item.setToolTipText(tip);
            item.addActionListener(e -> btn.doClick());
            d_actionMenu.add(item);
        }
        // Each button keeps its own tool and props, created on its first click and reused on every
        // later click, so values edited in the panel survive switching tools.
        btn.addActionListener(new java.awt.event.ActionListener() {
            private MerlinTool<P> d_tool;
            private P d_props;
            private boolean d_made;

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                if (!d_made) {
                    d_made = true;
                    // Tool before builder: the Add Occupants builder reads the tool that its tool
                    // supplier has just stored, so these two calls must stay in this order.
                    d_tool = tool != null ? tool.get() : null;
                    d_props = builder != null ? builder.get() : null;
                    if (d_tool != null)
                        d_tool.setProps(d_props);
                }
                // Without a builder or a panel the panel is not bound; a null panel still clears
                // the side panel and a null tool is set on the view.
                if (panel != null && d_props != null)
                    panel.setProps(d_props);
                showToolPanel(panel);
                d_view.setTool(d_tool);
                setStatus(name);
            }
        });
        return btn;
    }

    /**
     * Created lazily, on the first call from a builder supplier.
     */
    private WorkingPlane getWorkingPlane()
    {
        if (d_workingPlane == null)
            d_workingPlane = new WorkingPlane(d_data);
        return d_workingPlane;
    }

    private void createTools()
    {
        final ModelView mv = this;
        // Room and Subtract share the rectangle tool and panel; only the Boolean operation of the
        // room geometry builder differs, and askUser lets that builder ask the user a question.
        addToolButton(Intl.intl("Room"), Intl.intl("Draw a rectangular room"), () -> new NewRectTool<RectBuilder>(mv),
                () -> new RectBuilder(d_data, getWorkingPlane(),
                        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, this::askUser)),
                new NewRectPanel(d_data));
        addToolButton(Intl.intl("Polygon Room"), Intl.intl("Draw a room by clicking its corners; click the first again or double-click to finish"),
                () -> new NewPolygonTool(mv),
                () -> new PolygonBuilder(d_data, getWorkingPlane(),
                        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, this::askUser)),
                new NewPlanarGeomPanel<PolygonBuilder>(d_data, NewPlanarGeomPanel.SHOW_Z));
        addToolButton(Intl.intl("Subtract"), Intl.intl("Subtract a rectangle from rooms"),
                () -> new NewRectTool<RectBuilder>(mv),
                () -> new RectBuilder(d_data, getWorkingPlane(),
                        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, this::askUser)),
                new NewRectPanel(d_data));
        // A tool with no builder or panel: its props stay null and the side panel is empty while
        // it is active.
        addToolButton(Intl.intl("Extract Room"), Intl.intl("Click on imported geometry to make a room of the floor there"),
                this::newExtractRoomTool, null, null);
        // Door has a builder but no panel, so the tool gets props yet the side panel is empty.
        addToolButton(Intl.intl("Door"), Intl.intl("Draw a door on the edge between rooms"), () -> new NewDoorTool(mv),
                () -> new DoorBuilder(d_data), null);
        // Two-point mode draws between two room edges; one-point mode starts from a single clicked
        // edge.
        addToolButton(Intl.intl("Stair"), Intl.intl("Draw a stair between two room edges"),
                () -> new NewCorridorTool<StairBuilder>(mv),
                () -> new StairBuilder(d_data, CorridorBuilder.Mode.TWO_POINT),
                new NewStairPanel(CorridorBuilder.Mode.TWO_POINT));
        addToolButton(Intl.intl("Stair from Edge"), Intl.intl("Click a room edge to draw a stair from it"),
                () -> new NewCorridorTool<StairBuilder>(mv),
                () -> new StairBuilder(d_data, CorridorBuilder.Mode.ONE_POINT),
                new NewStairPanel(CorridorBuilder.Mode.ONE_POINT));
        // The ramp panel is given empty lists.
        addToolButton(Intl.intl("Ramp"), Intl.intl("Draw a ramp between two room edges"),
                () -> new NewCorridorTool<RampBuilder>(mv), () -> new RampBuilder(d_data),
                new NewCorridorPanel<RampBuilder>(CorridorBuilder.Mode.TWO_POINT, Collections.emptyList(),
                        Collections.emptyList()));
        addToolButton(Intl.intl("Region"), Intl.intl("Draw a measurement region"), () -> new NewRectTool<RectBuilder>(mv),
                () -> new RectBuilder(d_data, getWorkingPlane(), new MeasurementRegionBuilder()),
                new NewRectPanel(d_data));
        addToolButton(Intl.intl("Occupant Source"), Intl.intl("Draw an occupant source"), () -> new OccSourceTool(mv),
                () -> new OccSourceProps(d_data, getWorkingPlane(), new OccSourceBuilder()),
                new NewOccSourcePanel(d_data));
        addToolButton(Intl.intl("Add Occupant"), Intl.intl("Place single occupants"),
                () -> new NewAgentTool(mv, d_agentRenderer), () -> new AgentDropper(d_data), new NewAgentPanel(d_data));
        // A one-slot array lets the builder supplier see the tool made by the tool supplier; on
        // the first click the tool is created first, so agentTool[0] is set before the
        // AgentRectDropper is built.
        final NewAgentRectTool[] agentTool = new NewAgentRectTool[1];
        addToolButton(Intl.intl("Add Occupants"), Intl.intl("Add occupants in a rectangle of rooms"),
                () -> agentTool[0] = new NewAgentRectTool(mv, d_data),
                () -> new AgentRectDropper(d_data, getWorkingPlane(), agentTool[0]),
                new NewAgentRectPanel(MerlinApp.getApp(), d_data));

        // Opens the action popup directly below the button (y equals the button height).
        JButton actions = new JButton(Intl.intl("Behavior Action") + " \u25BE");
        actions.setToolTipText(Intl.intl("Add an action to the behavior selected in the navigation tree"));
        actions.setFocusable(false);
        actions.addActionListener(e -> d_actionMenu.show(actions, 0, actions.getHeight()));
        d_toolBar.add(actions);
        // Behavior buttons have no tool, so they are reached only through the action popup menu.
        addBehaviorButton(Intl.intl("Goto Exits"), () -> new GotoActionBuilder(d_data, GotoActionBuilder.Type.EXITS),
                new NewGotoExitsPnl());
        addBehaviorButton(Intl.intl("Goto Rooms"), () -> new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS),
                new NewGotoRoomsPnl());
        // Refuge rooms reuse the Goto Rooms panel; the builder differs only by
        // RefugeFilter.INSTANCE.
        addBehaviorButton(Intl.intl("Goto Refuge Rooms"),
                () -> new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS, RefugeFilter.INSTANCE),
                new NewGotoRoomsPnl());
        addBehaviorButton(Intl.intl("Goto Elevators"),
                () -> new GotoActionBuilder(d_data, GotoActionBuilder.Type.ELEVATORS), new NewGotoElevatorsPnl());
        addBehaviorButton(Intl.intl("Goto Waypoint"),
                () -> new GotoActionBuilder(d_data, GotoActionBuilder.Type.WAYPOINT), new NewGotoWaypointPnl());
        addBehaviorButton(Intl.intl("Wait"), () -> new WaitActionBuilder(d_data), new NewWaitActionPnl());
        addBehaviorButton(Intl.intl("Wait Until"), () -> new WaitUntilActionBuilder(d_data), new NewWaitUntilPnl());
        addBehaviorButton(Intl.intl("Wait for Assistance"),
                () -> new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.WAIT_FOR_ASSISTANCE),
                new NewWaitForAssistancePnl());
        addBehaviorButton(Intl.intl("Assist"),
                () -> new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.ASSIST),
                new NewAssistOccupantsPnl());
        addBehaviorButton(Intl.intl("Detach Assistants"),
                () -> new AssistedEvacActionBuilder(d_data, AssistedEvacActionBuilder.Type.DETACH_ASSISTANTS),
                new NewDetachAssistantsPnl());
    }

    /** A behavior action: its panel adds the action to the behavior selected in the navigation tree. */
    private <P extends ABehaviorActionBuilder> void addBehaviorButton(String name, Supplier<P> builder,
                                                                      APropEditPanel<P> panel)
    {
        // The tool supplier is null, so this button goes to the popup menu, and the view's tool
        // becomes null while the action panel is shown.
        addToolButton(name, String.format(Intl.intl("Add a \"%s\" action to the selected behavior"), name),
                null, () -> {
                    // On the button's first click the builder is created and runs one update with
                    // a fresh, empty Events record under a read lock before the panel is bound to
                    // it.
                    P b = builder.get();
                    d_data.beginRead();
                    try {
                        b.update(new Events());
                    }
                    finally {
                        d_data.endRead();
                    }
                    return b;
                }, panel);
    }

    private void showToolPanel(JComponent panel)
    {
        // Drops whatever panel the previous tool showed.
        d_toolPanel.removeAll();
        if (panel != null) {
            // Placing the panel NORTH of a wrapper keeps it at its preferred height inside the
            // scroll pane instead of stretching it.
            JPanel top = new JPanel(new BorderLayout());
            top.add(panel, BorderLayout.NORTH);
            JScrollPane scroll = new JScrollPane(top);
            // Width is the panel's preferred width plus 30, kept within 280 to 400: 200 gives 280,
            // 350 gives 380, 500 gives 400. The height of 10 does not matter because
            // BorderLayout.EAST stretches the height to the container.
            scroll.setPreferredSize(new Dimension(Math.min(Math.max(280, panel.getPreferredSize().width + 30), 400), 10));
            d_toolPanel.add(scroll, BorderLayout.CENTER);
        }
        // The container changed after layout, so it is laid out and painted again.
        d_toolPanel.revalidate();
        d_toolPanel.repaint();
    }

    /** Asks the user to choose one of the options (for the builders). */
    private String askUser(String title, String message, String def, String[] options)
    {
        // With an options array the dialog offers a choice preselected at def; cancelling returns
        // null, which is turned into def.
        Object r = JOptionPane.showInputDialog(SwingUtilities.getWindowAncestor(this), message, title,
                JOptionPane.QUESTION_MESSAGE, null, options, def);
        return r == null ? def : (String) r;
    }

    public JToolBar getToolBar()
    {
        return d_toolBar;
    }

    public void setStatus(String text)
    {
        // Null or empty text becomes a single space so the label keeps its one-line height.
        d_status.setText(text == null || text.isEmpty() ? " " : text);
    }

    // ---------- accessors ----------

    public MerlinData getData()
    {
        return d_data;
    }

    public SceneView getMainView()
    {
        return d_view;
    }

    /**
     * The same component as getMainView.
     */
    public JComponent getRenderComp()
    {
        return d_view;
    }

    /** The view's cameras: 0 is the plan view's own, 3 the one that camera tours animate. */
    public Camera getCamera(int index)
    {
        // Only indexes 0 to 3 exist; any other throws ArrayIndexOutOfBoundsException.
        return d_cameras[index];
    }

    public MerlinDispProps getDisplayProps()
    {
        return d_dispProps;
    }

    public MerlinColors getColors()
    {
        return d_colors;
    }

    public ManipMgr getManipMgr()
    {
        return d_manip;
    }

    public Snappers getSnappers()
    {
        return d_snappers;
    }

    /** Whether imported geometry is shown (and picked) as edges only. */
    public boolean isImportWireframe()
    {
        // Read from the preferences on every call, so a change to the preference takes effect on
        // the next check.
        return MerlinPrefs.getBoolean(MerlinPrefs.DrawWireframeProp2d);
    }

    /** Shows (or hides) the navigation mesh that the simulation would use, made from the model as it is now. */
    public void setNavMeshShown(boolean show)
    {
        // Any shown mesh is removed first, so show=true always rebuilds from the current model and
        // show=false only removes.
        if (d_navMesh != null) {
            d_overlayScene.removeObjects(Collections.singleton(d_navMesh));
            d_navMesh = null;
        }
        if (!show)
            return;
        // The mesh is generated inside the operation under a read lock and is added to the overlay
        // scene, and stored in d_navMesh, only through data.ui afterward.
        final NavMeshTriDisplay mesh = new NavMeshTriDisplay();
        UIHook.run(this, "ModelView.setNavMeshShown", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginRead();
                try {
                    mesh.regenerateDisplay(data);
                }
                finally {
                    data.endRead();
                }
                data.ui(() -> {
                    d_navMesh = mesh;
                    d_overlayScene.addObjects(Collections.singleton(mesh));
                });
            }
        }, 0);
    }

    // ---------- choosing points for an action ----------

    /** Hands the points that the user clicks to the listener until stopChoosingPoints. */
    public void startChoosingPoints(ZPickListener listener)
    {
        // The tool is set on the view directly, so the toggle buttons keep their state while
        // points are chosen.
        d_pickListener = listener;
        d_view.setTool(newPickPointTool());
        setStatus(Intl.intl("Click a point"));
    }

    public void stopChoosingPoints()
    {
        // The field is cleared before stopPicking, so the pick point tool drops any later click;
        // the select button then restores the select tool.
        Runnable r = () -> {
            ZPickListener l = d_pickListener;
            d_pickListener = null;
            if (l != null)
                l.stopPicking();
            d_selectBtn.doClick();
        };
        // Touches Swing components, so off the event dispatch thread the work is queued with
        // invokeLater.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    // ---------- animation ----------

    public MVAnimSession getAnimSession()
    {
        return d_anim;
    }

    /** The running animation, if any. */
    public Optional<MVAnimSession> getAnimation()
    {
        // Empty when no session is running.
        return d_anim.isRunning() ? Optional.of(d_anim) : Optional.empty();
    }

    /**
     * Runs the animation session over the time range: the view shows the
     * viewport's camera until the session stops.
     *
     * @param flags bit 1 repeats
     */
    public void startAnimation(double[] range, double time, int flags)
    {
        // Any running session is stopped first; the viewport's animators are then gathered and
        // added to the session.
        d_anim.stop();
        List<thunderheadeng.animate.IAnimator> anims = new ArrayList<thunderheadeng.animate.IAnimator>();
        d_anim.viewport.getAnimators(anims, this, d_anim);
        for (thunderheadeng.animate.IAnimator a : anims)
            d_anim.addAnimator(a);
        // The view shows the viewport's camera for the run; the stop listener set in the
        // constructor puts camera 0 back.
        d_view.setCamera(d_anim.viewport.getCamera(this));
        d_anim.start(range, time, flags);
    }

    public void stopAnimation()
    {
        d_anim.stop();
    }

    // ---------- snapshots ----------

    public ScreenshotGenerator getScreenshotGenerator()
    {
        return d_shots;
    }

    /** Writes pictures of the view. */
    public class ScreenshotGenerator
    {
        /**
         * Zero until setSize is called; zero or negative sizes fall back to the view's current
         * size.
         */
        private int d_width;
        private int d_height;

        public Dimension getMaximumSize()
        {
            // Reports 8192 pixels each way as the largest size; setSize itself does not check it.
            return new Dimension(8192, 8192);
        }

        public void setSize(int width, int height)
        {
            d_width = width;
            d_height = height;
        }

        /** Paints the view at the set size into an image file (its format from the extension, else PNG). */
        public void writeFile(String fileName)
        {
            // A width of 0 uses the view's width, at least 1: an unset width with a view 0 pixels
            // wide gives an image 1 pixel wide.
            int w = d_width > 0 ? d_width : Math.max(1, d_view.getWidth());
            int h = d_height > 0 ? d_height : Math.max(1, d_view.getHeight());
            // TYPE_INT_RGB has no alpha channel.
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // The view is resized only to paint; the old size is restored in finally, and the
            // graphics disposed, even if painting throws.
            Dimension old = d_view.getSize();
            Graphics2D g = img.createGraphics();
            try {
                d_view.setSize(w, h);
                d_view.paint(g);
            }
            finally {
                g.dispose();
                d_view.setSize(old);
            }
            // The text after the last dot, lowercased: "shot.JPG" gives "jpg". With no dot
            // lastIndexOf returns -1, so the whole name is the format.
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            try {
                // ImageIO.write returns false when it has no writer for the format; the image is
                // then written as PNG under the same name.
                if (!ImageIO.write(img, ext, new File(fileName)))
                    ImageIO.write(img, "png", new File(fileName));
            }
            catch (IOException e) {
                // A failed write is reported in a dialog and not rethrown.
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(ModelView.this),
                        String.format(Intl.intl("Could not write %1$s: %2$s"), fileName, e.getLocalizedMessage()),
                        Intl.intl("Snapshot"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // ---------- following the model ----------

    @Override
    public void update(Events events)
    {
        // Display properties are updated before any display manager uses them.
        d_dispProps.update(events);
        IEventRecord<MerlinData> md = events.getEvents(MerlinData.class);
        // A reset or load replaces the model, so any drag in progress is ended and the displays
        // are resynced against the whole model.
        boolean reload = md.containsChange(MerlinData.MODEL_RESET) || md.containsChange(MerlinData.MODEL_LOADED);
        if (reload) {
            d_manip.end();
            syncDisplays(allObjects(), Collections.emptyList(), true);
            d_displays.updateAll();
        }
        else {
            // Otherwise only the changed parts are handled: managers take the events, then added
            // and removed objects, with their descendants, gain or lose displays.
            d_displays.update(events);
            IEventRecord<Object> all = events.getEvents(Object.class);
            syncDisplays(deep(all.getAddedObjs()), deep(all.getRemovedObjs()), false);
        }
        // The working Z follows the active floor, so it is read again on reload, on an active
        // floor change or when any Floor is affected.
        if (reload || events.getEvents(FloorComposite.class).containsChange(FloorComposite.ACTIVE_FLOOR_CHANGED)
            || events.isAffected(Floor.class))
            updateWorkingZ();
        // Fitting is queued with invokeLater, so it runs later on the event dispatch thread rather
        // than inside this update.
        if (reload || md.containsChange(EVT_RESET_CAMERAS))
            SwingUtilities.invokeLater(d_view::fitView);
        // Repainted after every batch of events, whatever it held.
        d_view.repaint();
    }

    private void updateWorkingZ()
    {
        // With no active floor the working Z stays as it was.
        Floor f = d_data.activeFloor();
        if (f != null)
            d_view.setWorkingZ(f.getWorkingZ().getValue(Geometry.LENGTH_UNIT));
    }

    /** Every object of the model. */
    private Collection<Object> allObjects()
    {
        // Reads the data's children; callers hold a read lock.
        return deep(d_data.getChildren());
    }

    /** The objects with all their descendants. */
    private static Collection<Object> deep(Collection<?> roots)
    {
        // Identity keys keep objects that are equal() but distinct as separate entries, and the
        // visited check skips repeats and cycles.
        Map<Object, Boolean> out = new IdentityHashMap<Object, Boolean>();
        List<Object> todo = new ArrayList<Object>(roots);
        while (!todo.isEmpty()) {
            // Taken from the end of the list, so the walk is depth first; the returned key set has
            // no defined order.
            Object o = todo.remove(todo.size() - 1);
            if (out.put(o, Boolean.TRUE) != null)
                continue;
            // Only IMerlinObj objects are expanded; their null child collections are skipped.
            if (o instanceof IMerlinObj) {
                Collection<? extends IMerlinObj> kids = ((IMerlinObj) o).getChildren();
                if (kids != null)
                    todo.addAll(kids);
            }
        }
        return out.keySet();
    }

    /**
     * Gives displays to the objects (present in the model) that have none, and
     * takes them from the removed ones that still have one. On a full reload
     * (present holds the whole model), objects no longer in the model lose theirs.
     */
    private void syncDisplays(Collection<Object> present, Collection<Object> removed, boolean full)
    {
        // An identity set matches deep's identity semantics and makes the contains checks in sync
        // cheap.
        Set<Object> presentSet = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        presentSet.addAll(present);
        for (IMerlinDispMgr<?> m : d_displays.getManagers()) {
            // Only AMerlinDispMgr managers are synced here; other managers rely on their own
            // update.
            if (m instanceof AMerlinDispMgr)
                sync((AMerlinDispMgr<?, ?>) m, presentSet, removed, full);
        }
    }

    private static <T> void sync(AMerlinDispMgr<T, ?> m, Set<Object> present, Collection<Object> removed, boolean full)
    {
        List<T> add = new ArrayList<T>(), rmv = new ArrayList<T>();
        for (Object o : present) {
            // An object gets a display only if it has the manager's type, passes its filter and
            // has none yet, so repeated syncs add nothing twice.
            if (m.getType().isInstance(o)) {
                T t = m.getType().cast(o);
                if (m.getFilter().test(t) && m.getDisplay(t) == null)
                    add.add(t);
            }
        }
        for (Object o : removed) {
            // An object reported removed but still present elsewhere in the model keeps its
            // display; only displayed ones are listed.
            if (m.getType().isInstance(o) && !present.contains(o) && m.getDisplay(m.getType().cast(o)) != null)
                rmv.add(m.getType().cast(o));
        }
        // A full sync also drops displays of any managed object missing from the model, even
        // without a removal event; getObjs is copied before iterating.
        if (full) {
            for (T t : new ArrayList<T>(m.getObjs())) {
                if (!present.contains(t))
                    rmv.add(t);
            }
        }
        // Removals are done before additions.
        m.removeDisplays(rmv);
        m.addDisplays(add);
    }

    // ---------- tools of the view itself ----------

    /** What is being dragged by the select tool. */
    public class ManipMgr
    {
        /**
         * The objects that move together in the drag; empty when nothing is dragged.
         */
        private Set<IMerlinObj> d_objs = Collections.emptySet();
        /**
         * The object the drag was grabbed at; non-null exactly while a drag is in progress.
         */
        private Object d_current;

        /** Begins dragging the objects, grabbed at obj. */
        void begin(Object obj, Set<IMerlinObj> objs)
        {
            d_current = obj;
            // The set is stored as given, not copied.
            d_objs = objs;
        }

        void end()
        {
            d_current = null;
            d_objs = Collections.emptySet();
        }

        public boolean isManipulating()
        {
            return d_current != null;
        }

        public boolean isManipulating(Object obj)
        {
            return d_objs.contains(obj);
        }

        public Object getCurrentManipObj()
        {
            return d_current;
        }
    }

    /**
     * Click to select (Ctrl to add or remove), drag a box to select what it
     * touches, drag a selected object to move the selection.
     */
    private class SelectTool extends MerlinTool<MerlinProps>
    {
        private final Merlin3DSelector d_selector = new Merlin3DSelector(d_view.getPicker());

        SelectTool()
        {
            super(ModelView.this, new SelectFunc());
        }

        @Override
        protected String getStatusMessage()
        {
            // While dragging, shows the offset from the press point to the current point: pressing
            // at (1, 2) and moving to (4, 2) shows a move by 3 and 0.
            if (d_manip.isManipulating())
                return String.format(Intl.intl("Move by %1$s, %2$s"), toString(getP1().referenceSnap.x - getP0().referenceSnap.x),
                        toString(getP1().referenceSnap.y - getP0().referenceSnap.y));
            // Otherwise shows the current snapped point.
            return toString(getP1().referenceSnap);
        }
    }

    private class SelectFunc extends AToolFunction<SelectTool>
    {
        @Override
        public java.awt.Cursor getCursor(SelectTool tool)
        {
            // Null leaves the cursor to the tool's default.
            return null;
        }

        @Override
        public void mousePressed(SelectTool tool, MouseEvent evt)
        {
            // A drag begins only when the pressed object is selected and is among
            // TransformAction's valid objects; all those valid objects then move with it.
            Object obj = tool.d_selector.select(tool);
            d_data.beginRead();
            try {
                if (obj != null && d_data.selection.isSelected(obj)) {
                    Set<IMerlinObj> objs = TransformAction.getValidObjs(d_data);
                    if (objs.contains(obj))
                        d_manip.begin(obj, objs);
                }
            }
            finally {
                d_data.endRead();
            }
        }

        @Override
        public void mouseReleased(SelectTool tool, MouseEvent evt)
        {
            // The moved set is rebuilt from the valid objects at release time, keeping only those
            // in the drag, in getValidObjs order; the drag ends before the move runs.
            if (d_manip.isManipulating()) {
                Point3d p0 = tool.getP0().referenceSnap, p1 = tool.getP1().referenceSnap;
                Set<IMerlinObj> objs = new java.util.LinkedHashSet<IMerlinObj>();
                for (IMerlinObj o : TransformAction.getValidObjs(d_data)) {
                    if (d_manip.isManipulating(o))
                        objs.add(o);
                }
                d_manip.end();
                // A release within the tolerance is treated as a click and falls through to
                // selection instead of moving.
                if (tool.aboveTolerance(0)) {
                    move(objs, p1.x - p0.x, p1.y - p0.y);
                    return;
                }
            }
            // Ctrl toggles each picked object in and out of the selection; without it the picks
            // replace the selection.
            final boolean add = (evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
            final Collection<Object> picked;
            // A drag beyond the tolerance picks everything in the camera frustum spanned by the
            // press and release screen points.
            if (tool.aboveTolerance(0)) {
                ConvexHull hull = ToolUtil.getCamFrustum(d_view,
                        new javax.vecmath.Point2d(tool.getP0().screen.x, tool.getP0().screen.y),
                        new javax.vecmath.Point2d(tool.getP1().screen.x, tool.getP1().screen.y));
                picked = new ArrayList<Object>(d_view.getPicker().pickBox(hull, new DefaultFilter()));
            }
            else {
                Object obj = tool.d_selector.select(tool);
                // A click on nothing gives an empty list, which clears the selection unless Ctrl
                // is held.
                picked = obj == null ? Collections.emptyList() : Arrays.asList(obj);
            }
            select(picked, add);
        }

        @Override
        public void mouseMoved(SelectTool tool, MouseEvent evt)
        {
        }

        @Override
        public void mouseDragged(SelectTool tool, MouseEvent evt)
        {
        }
    }

    private void select(final Collection<Object> picked, final boolean toggle)
    {
        UIHook.run(this, "ModelView.select", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                try {
                    // set replaces the whole selection; in toggle mode each picked object flips
                    // between selected and not.
                    if (!toggle)
                        data.selection.set(picked);
                    else {
                        for (Object o : picked) {
                            if (data.selection.isSelected(o))
                                data.selection.deselect(o);
                            else
                                data.selection.select(o);
                        }
                    }
                }
                finally {
                    data.endWrite();
                }
            }
        }, UIHook.NO_WAIT_CURSOR);
    }

    private void move(final Collection<IMerlinObj> objs, final double dx, final double dy)
    {
        // Nothing to move: no operation and no undo step.
        if (objs.isEmpty())
            return;
        UIHook.run(this, "ModelView.move", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                try {
                    // Undo.begin and Undo.end bracket the transform and the room cleanup, so both
                    // form one Move step.
                    Undo.begin(Intl.intl("Move"));
                    List<EgressRoom> rooms = new ArrayList<EgressRoom>();
                    // Rooms touched by the translation are collected through rooms::add and
                    // cleaned up afterward; z is not translated.
                    TransformAction.transform(app, data, rooms::add, objs, 0,
                            TransformUtil.translate(dx, dy, 0).getInfo());
                    EgressRoom.cleanup(data, rooms);
                    Undo.end(data);
                }
                finally {
                    data.endWrite();
                }
            }
        }, 0);
    }

    /** Makes a room of the floor of the imported geometry that the user clicks. */
    private ClickTool newExtractRoomTool()
    {
        ClickTool tool = new ClickTool(Intl.intl("Extract room at %s"), p -> {
            // The first snap's intersection point is preferred; with no snaps the reference point
            // is used.
            Point3d at = p.snaps.isEmpty() ? p.referenceSnap : p.snaps.get(0).isectPoint;
            UIHook.run(ModelView.this, "ExtractFloor2D", new ExtractFloor2D(at, EXTRACT_GAP), 0);
        });
        // Snapping is limited to faces of imported geometry, so clicks land on its surfaces.
        tool.setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(ImportedGeom.class, GeomType.FACE));
        return tool;
    }

    /** Hands clicked points, with the object clicked on, to the pick listener. */
    private ClickTool newPickPointTool()
    {
        return new ClickTool(Intl.intl("Click a point: %s"), p -> {
            // The listener is read once; with none set the click is ignored.
            ZPickListener l = d_pickListener;
            if (l == null)
                return;
            // The source is the object snapped to, if it is a geometry source, else the first
            // snap's object if it is one, else null.
            IMerlinGeomSrc src = null;
            if (p.snappedTo != null && p.snappedTo.obj instanceof IMerlinGeomSrc)
                src = (IMerlinGeomSrc) p.snappedTo.obj;
            else if (!p.snaps.isEmpty() && p.snaps.get(0).obj instanceof IMerlinGeomSrc)
                src = (IMerlinGeomSrc) p.snaps.get(0).obj;
            // When snapped to something, or with no snaps, the reference point is used; otherwise
            // the first snap's intersection point.
            Point3d at = p.snappedTo != null || p.snaps.isEmpty() ? p.referenceSnap : p.snaps.get(0).isectPoint;
            l.pointPicked(src, new UnitPoint3D(at, Geometry.LENGTH_UNIT));
        });
    }

    /** A tool that hands each point the user clicks (left button) to an action. */
    private class ClickTool extends MerlinTool<MerlinProps>
    {
        /**
         * A format string whose one %s is filled with the current point.
         */
        private final String d_status;

        ClickTool(String status, Consumer<CursorTool.PickPoint> clicked)
        {
            super(ModelView.this, new AToolFunction<ClickTool>() {
                @Override
                public java.awt.Cursor getCursor(ClickTool tool)
                {
                    return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.CROSSHAIR_CURSOR);
                }

                @Override
                public void mousePressed(ClickTool tool, MouseEvent evt)
                {
                }

                @Override
                public void mouseReleased(ClickTool tool, MouseEvent evt)
                {
                    // Only the release of the left button counts; presses, moves and drags do
                    // nothing.
                    if (evt.getButton() == MouseEvent.BUTTON1)
                        clicked.accept(tool.getP1());
                }

                @Override
                public void mouseMoved(ClickTool tool, MouseEvent evt)
                {
                }

                @Override
                public void mouseDragged(ClickTool tool, MouseEvent evt)
                {
                }
            });
            d_status = status;
        }

        @Override
        protected String getStatusMessage()
        {
            // The status line shows the tool's message with the current snapped point filled in.
            return String.format(d_status, toString(getP1().referenceSnap));
        }
    }
}
