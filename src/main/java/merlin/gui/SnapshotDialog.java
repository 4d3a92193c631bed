/*
 * Modal dialog that collects an output file path, a pixel width and height, and a renderer choice,
 * then writes an image of the model view through its screenshot generator. The constructor creates
 * every widget, setInitialProperties fills them from the last-used preferences and wires their
 * listeners, and buildPanel places them on the dialog pane. When the base dialog returns 1,
 * doModal dispatches on the selected radio button. takeShot stores the used path, size and mode
 * back into the preferences, so the next dialog opens with them.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;

public class SnapshotDialog extends guiDialog {
    /**
     * Supplies the screenshot generator (maximum size, setSize, writeFile) and the render
     * component whose current size fills the width and height fields.
     */
    private final ModelView d_mv;
    private final JRadioButton d_snapshotButton;
    private final JRadioButton d_povrayButton;
    private final JCheckBox d_antiAlias;
    private final JCheckBox d_shadows;
    private final JCheckBox d_povFile;
    private final TitleSeparator d_exportTypeTitle;
    /**
     * Its filter list depends on the renderer mode read at startup, and the d_snapshotButton
     * listener adds and removes filters later.
     */
    private guiFileChooser d_filenameChooser;

    private final guiPanel d_dlgPanel;
    private final guiTextField d_filenameField;
    private final JButton d_filenameButton;

    private guiIntField d_widthField;
    private guiIntField d_heightField;
    private final JButton d_useWindowSizeButton;

    /**
     * Base filters with one extension each; JPEG, TARGA and TIFF gain extra extensions in
     * setInitialProperties depending on the starting mode.
     */
    private ExampleFileFilter d_filterJpeg;
    private ExampleFileFilter d_filterPng;
    private ExampleFileFilter d_filterBmp;
    private ExampleFileFilter d_filterTiff;
    private ExampleFileFilter d_filterTarga;
    private ExampleFileFilter d_filterGif;
    private ExampleFileFilter d_filterPpm;

    public SnapshotDialog(final JFrame parent, ModelView mv) {
        super(parent, Intl.intl("Snapshot Properties"), 9);

        d_mv = mv;
        d_dlgPanel = getDialogPane();
        d_dlgPanel.setLayout(new GridBagLayout());

        d_filenameField = new guiTextField("");
        d_filenameButton = new JButton(Intl.intl("Browse") + "...");
        d_snapshotButton = new JRadioButton(Intl.intl("PyroSim"));
        d_povrayButton = new JRadioButton(Intl.intl("POV-Ray"));
        d_antiAlias = new JCheckBox(Intl.intl("Anti-alias"));
        d_shadows = new JCheckBox(Intl.intl("Shadows"));
        d_povFile = new JCheckBox(Intl.intl("Export POV File"));
        d_exportTypeTitle = new TitleSeparator(Intl.intl("Render Program"));

        d_filenameChooser = new guiFileChooser();

        d_widthField = new guiIntField();
        d_heightField = new guiIntField();
        d_useWindowSizeButton = new JButton(Intl.intl("Use window size"));

        d_filterJpeg = new ExampleFileFilter("jpg", "JPEG");
        d_filterPng = new ExampleFileFilter("png", "PNG");
        d_filterBmp = new ExampleFileFilter("bmp", "BMP");
        d_filterTiff = new ExampleFileFilter("tif", "TIFF");
        d_filterTarga = new ExampleFileFilter("tga", "TARGA");
        d_filterGif = new ExampleFileFilter("gif", "GIF");
        d_filterPpm = new ExampleFileFilter("ppm", "PPM");

        // Must run after all widgets and filters exist and after d_mv is set, because it sizes,
        // fills and configures every one of them and reads the view's maximum and current sizes.
        setInitialProperties();

        d_filenameButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent event) {
                // Opens the chooser on the path already in the field; the field is set
                // non-editable in setInitialProperties, so this Browse action is the only way the
                // user changes the path.
                d_filenameChooser.setSelectedFile(new File(d_filenameField.getText()));
                d_filenameChooser.ensureFileIsVisible(new File(d_filenameField.getText()));
                int state = d_filenameChooser.showSaveDialog(MerlinApp.getApp().getActiveFrame());

                // A cancelled chooser leaves the field untouched; the tooltip is kept in step
                // because the field is only 200 pixels wide and long paths do not fit.
                if (state == guiFileChooser.APPROVE_OPTION) {
                    String fName = d_filenameChooser.getSelectedFile().getAbsolutePath();
                    d_filenameField.setText(fName);
                    d_filenameField.setToolTipText(fName);
                }
            }
        });

        buildPanel();
    }

    @Override
	public int doModal() {
        final int exit = super.doModal();

        // Only an exit code of 1 starts an export, and the wait cursor is shown while it runs.
        if (exit == 1) {
            MerlinApp.getApp().beginWaitCursor();

            // The radio group makes exactly one mode selected, so this choice follows
            // d_snapshotButton alone.
            if (d_snapshotButton.isSelected()) {
                takeShot();
            } else {
                runPOV();
            }

            MerlinApp.getApp().endWaitCursor();
        }

        return exit;
    }

    private void buildPanel() {
        final guiLabel filenameLabel = new guiLabel(Intl.intl("File") + ":");
        final guiLabel sizeLabel = new guiLabel(Intl.intl("Size") + ":");
        final guiLabel pyroLabel = new guiLabel(Intl.intl("(fast, medium quality)"));
        final guiLabel povLabel = new guiLabel(Intl.intl("(slow, high quality)"));
        final guiLabel xLabel = new guiLabel("x");

        // Label, field and Browse button share one GridBag row so the label stays beside the path
        // field.
        guiPanel filenameRow = new guiPanel(new GridBagLayout());
        GridBagUtil.add(filenameRow, filenameLabel, 0,0,1,1,0,0,0,6,0,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(filenameRow, d_filenameField, 1,0,1,1,0,0,0,6,0,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(filenameRow, d_filenameButton, 2,0,1,1,0,0,0,GridBagConstraints.NONE,0,0,0,GridBagConstraints.WEST);

        guiPanel sizeRow = new guiPanel(new GridBagLayout());
        int row = 0;
        // The pre-increment places the size controls on grid row 1, not row 0.
        GridBagUtil.add(sizeRow, sizeLabel, 0,++row,1,1,0,0,0,6,0,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(sizeRow, d_widthField, 1,row,1,1,0,0,0,6,0,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(sizeRow, xLabel, 2,row,1,1,0,0,0,6,0,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(sizeRow, d_heightField, 3,row,1,1,0,0,0,6,0,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(sizeRow, d_useWindowSizeButton, 4,row,1,1,0,0,0,GridBagConstraints.NONE,0,0,0,GridBagConstraints.WEST);

        guiPanel exportTypePanel = new guiPanel(new GridBagLayout());
        row = 0;
        GridBagUtil.add(exportTypePanel, d_exportTypeTitle, 0,row,2,1,0,0,6,0,GridBagConstraints.HORIZONTAL,1.0,0,GridBagConstraints.WEST);
        GridBagUtil.add(exportTypePanel, d_snapshotButton, 0,++row,1,1,0,12,2,0,0,0.0,0,GridBagConstraints.WEST);
        GridBagUtil.add(exportTypePanel, pyroLabel, 1,row,1,1,0,6,2,0,0,0.0,0,GridBagConstraints.WEST);
        GridBagUtil.add(exportTypePanel, d_povrayButton, 0,++row,1,1,0,12,2,0,0,0.0,0,GridBagConstraints.WEST);
        GridBagUtil.add(exportTypePanel, povLabel, 1,row,1,1,0,6,2,0,0,0.0,0,GridBagConstraints.WEST);

        guiPanel optionsPanel = new guiPanel(new GridBagLayout());
        row = 0;
        GridBagUtil.add(optionsPanel, d_antiAlias, 0,row,1,1,0,24,6,6,0,0.0,0,GridBagConstraints.WEST);
        GridBagUtil.add(optionsPanel, d_shadows, 1,row,1,1,0,0,6,6,0,0.0,0,GridBagConstraints.WEST);
        GridBagUtil.add(optionsPanel, d_povFile, 2,row,1,1,0,0,6,0,0,0.0,0,GridBagConstraints.WEST);

        row=0;
        // Only the file row and the size row go onto the dialog pane, at grid rows 1 and 2.
        GridBagUtil.add(d_dlgPanel, filenameRow, 0,++row,1,1,0,0,6,0,0,0.0,0,GridBagConstraints.WEST);
        GridBagUtil.add(d_dlgPanel, sizeRow, 0,++row,1,1,0,0,6,0,0,0.0,0,GridBagConstraints.WEST);
    }

    private void setInitialProperties() {
        MerlinApp app = MerlinApp.getApp();

        //
        // filename
        //
        int h = d_filenameField.getPreferredSize().height;
        d_filenameField.setPreferredSize(new Dimension(200, h));
        d_filenameField.setEditable(false);
        // Default path order: the last saved full path, then the open-directory preference plus
        // snapshot.png, then the install directory plus snapshot.png; with no saved path and an
        // open directory of /data/models the field shows /data/models/snapshot.png.
        String prefDir = MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
        final String lastFullFileName = app.getPrefs().getString(MerlinPrefs.LastScreenShotAbsoluteProp);
        if (!lastFullFileName.equals("")) {
            d_filenameField.setText(lastFullFileName);
        } else if (prefDir != null) {
            d_filenameField.setText(prefDir + File.separator + "snapshot.png");
        } else {
            // prefDir is reassigned here so the chooser's starting directory below also falls back
            // to the install directory.
            prefDir = Application.getApp().getInstallDir();
            d_filenameField.setText(prefDir + File.separator + "snapshot.png");
        }
        d_filenameField.setToolTipText(d_filenameField.getText());

        //
        // size
        //
        final boolean isPyro = app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton);
        // The size limits follow the last-used mode: in snapshot mode both fields are bounded by
        // the generator's maximum size, and otherwise by 1 to 5000000.
        if (isPyro) {
            final Dimension maxDim = d_mv.getScreenshotGenerator().getMaximumSize();
            d_widthField.setValueRange(IntVR.between(1, maxDim.width, true, true));
            d_heightField.setValueRange(IntVR.between(1, maxDim.height, true, true));
        } else {
            d_widthField.setValueRange(IntVR.between(1, 5000000, true, true));
            d_heightField.setValueRange(IntVR.between(1, 5000000, true, true));
        }
        d_widthField.setColumns(5);
        d_heightField.setColumns(5);

        // Filling from the view first gives defaults: both preference reads happen before either
        // field is set, so if either read throws NumberFormatException both fields keep the view
        // size, for example 800 by 600, and no mixed pair appears.
        fillSizeFromView();
        try {
            int width = app.getPrefs().getInt(MerlinPrefs.LastScreenShotWidth);
            int height = app.getPrefs().getInt(MerlinPrefs.LastScreenShotHeight);
            d_widthField.setValue(width);
            d_heightField.setValue(height);
        } catch (final NumberFormatException e) {
            // already set
        }

        // Copies the render component's current size into the fields again on demand.
        d_useWindowSizeButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(final ActionEvent e) {
                fillSizeFromView();
            }
        });

        //
        // radio buttons
        //
        final boolean pyroSelected = app.getPrefs().getBoolean(MerlinPrefs.LastScreenShotPyroButton);
        d_snapshotButton.setSelected(pyroSelected);
        d_povrayButton.setSelected(!pyroSelected);

        //
        // check boxes
        //
        d_antiAlias.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotAntiAlias));
        // The three options keep their saved values but are disabled while snapshot mode is
        // selected.
        d_antiAlias.setEnabled(!pyroSelected);
        d_shadows.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotShadows));
        d_shadows.setEnabled(!pyroSelected);
        d_povFile.setSelected(app.getPrefs().getBoolean(MerlinPrefs.POVScreenShotPOVFile));
        d_povFile.setEnabled(!pyroSelected);

        //
        // filter options
        //
        d_filenameChooser.setCurrentDirectory(new File(prefDir != null ? prefDir : Application.getApp().getInstallDir()));

        // Snapshot mode offers BMP, JPEG, PNG, TARGA and TIFF; the other mode offers PNG, TARGA
        // and PPM.
        if (pyroSelected) {
            d_filenameChooser.addChoosableFileFilter(d_filterBmp);
            d_filterJpeg.addExtension("jif");
            d_filterJpeg.addExtension("jpeg");
            d_filterJpeg.addExtension("jpe");
            d_filenameChooser.addChoosableFileFilter(d_filterJpeg);
            d_filenameChooser.addChoosableFileFilter(d_filterPng);
            d_filterTarga.addExtension("targa");
            d_filenameChooser.addChoosableFileFilter(d_filterTarga);
            d_filterTiff.addExtension("tiff");
            d_filenameChooser.addChoosableFileFilter(d_filterTiff);
        } else {
            d_filenameChooser.addChoosableFileFilter(d_filterPng);
            d_filterTarga.addExtension("targa");
            d_filenameChooser.addChoosableFileFilter(d_filterTarga);
            d_filenameChooser.addChoosableFileFilter(d_filterPpm);
        }
        // Removing the all-files filter means the user must pick one of the listed image formats.
        d_filenameChooser.setAcceptAllFileFilterUsed(false);

        //
        // radio button action listeners
        //
        final ButtonGroup bg = new ButtonGroup();
        bg.add(d_snapshotButton);
        bg.add(d_povrayButton);

        // Switching to snapshot mode disables the options, adds the BMP, JPEG and TIFF filters,
        // drops PPM, and tightens both size ranges to the generator's maximum.
        d_snapshotButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(final ActionEvent event) {
                d_antiAlias.setEnabled(false);
                d_shadows.setEnabled(false);
                d_povFile.setEnabled(false);

                d_filenameChooser.addChoosableFileFilter(d_filterBmp);
                d_filenameChooser.addChoosableFileFilter(d_filterJpeg);
                d_filenameChooser.addChoosableFileFilter(d_filterTiff);
                d_filenameChooser.removeChoosableFileFilter(d_filterPpm);

                final Dimension maxDim = d_mv.getScreenshotGenerator().getMaximumSize();
                d_widthField.setValueRange(IntVR.between(1, maxDim.width, true, true));
                d_heightField.setValueRange(IntVR.between(1, maxDim.height, true, true));

                // PPM is no longer offered in this mode, so a path such as /out/shot.ppm becomes
                // /out/shot.png.
                if (d_filenameField.getText().endsWith(".ppm")) {  // avoid writing out ppm
                    d_filenameField.setText(d_filenameField.getText().replace(".ppm", ".png"));
                }
            }
        });
    }

    private void fillSizeFromView() {
        d_widthField.setValue(d_mv.getRenderComp().getWidth());
        d_heightField.setValue(d_mv.getRenderComp().getHeight());
    }

    private void runPOV() {}

    /**
     * Checks the path, sizes the generator, writes the file, then records the settings; it returns
     * false without writing when the check fails.
     */
    private boolean takeShot() {
        final String fileName = d_filenameField.getText();
        // A path with no dot at all, such as /out/shot, shows an error and stops here.
        if (fileName.lastIndexOf(".") < 0) {
            JOptionPane.showMessageDialog(d_dlgPanel, "Enter a file name.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The size has to be set before writeFile so the image is produced at the requested width
        // and height.
        d_mv.getScreenshotGenerator().setSize((Integer)d_widthField.getValue(), (Integer)d_heightField.getValue());

        d_mv.getScreenshotGenerator().writeFile(fileName);

        final TeciProps prefs = MerlinApp.getApp().getPrefs();
        // The open-directory preference receives the written file's absolute path; the snapshot
        // flag is set to true so the next dialog starts in snapshot mode with this path and size.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, new File(fileName).getAbsolutePath());
        prefs.set(MerlinPrefs.LastScreenShotAbsoluteProp, fileName);
        prefs.set(MerlinPrefs.LastScreenShotWidth, d_widthField.getValue());
        prefs.set(MerlinPrefs.LastScreenShotHeight, d_heightField.getValue());
        prefs.set(MerlinPrefs.LastScreenShotPyroButton, true);

        d_mv.getRenderComp().repaint();
        return true;
    }

}
