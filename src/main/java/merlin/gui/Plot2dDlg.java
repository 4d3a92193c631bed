/*
 * Loads a simulation time-history CSV and plots its columns in a Swing window as graph series the
 * user can check on and off. The first column is time and every other column belongs to a door or
 * room. loadCsvData must run first: it parses the file in parallel into d_rawHeaders,
 * d_translatedHeaders and d_rawData, and every later transform reads those fields. The active
 * IMode (counts, cumulative counts, flow rate or specific flow) turns them into LWSeries. The flow
 * modes first pass the time column through an IFilterType, which is raw rate, biquad low-pass or
 * moving average. Checkbox events reach update, which opens and adds a series or removes and
 * closes it, and auto-range then refits the axes. The menu toggles rewrite the shared header
 * fields or visibility flags and call refreshData, which rebuilds the series in the last mode.
 */
package merlin.gui;

import inferno.sim.DoorUsageWriter;
import inferno.sim.RoomUsageWriter;
import inferno.sim.WriterIntl;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.CkBoxListPanel;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ISeries;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.ImageTransferrable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.filters.EQBiquadFilter;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Every inner action and mode shares this frame's fields. The invariant that matters most is that
 * row i of the checkbox list and element i of d_transformedData are the same series, because
 * update uses the row number directly as a list index.
 */
public class Plot2dDlg extends guiFrame implements Observer {

    /**
     * LPF resamples at this many samples per average time step. With an average step of 1 s the
     * sample frequency is 2 Hz, so samples are 0.5 s apart.
     */
    private final static double SAMPLE_FREQ_FACTOR = 2.0;
    private final static double Q = 0.5;    //  biquad filter Q parameter
    private Graph d_graph;
    private CkBoxListPanel d_list; //  List of data series
    /**
     * Gives an optional charset for a data file. When it is empty, newReader falls back to a
     * FileReader with the platform default charset.
     */
    private final Function<File, Optional<Charset>> d_charsetMap;
    private String d_dataFile;  //  The current data file loaded
    /**
     * Index 0 is the time column. When group names are turned off, this holds the shortened names,
     * which the visibility checks test by suffix.
     */
    private List<String> d_rawHeaders;
    /**
     * Parallel to d_rawHeaders, with the same length and order. Modes use these strings as the
     * series names shown in the list and legend.
     */
    private List<String> d_translatedHeaders;
    /**
     * One array per header column, each holding one value per non-empty data line, so
     * d_rawData.get(j)[r] is column j at row r.
     */
    private List<double[]> d_rawData;
    /**
     * The series currently listed, in list-row order. All of them share one X array, so the first
     * one also gives the time extent in updateAutoRange.
     */
    private List<LWSeries> d_transformedData;
    /**
     * When true, showing or hiding a series refits both axes to the checked series.
     */
    private boolean d_autoRange;
    /**
     * Kept equal to the filter held by both flow modes. setFilterType is the only place in the
     * frame that changes all three together.
     */
    private IFilterType d_filter;
    private int d_smoothSteps;
    private IMode d_lastMode; //  The last mode selected by the user to load the data; null for none 
    /**
     * The modes are created once and reused, so filter and visibility changes reach them without
     * rebuilding the menu.
     */
    private final FlowRateMode d_flowrateMode;
    private final SpecificFlowMode d_specificFlowMode;
    private final CountMode d_countMode;
    private JRadioButtonMenuItem d_rbmiUsage;
    private JRadioButtonMenuItem d_rbmiCumulative;
    private JRadioButtonMenuItem d_rbmiFlowRate;
    private JRadioButtonMenuItem d_rbmiSpFlow;
    private BooleanAction d_unfiltered;
    private BooleanAction d_lpFilter;
    private BooleanAction d_movingAvgFilter;
    /**
     * Read by isColumnVisibleDirections at every transform. Changing it takes effect at the next
     * refreshData.
     */
    private BooleanAction d_showDoorDirDataAction;
    private boolean d_showDoorDirData = false;

    private AnnotateObjPathsAction d_annotateObjPathsAction;
    private boolean d_annotateObjPaths = false;
    private boolean d_containsPathsAnnotations = false; //   set after the first open
    
    /**
     * A header containing this marker carries a group path before its last occurrence. Shortening
     * keeps only the text after that last occurrence.
     */
    private static final String ANNOTATION_MARK = "->";

    /**
     * Builds the list and graph, registers this frame as the list's observer, and creates the
     * shared modes. It then lays out a split pane with the list on the left and the graph on the
     * right, and installs the menus.
     */
    public Plot2dDlg(Function<File, Optional<Charset>> charsetMap) {
        super(Intl.intl("Time History Data"));
        d_charsetMap = charsetMap;
        d_list = new CkBoxListPanel();
        d_list.addObserver(this);
        d_graph = new Graph();
        d_graph.setLegendVisible(true);

        d_autoRange = true;
        d_filter = new LPF(0.05);
        d_smoothSteps = 5;
        d_lastMode = null;
        // The lambdas call back into this frame at transform time, so later toggles of
        // d_showDoorDirData change which columns the modes keep without creating new mode objects.
        d_flowrateMode = new FlowRateMode(d_filter, s -> isColumnVisible(s));
        d_specificFlowMode = new SpecificFlowMode(d_filter, s -> isColumnVisible(s));
        // Count mode filters only the directional columns, so total, width and boundary columns
        // stay listed there.
        d_countMode = new CountMode(s -> isColumnVisibleDirections(s));

        new MouseHandler(d_graph);
        // Empty lists let close and the list code iterate before a file is loaded. d_rawHeaders
        // stays null, so isDataValid reports false until a load succeeds.
        d_rawData = Collections.emptyList();
        d_transformedData = Collections.emptyList();
        d_dataFile = null;

        Container cn = getContentPane();
        cn.setLayout(new GridBagLayout());

        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        sp.setLeftComponent(d_list);
        sp.setRightComponent(d_graph);
        GridBagUtil.add(cn, sp,
                0, 0, 1, 1, 0, 0, 0, 0,
                1, 1.0, 1.0);

        //  Must be before we create the menu
        d_unfiltered = new NoFilterAction(Intl.intl("Show Raw Data"));
        // Each filter action is built before createMenus, which places these same objects into a
        // mutually exclusive group.
        d_lpFilter = new LPFAction(Intl.intl("Use Low-pass Filter..."));
        d_movingAvgFilter = new MovingAvgAction(Intl.intl("Use Moving-average Filter..."));

        d_showDoorDirDataAction = new ShowDirDataAction();

        d_annotateObjPathsAction = new AnnotateObjPathsAction();

        // createMenus also assigns the four mode radio items, so they are null until this line
        // runs.
        setJMenuBar(createMenus());

        // Marks occupant counts as the initial mode choice. No data is loaded until a file is
        // opened.
        d_rbmiUsage.setSelected(true);
    }

    /**
     * Runs only when the base close agrees. It then removes each listed series from the graph and
     * replaces the data and header fields with empty lists rather than null.
     */
    @Override
    public boolean close() {
        boolean close = super.close();
        if (close) {
            d_rawData = Collections.emptyList();
            for (LWSeries series : d_transformedData) {
                d_graph.removeSeries(series);
            }
            d_transformedData = Collections.emptyList();
            d_rawData = Collections.emptyList();
            d_rawHeaders = Collections.emptyList();
            d_translatedHeaders = Collections.emptyList();
        }
        return close;
    }

    public IMode getFlowRateMode() {
        return d_flowrateMode;
    }

    public IMode getSpecificFlowMode() {
        return d_specificFlowMode;
    }

    public IMode getCountMode() {
        return d_countMode;
    }

    /**
     * Builds the File, Edit, View and Mode menus. The filter, directional and group-name actions
     * must already exist. The four mode radio items are created here and later enabled or disabled
     * by loadDataFile according to the file type.
     */
    private JMenuBar createMenus() {
        JMenu file = new JMenu(Intl.intl("File"));
        file.add(new UIHook(new OpenAction(), Intl.intl("Open...,Ctrl+O")).getMenuItem());
        file.addSeparator();
        file.add(new CloseAction());

        JMenu edit = new JMenu(Intl.intl("Edit"));
        edit.add(new SelectAll());
        edit.add(new ClearSelection());
        edit.addSeparator();
        edit.add(new CopyGraphImage());

        MenuBuilder view = new MenuBuilder();
        view.add(new AutoRangeAction());
        view.add(new ShowLegendAction());
        view.addSeparator();
        view.add("<html><b>" + Intl.intl("Flow Rate") + "</b></html>");
        // Only one filter choice shows as selected. updateFilterFromData re-selects the one
        // matching d_filter after a cancelled prompt or a mode change.
        view.addMutuallyExclusive(new SelectableAction[]{
            d_unfiltered, d_lpFilter, d_movingAvgFilter
        });

        view.addSeparator();
        view.add(d_showDoorDirDataAction);
        view.add(d_annotateObjPathsAction);
        JMenu viewMenu = view.buildMenu(Intl.intl("View"));

        // Cumulative mode is built here because only its radio item refers to it. The other modes
        // are fields that are reused elsewhere.
        IMode accumMode = new AccumulateMode(s -> isColumnVisible(s));
        IMode flowMode = getFlowRateMode();
        IMode spFlowMode = getSpecificFlowMode();

        // Each radio item's action calls loadData with its mode, so picking an item rebuilds the
        // series from the already parsed data without reading the file again.
        d_rbmiUsage = new JRadioButtonMenuItem(new ModeSelectorAction(d_countMode.getModeName(), d_countMode));
        d_rbmiCumulative = new JRadioButtonMenuItem(new ModeSelectorAction(accumMode.getModeName(), accumMode));
        d_rbmiFlowRate = new JRadioButtonMenuItem(new ModeSelectorAction(flowMode.getModeName(), flowMode));
        d_rbmiSpFlow = new JRadioButtonMenuItem(new ModeSelectorAction(spFlowMode.getModeName(), spFlowMode));

        AbstractButton[] btns = {d_rbmiUsage, d_rbmiCumulative, d_rbmiFlowRate, d_rbmiSpFlow};
        new guiButtonGroup(btns);
        JMenu mode = new JMenu(Intl.intl("Mode"));
        mode.add(d_rbmiUsage);
        mode.add(d_rbmiCumulative);
        mode.add(d_rbmiFlowRate);
        mode.add(d_rbmiSpFlow);

        JMenuBar mb = new JMenuBar();
        mb.add(file);
        mb.add(edit);
        mb.add(viewMenu);
        mb.add(mode);
        return mb;
    }

    /**
     * Queues the repaint on the AWT event queue instead of painting at once, so callers in the
     * middle of state changes finish before the graph is drawn.
     */
    private void repaintGraph() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                d_graph.repaint();
            }
        });
    }

    /**
     * Resets the graph and list for a mode and records the mode in d_lastMode for refreshData. The
     * axes are fixed at 0..1 until updateAutoRange widens them, and the list is emptied, so
     * callers must refill it.
     */
    public void setMode(IMode mode) {
        boolean isSampled = mode.supportsAveraging();
        // The filter menu is usable only in modes that resample or average, which in the shown
        // modes means flow rate and specific flow.
        d_unfiltered.setEnabled(isSampled);
        d_lpFilter.setEnabled(isSampled);
        d_movingAvgFilter.setEnabled(isSampled);
        if (!isSampled) {
            // Only the menu selection changes here. d_filter is not assigned, so returning to a
            // flow mode re-selects the previous filter through updateFilterFromData.
            d_unfiltered.setSelected(true);
        } else {
            updateFilterFromData();
        }
        d_graph.reset();
        d_graph.setAutoRangeX(false);
        d_graph.setAutoRangeY(false);
        d_graph.setRangeX(0, 1);
        d_graph.setRangeY(0, 1);
        // The window title combines the mode name with the file path. The path prints as "null"
        // before any file is set.
        setTitle(String.format("%s: %s", mode.getModeName(), d_dataFile));
        d_graph.setTitle(mode.getGraphTitle());
        d_graph.setXTitle(Intl.intl("Time in Seconds"));
        d_graph.setYTitle(mode.getAxisTitleY());
        d_list.setItems(new Object[0]);
        repaintGraph();
        d_lastMode = mode;
    }

    /**
     * Applies a new filter to the frame and both flow modes, then rebuilds the series. A filter
     * that equals the current one is ignored: LPF(0.05) followed by LPF(0.05) does nothing, while
     * LPF(0.1) triggers refreshData. If the rebuild throws an IOException, the old filter is put
     * back in all three places so they stay in step.
     */
    public void setFilterType(IFilterType type) {
        if (!d_filter.equals(type)) {
            Consumer<IFilterType> setFilter = t -> {
                d_filter = t;
                d_flowrateMode.setFilter(t);
                d_specificFlowMode.setFilter(t);
            };
            IFilterType oldFilter = d_filter;
            setFilter.accept(type);
            try {
                refreshData();
            } catch (IOException ex) {
                ex.printStackTrace();
                setFilter.accept(oldFilter);
            }
        }
    }

    /**
     * Syncs the View menu with d_filter. Any filter that is neither Unfiltered nor LPF shows as
     * the moving average.
     */
    private void updateFilterFromData() {
        if (d_filter instanceof Unfiltered) {
            d_unfiltered.setSelected(true);
        } else if (d_filter instanceof LPF) {
            d_lpFilter.setSelected(true);
        } else {
            d_movingAvgFilter.setSelected(true);
        }
    }

    public void setDataFile(String dataFile) {
        d_dataFile = dataFile;
    }

    public void setAxisUnitY(String unitName) {
        d_graph.setYTitle(unitName);
    }

    public void setPlotTitle(String title) {
        d_graph.setTitle(title);
    }

    /**
     * Opens d_dataFile fresh on each call. loadCsvData calls it twice, once to count lines and
     * once to parse, so the file must not change between the two passes.
     */
    private BufferedReader newReader() throws IOException {
        Optional<Charset> c = d_charsetMap.apply(new File(d_dataFile));
        if (c.isPresent()) {
            return new BufferedReader(new InputStreamReader(new FileInputStream(d_dataFile), c.get()));
        } else {
            return new BufferedReader(new FileReader(d_dataFile));
        }
    }

    /**
     * Reads the file in two passes. The first parses the header line, counts non-empty lines and
     * flags annotated headers. The second parses rows on a thread pool, each task writing only its
     * own row index. The header and data fields are assigned only after every task completes, so a
     * failed load leaves the previous data in place.
     */
    public void loadCsvData(TaskProgress progress) throws IOException {
        theTimer t = new theTimer();
        progress.setMessage(Intl.intl("Determining number of time steps"));
        final List<String> parsedHeaders; //  The first time step is the timeline
        final int numLines;
        try {
            try (BufferedReader in = newReader()) {
                // The same parse call is used on each data line, so field j of a row lines up with
                // header j.
                parsedHeaders = CSVLineParser.parse(in.readLine(), ", ", "\"");
                if (parsedHeaders.isEmpty()) {
                    throw new IOException(Intl.intl("Unable to read column headers."));
                }
                t.reset();
                // Blank lines are skipped here and again in the second pass, so this count equals
                // the number of rows that will be parsed.
                final long numLinesLong = in.lines().filter(s -> !s.isEmpty()).count();
                System.out.printf("done header (%g s): num_lines=%d, num_columns=%d%n", t.curr(), numLinesLong, parsedHeaders.size());
                // Recomputed on each load. loadDataFile enables and checks the group-name toggle
                // from it.
                d_containsPathsAnnotations = false;
                for(String label : parsedHeaders) {
                    if(label.contains(ANNOTATION_MARK)) {
                        d_containsPathsAnnotations = true;
                        break;
                    }
                }
                //  Validate line-count
                if (numLinesLong > Integer.MAX_VALUE) {
                    // Arrays are indexed by int, so a row count above Integer.MAX_VALUE cannot be
                    // stored.
                    throw new IOException(String.format(Intl.intl("Line count exceeds maximum: %1$d > %2$d"), numLinesLong, Integer.MAX_VALUE));
                }
                numLines = (int) numLinesLong;
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } catch (IOException | CancellationException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
        progress.check();
        t.reset();
        //  Allocate the Data Series
        final List<double[]> parsedData = new ArrayList<>();
        try {
            // One array per header column, each numLines long. An allocation failure on a very
            // large file is reported as an IOException instead of escaping as an Error.
            for (int i = 0; i < parsedHeaders.size(); ++i) {
                double[] ds = new double[numLines];
                Arrays.fill(ds, Double.NaN);
                parsedData.add(new double[numLines]);
            }
        } catch (Throwable ex) {
            throw new IOException(ex);
        }
        System.out.printf("done data alloc (%g s)%n", t.curr());
        progress.check();
        progress.setMessage(Intl.intl("Reading time steps"));
        progress.setMax(numLines);
        progress.setProgress(0);
        t.reset();
        try {
            try (BufferedReader in = newReader()) {
                in.readLine();  //  Bypass column headers
                // The pool gets one thread per available processor.
                final int cpus = Runtime.getRuntime().availableProcessors();
                final ExecutorService ex = Executors.newFixedThreadPool(cpus);
                try {
                // At most twice the processor count of parse tasks wait at once. When the deque is
                // full, the reader blocks on the oldest task before submitting the next line,
                // which bounds how many pending line strings are held in memory.
                final int maxTasks = 2 * cpus;
                final Deque<Future<?>> tasks = new ArrayDeque<>(maxTasks);
                // A single-element array lets the lambda advance the row counter. forEachOrdered
                // keeps lines in file order, so row index l2 matches the line's position among the
                // non-empty lines.
                final int[] l = new int[]{0};
                // The l[0] < numLines guard stops lines added to the file after the count from
                // writing past the end of the arrays.
                in.lines().filter(s -> l[0] < numLines && !s.isEmpty()).forEachOrdered((line) -> {
                    final int l2 = l[0];
                    if (maxTasks == tasks.size()) {
                        //  Don't add more than maxTasks to the pool!
                        try {
                            // get rethrows any parse failure from the oldest task. The wrapping
                            // RuntimeException is caught by the outer handler and becomes an
                            // IOException.
                            tasks.removeFirst().get();
                        } catch (Throwable ex1) {
                            throw new RuntimeException(ex1);
                        }
                    }
                    progress.check();
                    progress.setProgress(l2 + 1);
                    tasks.add(ex.submit(() -> {
                        // A row with fewer fields than headers, or a field that is not a number,
                        // throws inside the task, and the load fails when that task is awaited.
                        final List<String> fields = CSVLineParser.parse(line, ", ", "\"");
                        for (int j = 0; j < parsedHeaders.size(); ++j) {
                            final String s = fields.get(j);
                            parsedData.get(j)[l2] = Double.parseDouble(s);
                        }
                    }));
                    ++l[0];
                });
                // Waits for the remaining tasks so every row is written before the arrays are
                // published.
                for (Future<?> fn : tasks) {
                    fn.get();
                }
                ex.shutdown();
                ex.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                // Publishing only after all tasks succeeded means the headers, translations and
                // data always come from the same file.
                d_rawHeaders = parsedHeaders;
                d_translatedHeaders = translateHeaders(parsedHeaders);
                d_rawData = parsedData;
                } finally {
                    // Runs on both success and failure, so workers still parsing a bad file are
                    // interrupted instead of lingering.
                    ex.shutdownNow();
                }
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } catch (IOException | CancellationException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
        System.out.printf("data read (%g s)%n", t.curr());
    }

    //  Translates the file headers to their localized names
    private static List<String> translateHeaders(final List<String> headers) {
        // Builds a file-name to localized-name map from the door and room writer header enums,
        // keeping only entries whose localized text differs. It then maps each header through
        // translateHeader. The output has the same size and order as the input.
        Map<String, String> m = new HashMap<>();
        Consumer<Supplier<WriterIntl.ColHeader>[]> map = v -> {
            for (Supplier<WriterIntl.ColHeader> sp : v) {
                WriterIntl.ColHeader resH = sp.get();
                if (!resH.fileStr.equals(resH.intlStr)) {
                    m.put(resH.fileStr, resH.intlStr);
                }
            }
        };
        map.accept(DoorUsageWriter.Header.values());
        map.accept(RoomUsageWriter.Header.values());
        List<String> out = new ArrayList<>(headers.size());
        for (String s : headers) {
            out.add(translateHeader(m, s));
        }
        return out;
    }

    /**
     * Tries an exact match first. Otherwise the first map entry whose key ends the header has that
     * suffix replaced, so with an entry "Q" to "Fluss", the header "Door 1 Q" becomes "Door 1
     * Fluss". Headers matching no key come back unchanged. HashMap iteration order is unspecified,
     * so if two keys are both suffixes of one header, which one wins is not fixed.
     */
    private static String translateHeader(final Map<String, String> translations, String raw) {
        String exact = translations.get(raw);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, String> e : translations.entrySet()) {
            String key = e.getKey();
            final int i = raw.lastIndexOf(key);
            if (i != -1 && i == raw.length() - key.length()) { //  A translatable suffix at the end
                return raw.substring(0, i) + e.getValue();
            }
        }
        return raw;
    }

    /**
     * Sets X to 0 through the largest time plus 5 seconds, and Y to 0 through the integer part of
     * the largest series maximum plus one. For example, a maximum of 2.7 gives a Y range of 0..3.
     * With skipUnselected, unchecked rows are ignored. A series whose bounds cannot be computed
     * stops the method after X is set, leaving Y as it was.
     */
    public void updateAutoRange(boolean skipUnselected) {
        if (d_transformedData == null || d_transformedData.isEmpty()) {
            return;
        }
        // toSeries gives every series the same X function, so the first series' maximum X is the
        // time extent of them all.
        LWSeries time = d_transformedData.get(0);
        try {
            time.makeBoundsValid();
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }
        double maxT = time.getMaxX();
        d_graph.setRangeX(0, maxT + 5);
        double maxRate = 0;
        int ctr = 0;
        for (LWSeries series : d_transformedData) {
            // ctr advances on every iteration, skipped or not, so it always matches the list row
            // of the current series.
            if (!d_list.isSelected(ctr++) && skipUnselected) {
                continue;
            }
            try {
                series.makeBoundsValid();
            } catch (Throwable t) {
                return;
            }
            maxRate = Math.max(maxRate, series.getMaxY());
        }
        d_graph.setRangeY(0, (int) (maxRate + 1));
    }

    /**
     * List rows follow d_transformedData order, which keeps row index and series index equal for
     * update.
     */
    public void updateListBox() {
        final String[] seriesNames = new String[d_transformedData.size()];
        for (int i = 0; i < d_transformedData.size(); ++i) {
            LWSeries series = d_transformedData.get(i);
            seriesNames[i] = series.getName();
        }
        d_list.setItems(seriesNames);
    }

    /**
     * Indices outside the list are ignored, so selectItem(0) with no series does nothing.
     */
    public void selectItem(int idx) {
        if (0 <= idx && idx < d_transformedData.size()) {
            d_list.setSelected(idx, true);
        }
    }

    /**
     * Makes one LWSeries for each column from index 1 up, skipping excluded indices, because
     * column 0 is time. All series share one X index range and X function over xtime. Each Y
     * supplier calls yvalmap on the raw column when the series asks for its values. Colors cycle
     * through the eight entries, and the line style advances after each full cycle: the ninth kept
     * series (j = 8) gets color 0 and style 1.
     */
    public static List<LWSeries> toSeries(final double[] 
            xtime,
            final List<String> seriesNames,
            final List<double[]> yValues,
            final BitSet excluded,
            final Function<double[], IntToDoubleFunction> yvalmap) {
        //  Add all series except the first one which is time
        Supplier<IntStream> xIndices = () -> IntStream.range(0, xtime.length);
        // xtime may be a resampled grid from a filter rather than the raw time column. yvalmap
        // must give a value for each index of xtime.
        IntToDoubleFunction xFunction = toIntFunction(xtime);
        Supplier<IntToDoubleFunction> xValues = () -> xFunction;
        List<LWSeries> result = new ArrayList<>(yValues.size() - excluded.cardinality() - 1);
        for (int i = 1; i < seriesNames.size(); ++i) {
            if (excluded.get(i)) {
                continue;
            }
            // j counts only kept series, so hidden columns do not leave gaps in the color
            // sequence.
            final int j = result.size();
            String seriesName = seriesNames.get(i);
            double[] yval = yValues.get(i);
            final int colorIndex = j % SERIES_COLORS.length;
            final int lineStyleIndex = (j / SERIES_COLORS.length) % SERIES_LINESTYLES.length;
            result.add(new LWSeries(xIndices,
                    xValues,
                    () -> yvalmap.apply(yval),
                    seriesName,
                    SERIES_COLORS[colorIndex],
                    14,
                    SERIES_LINESTYLES[lineStyleIndex],
                    2));
        }
        return result;
    }

    /**
     * Opens the series, which computes its data, then adds it to the graph. If opening fails, an
     * error dialog is shown and the series is closed so it is not left half-open.
     */
    public void showSeries(int idx) {
        LWSeries series = d_transformedData.get(idx);
        try {
            series.open();
        } catch (Throwable t) {
            guiUtil.showError(this, Intl.intl("Error"), Intl.intl("Could not show results"), t);
            series.close();
            return;
        }
        d_graph.addSeries(series);
        if (d_autoRange) {
            updateAutoRange(true);
        }
        repaintGraph();
    }

    /**
     * Removes the series from the graph at once but defers close to the event queue.
     */
    public void hideSeries(int idx) {
        LWSeries series = d_transformedData.get(idx);
        d_graph.removeSeries(series);
        EventQueue.invokeLater(() -> series.close());
        if (d_autoRange) {
            updateAutoRange(true);
        }
        repaintGraph();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof CkBoxListPanel.EvtMessage) {
            CkBoxListPanel.EvtMessage message = (CkBoxListPanel.EvtMessage) arg;
            if (message.type == 0) {
                showSeries(message.row);
            } else if (message.type == 1) {
                hideSeries(message.row);
            }
        }
    }

    /**
     * A null file only resets the view to the given mode. Otherwise the CSV is loaded and the mode
     * is chosen by file name: a name ending in "_doors.csv" opens in flow-rate mode with all four
     * modes and the directional toggle enabled, and any other file allows only occupant counts. On
     * any failure the view is reset with the given mode, and the error is rethrown as an
     * IOException or CancellationException.
     */
    public void loadDataFile(final File dataFile, IMode mode, final Optional<TaskProgress> progressReporter) throws IOException {
        final TaskProgress progress = progressReporter.orElse(new TaskProgress());
        try {
            if (dataFile == null) {
                setMode(mode);
                return;
            }
            setDataFile(dataFile.getPath());
            loadCsvData(progress);
            IMode dataMode;
            if (dataFile.getPath().endsWith("_doors.csv")) {
                dataMode = getFlowRateMode();
                d_rbmiCumulative.setEnabled(true);
                d_rbmiFlowRate.setEnabled(true);
                d_rbmiFlowRate.setSelected(true);
                d_rbmiSpFlow.setEnabled(true);
                d_showDoorDirDataAction.setEnabled(true);
            } else {
                dataMode = getCountMode();
                d_rbmiCumulative.setEnabled(false);
                d_rbmiFlowRate.setEnabled(false);
                d_rbmiSpFlow.setEnabled(false);
                d_rbmiUsage.setSelected(true);
                d_showDoorDirDataAction.setEnabled(false);
            }
            
            // Must follow loadCsvData, so the action captures the new file's headers as its
            // originals and drops the shortened names cached for the previous file.
            d_annotateObjPathsAction.reset();
            d_annotateObjPathsAction.setEnabled(d_containsPathsAnnotations);
            d_annotateObjPathsAction.setSelected(d_containsPathsAnnotations);
            
            loadData(dataMode);
        } catch (CancellationException ex) {
            setMode(mode);
            throw ex;
        } catch (IOException e) {
            setMode(mode);
            throw e;
        } catch (Throwable e) {
            setMode(mode);
            throw new IOException(e);
        }
    }

    /**
     * The series are built before setMode, so a transform failure throws while the current graph
     * and list are still untouched. After that the new series become current, the axes fit all of
     * them, the list is refilled and the first row is selected.
     */
    private void loadData(IMode mode) throws IOException {
        List<LWSeries> transformedData = Collections.emptyList();
        try {
            transformedData = getTransformedData(mode);
        } catch (IOException e) {
            throw new IOException(e);
        }
        setMode(mode);
        // With no file loaded, a mode change only resets titles and axes.
        if (!isDataValid()) {
            return;
        }
        d_transformedData = transformedData;
        updateAutoRange(false);
        updateListBox();
        selectItem(0);
        d_graph.repaint();
    }

    /**
     * Rebuilds the series for d_lastMode using the current filter, header lists and visibility
     * flags. If the count is unchanged, each existing series takes the new data and name in place,
     * so the graph and checked rows keep the same objects. A different count, such as after
     * toggling directional columns, goes through loadNewData.
     */
    private void refreshData() throws IOException {
        if (!isDataValid()) {
            return;
        }
        List<LWSeries> newData = getTransformedData(d_lastMode);
        if (newData.size() == d_transformedData.size()) {
            for (int i = 0; i < d_transformedData.size(); ++i) {
                LWSeries dst = d_transformedData.get(i);
                LWSeries src = newData.get(i);
                dst.setData(src.getIndexesSrc(), src.getXSrc(), src.getYSrc());
                dst.setName(src.getName());
            }
        } else {
            loadNewData(newData);
        }
        updateAutoRange(true);
        repaintGraph();
    }

    /**
     * Matches old series to new ones by name, scanning forward from the last match so the order is
     * kept and duplicate names pair up in sequence. Every old series is hidden. Matched ones take
     * the new data and replace their new counterpart at the same position. Rows that were checked
     * and matched are re-checked and shown at their new index. For example, old [A, B] and new [A,
     * A-dir, B] with both checked keep A at 0 and move B to 2.
     */
    private void loadNewData(List<LWSeries> newData) {
        Map<LWSeries, LWSeries> previousToNew = new LinkedHashMap<>();
        Map<LWSeries, Integer> previouslyAt = new LinkedHashMap<>();
        ArrayList<Integer> pendingSelected = new ArrayList<>();
        int ptr = 0;
        for (int i = 0; i < d_transformedData.size(); ++i) {
            hideSeries(i);
            LWSeries series = d_transformedData.get(i);
            String name = series.getName();
            for (int j = ptr; j < newData.size(); ++j) {
                if (newData.get(j).getName().equals(name)) {
                    previousToNew.put(series, newData.get(j));
                    previouslyAt.put(series, j);
                    ptr = j + 1;
                    break;
                }
            }
            //  first determines the seriesSelected
            if (d_list.isSelected(i) && previouslyAt.containsKey(series)) {
                pendingSelected.add(previouslyAt.get(d_transformedData.get(i)));
            }
        }
        for (LWSeries previous : previousToNew.keySet()) {
            LWSeries updated = previousToNew.get(previous);
            int at = previouslyAt.get(previous);
            previous.setData(updated.getIndexesSrc(), updated.getXSrc(), updated.getYSrc());
            if (!previous.isOpen()) {
                previous.open();
            }
            // Swapping the old object into the new list keeps series identity for matched names,
            // so each keeps its color and style objects.
            newData.remove(at);
            newData.add(at, previous);
            ++at;
        }
        d_transformedData = newData;
        updateListBox();
        for (int seriesSelected : pendingSelected) {
            selectItem(seriesSelected);
            showSeries(seriesSelected);
        }
    }

    /**
     * True once headers and data are non-null, which a successful loadCsvData ensures. close sets
     * them to empty lists rather than null.
     */
    private boolean isDataValid() {
        return d_rawHeaders != null && d_rawData != null;
    }

    /**
     * Any exception thrown inside a mode, such as an index error on columns that do not line up,
     * is turned into an IOException for the callers' error handling.
     */
    private List<LWSeries> getTransformedData(IMode mode) throws IOException {
        if (!isDataValid()) {
            return Collections.emptyList();
        }
        try {
            return mode.getTransformedData(d_rawHeaders, d_translatedHeaders, d_rawData);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Runs loadDataFile under a progress monitor. The monitor's parent is this frame if it is
     * showing, otherwise the application's active frame. Returns true only on success. I/O errors
     * are shown in a dialog, and a user cancellation returns false without a message.
     */
    public boolean open(MerlinApp app, MerlinData data, File path, IMode mode) {
        boolean result = false;
        JFrame parent = isShowing() ? this : app.getActiveFrame();
        TaskProgress progress = new TaskProgress();
        guiProgressMonitor progressMonitor = new guiProgressMonitor(parent, Intl.intl("Loading Results"), true, progress);
        progressMonitor.begin();
        try {
            loadDataFile(path, mode, Optional.of(progress));
            result = true;
        } catch (IOException e) {
            progressMonitor.end();
            guiUtil.showError(parent, Intl.intl("File Error"), Intl.intl("Unable to load file"), e);
        } catch (CancellationException exc) {
            //  Cancelled by the user
        } finally {
            progressMonitor.end();
        }
        return result;
    }

    private static IntToDoubleFunction toIntFunction(final double[] fn) {
        // Wraps the array without copying it, so later writes to it show through the returned
        // function.
        return index -> fn[index];
    }

    //  Hides the total, width and boundary columns
    private boolean isColumnVisible(String header) {
        // Tests suffixes of the raw file header, so any door or room prefix matches. The
        // directional rule is applied as well.
        return !header.endsWith(DoorUsageWriter.Header.EXITED_TOTAL.val.fileStr)
                && !header.endsWith(DoorUsageWriter.Header.REMAINING_TOTAL.val.fileStr)
                && !header.endsWith(DoorUsageWriter.Header.Q.val.fileStr)
                && !header.endsWith(DoorUsageWriter.Header.WIDTH.val.fileStr)
                && !header.endsWith(DoorUsageWriter.Header.TOTAL_BOUNDARY.val.fileStr)
                && !header.endsWith(RoomUsageWriter.Header.EXITED_TOTAL.val.fileStr)
                && !header.endsWith(RoomUsageWriter.Header.REMAINING_TOTAL.val.fileStr)
                && isColumnVisibleDirections(header);
    }

    //  Directional door columns are only shown when requested
    private boolean isColumnVisibleDirections(String header) {
        // When d_showDoorDirData is false, any header ending in one of the four directional
        // suffixes is hidden. When it is true, every header passes this check.
        return (d_showDoorDirData || !header.endsWith(DoorUsageWriter.Header.YP.val.fileStr))
                && (d_showDoorDirData || !header.endsWith(DoorUsageWriter.Header.YN.val.fileStr))
                && (d_showDoorDirData || !header.endsWith(DoorUsageWriter.Header.XP.val.fileStr))
                && (d_showDoorDirData || !header.endsWith(DoorUsageWriter.Header.XN.val.fileStr));
    }

    private static Pair<double[], Function<double[], IntToDoubleFunction>> newEmptySeries() {
        // A zero-length X array makes toSeries build series with no points. The mapper returns NaN
        // for any index.
        Function<double[], IntToDoubleFunction> mapper = ys -> index -> Double.NaN;
        return new Pair<>(new double[0], mapper);
    }

    /**
     * Flow filter that resamples onto a uniform time grid and runs a biquad low-pass over the
     * per-step flow rates. equals compares the cutoff exactly, so setFilterType skips only an
     * identical cutoff.
     */
    private static class LPF implements IFilterType {

        public final double f0;

        public LPF(final double f0) {
            this.f0 = f0;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof LPF && ((LPF) obj).f0 == f0);
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] xtime) {
            //  calculate the average delta x
            if (xtime.length < 2) {
                // Fewer than two time points give no time step to average.
                return newEmptySeries();
            }
            //  D=q/t
            //  q = DT
            double sumDx = 0;
            for (int i = 1; i < xtime.length; ++i) {
                sumDx += xtime[i] - xtime[i - 1];
            }
            // For times 0, 1, 2, 4 the steps sum to 4 over 3 gaps, giving avgDx = 4/3.
            double avgDx = sumDx / (xtime.length - 1);
        
            //  calculate the sampling frequency from average delta
            double sampleFreq = SAMPLE_FREQ_FACTOR / avgDx;
            // With avgDx = 1 s, sampleFreq = 2 and the grid step is 0.5 s.
            double deltaFreq = 1 / sampleFreq;  //  the amount of time between samples
            double start = xtime[0];
            // For times 0..10 with a 0.5 s step this gives 20 samples at 0, 0.5, … 9.5. The last
            // time is not included.
            int samples = (int) Math.floor((xtime[xtime.length - 1] - start) / deltaFreq);
            // Zero samples means the whole time span is shorter than one grid step.
            if (samples == 0) {
                return newEmptySeries();
            }
            final double[] newXs = new double[samples];
            for (int i = 0; i < samples; ++i) {
                newXs[i] = start + i * deltaFreq;
            }
            //  simulate the sampling frequency
            return new Pair<>(newXs, yValues -> {
                final double[] ys = new double[newXs.length];
                EQBiquadFilter f = EQBiquadFilter.lfp(f0, sampleFreq, Q, 0);
                int i = 1;  //  Points into xtime
                ys[0] = 0.0;
                int ii = 1;
                // Walks the grid from index 1. While a sample time has reached xtime[i] (within
                // 1e-9) and i is below the last raw index, i advances. Otherwise the rate
                // yValues[i-1] / (xtime[i] - xtime[i-1]) is fed to the filter and its output is
                // stored. Each grid point feeds the filter exactly once, in time order.
                while (ii < newXs.length) {
                    final double newX = newXs[ii];
                    double x1 = xtime[i];
                    if (i < yValues.length - 1 && theUtil.ge(newX, x1, 1e-09)) {
                        ++i;
                        continue;
                    }
                    //  CALL THE FILTER!!!
                    //  Divide the value by the time
                    double flowRateIn = yValues[i - 1] / (xtime[i] - xtime[i - 1]);
                    final double flowRateOut = f.filter(flowRateIn);
                    ys[ii++] = flowRateOut;
                }
                return index -> ys[index];
            });
        }
    }

    /**
     * Keeps the original time axis. The rate at each step is the value divided by the time since
     * the previous step, and the first point is 0. For times 0, 2, 4 and values 0, 6, 4 this gives
     * 0, 3, 2. Every instance equals every other, so choosing it twice does nothing.
     */
    private static class Unfiltered implements IFilterType {

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof Unfiltered;
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] xtime) {
            Function<double[], IntToDoubleFunction> mapper = ys -> {
                return index -> {
                    if (index == 0) {
                        return 0.0;
                    }
                    final double deltaT = xtime[index] - xtime[index - 1];
                    return ys[index] / deltaT;
                };
            };
            return new Pair<>(xtime, mapper);
        }
    }

    /**
     * For each step i, walks backward summing each earlier step's rate (value divided by step
     * length), weighted by how much of that step falls in a window of period seconds ending at
     * xtime[i], then divides by the full period. Steps of zero length count as 0. With period 10,
     * times 0, 5, 10 and values 0, 10, 20, index 2 gives 4·5/10 + 2·5/10 = 3 and index 1 gives 1.
     * When the history is shorter than the period, the sum is still divided by the full period.
     */
    private static class MovingAvg implements IFilterType {

        public final double period;

        public MovingAvg(final double period) {
            this.period = period;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof MovingAvg && ((MovingAvg) obj).period == period);
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(double[] xtime) {
            // The mapper captures this local value, so it keeps the period this filter was built
            // with.
            final double period = this.period;
            Function<double[], IntToDoubleFunction> mapper = ys -> {
                final double[] result = new double[ys.length];
                for (int i = 0; i < ys.length; ++i) {
                    double sumT = 0;
                    double avgQ = 0;
                    for (int j = i; j > 0; --j) {
                        final double smallerX = xtime[j - 1];
                        double x = xtime[j];
                        double deltaT = x - smallerX;
                        double y = ys[j];
                        double deltaY = deltaT > 0 ? (y / deltaT) : 0;
                        double thisT = Math.min(deltaT, period - sumT);
                        avgQ += deltaY * thisT / period;
                        sumT += thisT;
                        if (theUtil.ge(sumT, period, 1e-09)) {
                            break;
                        }
                    }
                    result[i] = avgQ;
                }
                return index -> result[index];
            };
            return new Pair<>(xtime, mapper);
        }
    }

    /**
     * Returns the X values to plot, plus a mapper from a raw column to Y by index. The mapper must
     * give a value for each index of that X array.
     */
    private interface IFilterType {

        Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(double[] xtime);
    }

    /**
     * Switches the series names between full headers that include the group path and headers
     * shortened to the text after the last marker. reset captures the originals after each load.
     * The shortened lists are computed once per file, and only while annotations are shown,
     * because only then does d_rawHeaders still hold the full names.
     */
    private class AnnotateObjPathsAction extends BooleanAction {
        private List<String> shortenedHeaders;
        private List<String> shortenedTranslatedHeaders;
        
        public AnnotateObjPathsAction() {
            super(Intl.intl("Show Group Names"), d_annotateObjPaths);
            this.shortenedHeaders = new ArrayList<>();
            this.shortenedTranslatedHeaders = new ArrayList<>();
        }
        
        @Override
        public void actionPerformed(ActionEvent ae) {
            super.actionPerformed(ae);
            d_annotateObjPaths = isSelected();
            ArrayList<Integer> pendingSelected = new ArrayList<>();
            // Must run before the header fields are swapped below. When annotations are being
            // turned off, d_rawHeaders still holds the full names it shortens. When they are being
            // turned on, it returns early.
            calculateShortenedHeaders();
            
            if(d_annotateObjPaths) {
                d_rawHeaders = originalHeaders;
                d_translatedHeaders = originalTranslatedHeaders;
            } else {
                d_rawHeaders = shortenedHeaders;
                d_translatedHeaders = shortenedTranslatedHeaders;
            }
            
            try {
                refreshData();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Only names change here, so refreshData updates the series in place and rows keep
            // their positions. The checked rows are recorded so they can be re-checked after
            // updateListBox refills the list.
            for (int i = 0; i < d_transformedData.size(); ++i) {
                //  Select which item the user has picked
                if (d_list.isSelected(i)) {
                    pendingSelected.add(i);
                }
            }
            updateListBox();
            for(Integer seriesSelected : pendingSelected) {
                d_list.setSelected(seriesSelected, true);
            }
        }
        
        /**
         * Shortens each header, for example "Floor 1->Door 3" to "Door 3". Headers without the
         * marker are kept as they are, so both lists keep their length and order.
         */
        private void calculateShortenedHeaders() {
            if(d_annotateObjPaths || !shortenedHeaders.isEmpty()) {
                return;
            }

            for(int i = 0; i < d_rawHeaders.size(); i++) {
                final String header = d_rawHeaders.get(i);
                final String translatedHeader = d_translatedHeaders.get(i);
                final int pos = header.lastIndexOf(ANNOTATION_MARK);
                final String shortenedHeader = header.lastIndexOf(ANNOTATION_MARK) == -1 ? 
                    header : header.substring(pos + ANNOTATION_MARK.length());
                final String shortenedTranslatedHeader = translatedHeader.lastIndexOf(ANNOTATION_MARK) == -1 ? 
                    translatedHeader : translatedHeader.substring(pos + ANNOTATION_MARK.length());
                this.shortenedHeaders.add(shortenedHeader);
                this.shortenedTranslatedHeaders.add(shortenedTranslatedHeader);
            }
        }
        
        /**
         * Clears the cached short names and captures the current headers as the originals. It must
         * be called after each load, before the toggle is used.
         */
        public void reset() {
            this.shortenedHeaders.clear();
            this.shortenedTranslatedHeaders.clear();
            this.originalHeaders = d_rawHeaders;
            this.originalTranslatedHeaders = d_translatedHeaders;
        }

        private List<String> originalHeaders;
        private List<String> originalTranslatedHeaders;
    }
    
    /**
     * Toggling changes which columns the visibility lambdas keep. When a door file has directional
     * columns, the series count changes and refreshData goes through loadNewData, which keeps
     * checked rows by name.
     */
    private class ShowDirDataAction extends BooleanAction {

        public ShowDirDataAction() {
            super(Intl.intl("Include Directional Data"), d_showDoorDirData);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            super.actionPerformed(ae);
            d_showDoorDirData = isSelected();
            try {
                refreshData();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Prompts for a cutoff frequency above zero, starting from the last accepted value. The
     * default of 0.05 matches the frame's initial filter.
     */
    private class LPFAction extends BooleanAction {

        private double d_f0;

        public LPFAction(String text) {
            super(text, false);
            d_f0 = 0.05;
            String description = Intl.intl("Filters the flowrate using a biquad low-pass filter.");
            putValue(SHORT_DESCRIPTION, "<html>" + description + "</html>");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            super.actionPerformed(ae);
            String title = Intl.intl("Enter Cutoff Frequency");
            String prompt = "<html>" + Intl.intl("Enter the cutoff frequency<br>(lower values produce smoother graphs):") + "</html>";
            Double result = guiInputDlg.getDouble(Plot2dDlg.this, title, prompt, DoubleVR.above(0.0, false), d_f0);
            // Cancelling re-syncs the menu to the current filter on the event queue, which undoes
            // the selection the menu click just made.
            if (result == null) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterFromData();
                    }
                });
                return;
            }
            d_f0 = result;
            setFilterType(new LPF(result));
        }
    }

    private class MovingAvgAction extends BooleanAction {

        /**
         * Kept with its unit, and converted to seconds when the MovingAvg filter is built. The
         * default is 10 s.
         */
        private UnitDouble d_avgPeriod;

        public MovingAvgAction(String text) {
            super(text, false);
            d_avgPeriod = new UnitDouble(10, SI.SECOND);
            String description = Intl.intl("Filters the flowrate using a sliding time average.");
            putValue(SHORT_DESCRIPTION, "<html>" + description + "</html>");
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            super.actionPerformed(ae);
            String title = Intl.intl("Enter Averaging Period");
            String prompt = Intl.intl("Enter the averaging period:");
            UnitDouble result = guiInputDlg.getUnitDouble(Plot2dDlg.this, title, prompt, UnitDoubleVR.above(0.0, SI.SECOND, false), d_avgPeriod);
            if (result == null) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterFromData();
                    }
                });
                return;
            }
            d_avgPeriod = result;
            setFilterType(new MovingAvg(result.getValue(SI.SECOND)));
        }
    }

    /**
     * Switches flow modes to the plain per-step rate. Repeated choices do nothing, because all
     * Unfiltered instances are equal.
     */
    private class NoFilterAction extends BooleanAction {

        public NoFilterAction(String text) {
            super(text, false);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            super.actionPerformed(ae);
            setFilterType(new Unfiltered());
        }
    }

    /**
     * Rebuilds the series in its mode from the parsed data through loadData. On failure a message
     * is shown, and because loadData transforms before resetting the view, the previous series
     * stay listed.
     */
    private class ModeSelectorAction extends AbstractAction {

        private IMode d_mode;

        public ModeSelectorAction(String text, IMode mode) {
            super(text);
            d_mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            try {
                loadData(d_mode);
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(Plot2dDlg.this, Intl.intl("Could not change mode"), Intl.intl("Mode Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public class OpenAction extends AMerlinOp {

        /**
         * Asks for a CSV file, starting from the current file. Counts mode is only the fallback on
         * failure, because loadDataFile chooses the actual mode from the file name. A cancelled
         * file dialog does nothing.
         */
        @Override
        public void run(MerlinApp app, MerlinData data) {
            File pth = guiUtil.getOpenFile(Plot2dDlg.this,
                    app.getData(), Optional.ofNullable(d_dataFile),
                    MerlinPrefs.OPEN_DIR_PREF,
                    "csv", "Comma Separated Values");
            if (pth == null) {
                return;
            }
            Plot2dDlg.this.open(app, data, pth, getCountMode());
        }
    }

    private class ShowLegendAction extends BooleanAction {

        public ShowLegendAction() {
            super(Intl.intl("Show Legend"), d_autoRange);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            super.actionPerformed(ae);
            // Only the legend's visibility changes. Series and ranges are untouched.
            d_graph.setLegendVisible(isSelected());
            d_graph.repaint();
        }
    }

    private class AutoRangeAction extends BooleanAction {

        public AutoRangeAction() {
            super(Intl.intl("Auto Range"), true);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            super.actionPerformed(ae);
            d_autoRange = isSelected();
            if (d_autoRange) {
                updateAutoRange(true);
                d_graph.repaint();
            }
        }
    }

    private class SelectAll extends AbstractAction {

        public SelectAll() {
            super(Intl.intl("Select All"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            d_list.setSelectedAll(false);
            d_list.setSelectedAll(true);
            d_list.repaint();
        }
    }

    private class ClearSelection extends AbstractAction {

        public ClearSelection() {
            super(Intl.intl("Clear Selection"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            d_list.setSelectedAll(false);
            d_list.repaint();
        }
    }

    private class CopyGraphImage extends AbstractAction {

        public CopyGraphImage() {
            super(Intl.intl("Copy Graph Image"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            Clipboard cb = getToolkit().getSystemClipboard();
            int zoom = 2;
            BufferedImage img = new BufferedImage(
                    zoom * d_graph.getWidth(),
                    zoom * d_graph.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D) img.getGraphics();
            g.scale(zoom, zoom);
            d_graph.paint(g);
            try {
                cb.setContents(new ImageTransferrable(img), null);
            } catch (IllegalStateException ex) {
                guiUtil.showError(Application.getApp(),
                        Intl.intl("Clipboard Unavailable"),
                        Intl.intl("The clipboard is unavailable."), ex);
            }
        }
    }

    private class CloseAction extends AbstractAction {

        public CloseAction() {
            super(Intl.intl("Close"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            setVisible(false);
            close();
        }
    }

    //  A mode sets up the needed filtering and transforms
    //  the loaded data into the series to plot

    public static interface IMode {

        /**
         * Receives the raw headers for the visibility tests and the translated headers for the
         * series names. Both lists run parallel to rawData, with column 0 as time.
         */
        List<LWSeries> getTransformedData(List<String> headers, List<String> translatedHeaders, List<double[]> rawData);

        String getModeName();

        String getGraphTitle();

        String getAxisTitleY();

        /**
         * The answer decides whether the filter menu is enabled when this mode is selected.
         */
        boolean supportsAveraging();
    }

    /**
     * Shows a hover readout. On each mouse move the previous label is removed and the nearest
     * series point within a pick distance of 50 is looked up. If one is found, an "(x,y)" label in
     * that series' color is added. The graph repaints only when adding or removing a label reports
     * a change, and leaving the graph removes the label.
     */
    private static class MouseHandler extends MouseAdapter {

        private Graph d_graph;
        private Graph.Annotation d_annotation;
        private NumberFormat d_format;
        private final char d_separator;

        public MouseHandler(Graph graph) {
            graph.addMouseListener(this);
            graph.addMouseMotionListener(this);
            d_graph = graph;
            d_annotation = null;
            // Shows at most two decimals, so 3.14159 prints as 3.14.
            d_format = new DecimalFormat("######0.##");
            final char dds = ((DecimalFormat) DecimalFormat.getInstance())
                    .getDecimalFormatSymbols().getDecimalSeparator();
            // Where the decimal separator is a comma, the coordinates are separated by ';'
            // instead, so a label reads "(1,5;2)" rather than an ambiguous "(1,5,2)".
            d_separator = (dds == ',') ? ';' : ',';
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (d_annotation != null) {
                if (d_graph.removeAnnotation(d_annotation)) {
                    d_graph.repaint();
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            boolean repaint = false;
            if (d_annotation != null) {
                repaint |= d_graph.removeAnnotation(d_annotation);
            }

            Graph.PickPointVal result = new Graph.PickPointVal();
            if (d_graph.pickPoint(e.getX(), e.getY(), 50, result)) {
                ISeries series = result.series;
                double x = series.getX().applyAsDouble(result.i);
                double y = series.getY().applyAsDouble(result.i);
                d_annotation = new Graph.Annotation("(" + d_format.format(x)
                        + d_separator + d_format.format(y) + ")",
                        new Point2D.Double(x, y), series.getColor());
                repaint |= d_graph.addAnnotation(d_annotation);
            }

            if (repaint) {
                d_graph.repaint();
            }
        }
    }

    /**
     * toSeries cycles through these eight colors. Together with the five line styles this gives 40
     * color and style pairs before a pair repeats.
     */
    private static final Color[] SERIES_COLORS = {
        new Color(0, 176, 80),
        new Color(112, 48, 160),
        new Color(192, 0, 0),
        new Color(255, 192, 0),
        new Color(1, 176, 240),
        new Color(146, 208, 80),
        new Color(0, 112, 192),
        new Color(0, 32, 96)
    };
    /**
     * Line-style indices passed to LWSeries. toSeries moves to the next one after each full pass
     * through the colors.
     */
    private static final int[] SERIES_LINESTYLES = {
        0,
        1,
        2,
        3,
        4,};

    /**
     * Plots the columns as stored, one raw value per row. Columns are excluded by raw header and
     * named by translated header, so hiding works the same whether or not names are localized.
     */
    public static class CountMode implements IMode {

        private final Function<String, Boolean> d_isColumnVisible;

        public CountMode(Function<String, Boolean> isColumnVisible) {
            d_isColumnVisible = isColumnVisible;
        }

        @Override
        public boolean supportsAveraging() {
            return false;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Number of Occupants in Selected Rooms");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Occupant Counts");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Number of Occupants");
        }

        @Override
        public List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> translatedHeaders, List<double[]> rawData) {
            BitSet bs = new BitSet();
            for (int i = 0; i < rawHeaders.size(); ++i) {
                final String hd = rawHeaders.get(i);
                if (!d_isColumnVisible.apply(hd)) {
                    bs.set(i);
                }
            }
            return toSeries(rawData.get(0),
                    translatedHeaders,
                    rawData,
                    bs, Plot2dDlg::toIntFunction);
        }
    };

    /**
     * Plots a running sum built on a copy of each column, so the raw data is unchanged. For
     * example, [1, 2, 0, 3] becomes [1, 3, 3, 6].
     */
    public static class AccumulateMode implements Plot2dDlg.IMode {

        private final Function<String, Boolean> d_isColumnVisible;

        public AccumulateMode(Function<String, Boolean> isColumnVisible) {
            d_isColumnVisible = isColumnVisible;
        }

        @Override
        public boolean supportsAveraging() {
            return false;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Total Number of Occupants to Use Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Cumulative Occupant Counts");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Cumulative Number of Occupants");
        }

        @Override
        public List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> translatedHeaders, List<double[]> rawData) {
            //  Remove the columns that are not useful for this graph
            BitSet bs = new BitSet();
            for (int i = 0; i < rawHeaders.size(); ++i) {
                final String hd = rawHeaders.get(i);
                if (!d_isColumnVisible.apply(hd)) {
                    bs.set(i);
                }
            }
            //  Sum the flows from the start
            return toSeries(rawData.get(0),
                    translatedHeaders,
                    rawData,
                    bs,
                    ar -> {
                        final double[] yvalues = Arrays.copyOf(ar, ar.length);
                        for (int i = 1; i < yvalues.length; ++i) {
                            yvalues[i] += yvalues[i - 1];
                        }
                        return Plot2dDlg.toIntFunction(yvalues);
                    });
        }
    }

    /**
     * Returns no series when there are fewer than two columns, when the header and data counts
     * differ, or when every column after time is hidden. For example, with four columns of which
     * three are hidden, the result is empty. Otherwise the current filter supplies the X grid and
     * the column-to-rate mapper.
     */
    public static class FlowRateMode implements Plot2dDlg.IMode {

        private IFilterType d_filter;
        private Function<String, Boolean> d_isColumnVisible;

        private FlowRateMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        @Override
        public boolean supportsAveraging() {
            return true;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Flow Rates for Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Flow Rates");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Flow Rate (pers/s)");
        }

        /**
         * setFilterType calls this alongside the frame's own filter field, so the flow modes and
         * the menu agree.
         */
        public void setFilter(IFilterType filter) {
            d_filter = filter;
        }

        public IFilterType getFilter() {
            return d_filter;
        }

        @Override
        public List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> translatedHeaders, List<double[]> rawData) {
            if (rawHeaders.size() < 2 || rawData.size() != rawHeaders.size()) {
                return Collections.emptyList();
            }
            //  Remove the columns that are not useful for this graph
            BitSet bs = new BitSet();
            for (int i = 0; i < rawHeaders.size(); ++i) {
                final String hd = rawHeaders.get(i);
                if (!d_isColumnVisible.apply(hd)) {
                    bs.set(i);
                }
            }
            if (bs.cardinality() >= rawHeaders.size() - 1) {
                //  Must have at least 1 column!
                return Collections.emptyList();
            }
            double[] xtime = rawData.get(0);
            Pair<double[], Function<double[], IntToDoubleFunction>> p = d_filter.getSeries(xtime);
            return toSeries(p.v1, translatedHeaders, rawData, bs, p.v2);
        }
    }

    public class SpecificFlowMode extends FlowRateMode {

        /**
         * Created only by this frame, with the same filter and visibility lambda as the flow-rate
         * mode, so the two stay in step through setFilterType.
         */
        private SpecificFlowMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
            super(filter, isColumnVisible);
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl("Specific Flow for Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl("Specific Flow");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl("Specific Flow (pers/s-m)");
        }

        @Override
        public List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> translatedHeaders, List<double[]> rawData) {
            if (rawHeaders.size() != rawData.size()) {
                return Collections.emptyList();
            }
            final List<LWSeries> flowRates = super.getTransformedData(rawHeaders, translatedHeaders, rawData);
            if (flowRates.isEmpty()) {
                return flowRates;
            }
            // An empty width or boundary column counts as 0.
            final List<Double> widths = new ArrayList<>();
            final List<Double> bounds = new ArrayList<>();

            for (int i = 0; i < rawHeaders.size(); ++i) {
                final double[] ys = rawData.get(i);
                final String labelStr = rawHeaders.get(i);
                if (labelStr.endsWith(DoorUsageWriter.Header.WIDTH.val.fileStr)) {
                    widths.add((ys.length == 0) ? 0 : ys[0]);
                }
                if (labelStr.endsWith(DoorUsageWriter.Header.TOTAL_BOUNDARY.val.fileStr)) {
                    bounds.add((ys.length == 0) ? 0 : ys[0]);
                }
            }
            // Widths and boundaries must pair one to one. If the counts differ, the result is
            // empty.
            assert (widths.size() == bounds.size());
            if (widths.size() != bounds.size()) {
                return Collections.emptyList();
            }
            //  Same association as eliminating unwanted data map steps to
            //  header offsets
            int j = -1;
            for (int i = 0; i < flowRates.size(); ++i) {
                final LWSeries series = flowRates.get(i);
                final String labelStr = series.getName();
                if (labelStr.endsWith(DoorUsageWriter.Header.YP.val.intlStr) || labelStr.endsWith(DoorUsageWriter.Header.YN.val.intlStr) || labelStr.endsWith(DoorUsageWriter.Header.XP.val.intlStr) || labelStr.endsWith(DoorUsageWriter.Header.XN.val.intlStr)) {
                } else {
                    ++j;
                }

                double w = 1.0 / (widths.get(j) - bounds.get(j));
                final Supplier<IntToDoubleFunction> ys = series.getYSrc();
                // Wraps the series' existing Y supplier instead of computing values now, so the
                // scaling is applied each time the series computes its Y values.
                series.setData(series.getIndexesSrc(), series.getXSrc(), () -> {
                    final IntToDoubleFunction y2 = ys.get();
                    return indx -> y2.applyAsDouble(indx) * w;
                });
            }
            return flowRates;
        }
    }
}
