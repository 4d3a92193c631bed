/*
 * Builds the preferences dialog and moves values between its widgets and the stored MerlinPrefs
 * entries. The caller runs init to load the stored values into the widgets, then commit to write
 * them back. Commit adds a key to the caller's changed set when its value differs from the stored
 * one. Some keys are written only when their widget reports an edit since init. Turning navigation
 * geometry optimization on from off can also clean up every room as a single undoable step.
 */
package merlin.gui;

import static merlin.Intl.intl;
import static merlin.MerlinPrefs.*;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.TypedProp;

@SuppressWarnings("serial")
public class EditPreferencesDlg extends guiDialog
{
    private guiCheckBox d_anoCk = new guiCheckBox(intl("Include Group Names in Output"));
    private guiCheckBox d_useVertBuffs = new guiCheckBox(intl("Use Vertex Buffers"));
    private ValueField<Integer> d_maxVBSizeFld = ValueFields.intFld();
    private final guiCheckBox d_autosaveCB;
    private final ValueField<UnitDouble> d_autosaveIntervalFld;
    private final guiCheckBox d_backupCB;
    private final ValueField<Double> d_displayEdgeError, d_displayFaceError;
    /**
     * Item true means hardware animation and false means software; commit stores the choice under
     * KEY_HARDWARE_SKINNING_GLSL140.
     */
    private final guiComboBox<Boolean> d_occAnim = guiUtil.newCombo(true, intl("Animate in Hardware"), false, intl("Animate in Software"));
    private final guiComboBox<Boolean> d_sceneRender;
    private final guiCheckBox d_meshOptimization;
    
    public EditPreferencesDlg(JFrame frame)
    {
        super(frame, intl("Preferences"), 9);

        guiLabel sceneShaderLbl;
        guiLabel displayEdgeLabel = new guiLabel(intl("Curve error:"));
        displayEdgeLabel.setToolTipText(intl("Sets the amount of error when displaying curved CAD lines."));
        guiLabel displayFaceLabel = new guiLabel(intl("Face error:"));
        displayFaceLabel.setToolTipText(intl("Sets the amount of error when displaying curved CAD faces."));
        
        sceneShaderLbl = new guiLabel(intl("Scene Geometry:"));
        sceneShaderLbl.setToolTipText("<html>"+intl("Determines how scene geometry is rendered.<br>"
                                  + "<b>Use Hardware Shaders</b>: Improves shading quality and may improve rendering performance with some GPUs.<br>"
                                  + "<b>Use Compatibility Renderer</b>: For use on older GPUs."));
        // Item true selects hardware shaders and false the compatibility renderer, matching the
        // boolean stored under SCENE_SHADERS.
        d_sceneRender = guiUtil.newCombo(true, intl("Use Hardware Shaders"), false, intl("Use Compatibility Renderer"));
        
        d_autosaveCB = new guiCheckBox(intl("Autosave:"));
        // The interval is measured in minutes, starts at 10 and accepts only values above zero.
        d_autosaveIntervalFld = ValueFields.udFld(10d, DoubleVR.above(0,false), NonSI.MINUTE);
        // Ties the interval field's status to the autosave checkbox so the two act as one setting.
        LinkStatus.link(d_autosaveCB, d_autosaveIntervalFld);
        d_backupCB = new guiCheckBox(intl("Create Backup on Open"));
        d_displayEdgeError = ValueFields.doubleFld(DoubleVR.above(0,false));
        d_displayFaceError = ValueFields.doubleFld(DoubleVR.above(0,false));
        d_meshOptimization = new guiCheckBox(intl("Optimize Navigation Geometry"));

        GridBagHelper m = new GridBagHelper(getDialogPane());
        m.addFilledRow(new TitleSeparator(intl("File Backup")));
        m.indent();
        m.addRow(d_autosaveCB,d_autosaveIntervalFld,0);
        m.addRow(d_backupCB,0);
        m.unindent();

        m.addFilledRow(new TitleSeparator(intl("Results")));
        m.indent();
        m.addRow(d_anoCk, 0);
        m.unindent();
        m.addFilledRow(new TitleSeparator(intl("Display")));
        m.indent();
        m.addRow(displayEdgeLabel,d_displayEdgeError,0);
        m.addRow(displayFaceLabel,d_displayFaceError,0);
        m.unindent();
        m.addFilledRow(new TitleSeparator(intl("Graphics")));
        m.indent();
        m.addRow(sceneShaderLbl,d_sceneRender,1.0);
        m.addRow(intl("Occupant Animation:"), d_occAnim, 1.0);
        m.addRow(d_useVertBuffs, 0);
        // The field shows kilobytes, while the preference holds bytes; init divides by 1024 and
        // commit multiplies by 1024.
        m.addRow(intl("Max. Grahics Buffer Size (KB):"), d_maxVBSizeFld);
        m.unindent();
        m.addFilledRow(new TitleSeparator(intl("Navigation Geometry")));
        m.indent();
        m.addRow(d_meshOptimization, 0);
        m.finalizeRows();
    }

    public void init(MerlinApp app)
    {
        // Copies every stored value into its widget, and must run before commit so that the
        // isModified checks there compare against the stored values.
        d_anoCk.setSelected(getBoolean(KEY_ANNOTATE));

        d_useVertBuffs.setSelected(getBoolean(KEY_USEVERTEXBUFFERS));
        d_occAnim.setSelectedItem(MerlinPrefs.getBoolean(KEY_HARDWARE_SKINNING_GLSL140));
        d_sceneRender.setSelectedItem(MerlinPrefs.getBoolean(SCENE_SHADERS));
        // Bytes become whole kilobytes by integer division: 2097152 shows as 2048, and 2100
        // truncates to 2.
        d_maxVBSizeFld.setValue((int) (getLong(KEY_RFIXED_MAX_VB_SIZE) / 1024L));
        d_autosaveCB.setSelected(getBoolean(BACKUP_AUTOSAVE));
        d_autosaveIntervalFld.setValue(getUnitDouble(BACKUP_AUTOSAVE_INTERVAL,NonSI.MINUTE));
        d_backupCB.setSelected(getBoolean(BACKUP_BACKUPONOPEN));
        d_displayEdgeError.setValue(getDouble(DISPLAY_EDGE_ERROR));
        d_displayFaceError.setValue(getDouble(DISPLAY_FACE_ERROR));
        d_meshOptimization.setSelected(MerlinPrefs.get(MESH_OPTIMIZATION));
        // Clears the modified flags that the setValue calls above may have raised, so commit
        // treats only user edits as modifications.
        setModified(false);
    }
    /**
     * Writes the value in every case, but adds the key to changed only when Objects.equals finds
     * it differs from the stored value, which also covers a null value.
     */
    private static <T> void set(TypedProp<T> key, T val, Set<? super TypedProp<?>> changed)
    {
       if (!Objects.equals(MerlinPrefs.get(key), val))
           changed.add(key);
       MerlinPrefs.set(key, val);
    }
    public void commit(MerlinApp app, Set<? super TypedProp<?>> changed)
    {
        set(KEY_ANNOTATE, d_anoCk.isSelected(), changed);
        set(KEY_USEVERTEXBUFFERS, d_useVertBuffs.isSelected(), changed);
        set(SCENE_SHADERS, d_sceneRender.getSelectedItem(), changed);
        // The animation keys change only after the user edits the combo; that edit also forces
        // KEY_HARDWARE_SKINNING_VP10 off.
        if (d_occAnim.isModified())
        {
            set(KEY_HARDWARE_SKINNING_VP10, false, changed);
            set(KEY_HARDWARE_SKINNING_GLSL140, d_occAnim.getSelectedItem(), changed);
        }
        // The multiplication uses a long so large sizes do not overflow int; 2048 KB is stored as
        // 2097152 bytes.
        if (d_maxVBSizeFld.isModified())
            set(KEY_RFIXED_MAX_VB_SIZE, d_maxVBSizeFld.getValue() * 1024L, changed);
        set(DISPLAY_EDGE_ERROR, d_displayEdgeError.getValue(), changed);
        set(DISPLAY_FACE_ERROR, d_displayFaceError.getValue(), changed);
        set(BACKUP_AUTOSAVE, d_autosaveCB.isSelected(), changed);
        // The interval is stored with a unit through a separate set overload, so a change is
        // detected by the field's edit flag and not by comparing values.
        if (d_autosaveIntervalFld.isModified())
            changed.add(BACKUP_AUTOSAVE_INTERVAL);
        MerlinPrefs.set(BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue(), NonSI.MINUTE);
        set(BACKUP_BACKUPONOPEN, d_backupCB.isSelected(), changed);
        
        // The comparison happens before the write, so optimizeMesh is offered only when the option
        // goes from off to on.
        if (d_meshOptimization.isSelected() != MerlinPrefs.get(MESH_OPTIMIZATION))
        {
            set(MESH_OPTIMIZATION, d_meshOptimization.isSelected(), changed);
            if (d_meshOptimization.isSelected())
                optimizeMesh();
        }
    }
    /**
     * After a yes/no prompt, collects every EgressRoom under the read lock, records an undo entry
     * that restores them, and then cleans them up under the write lock.
     */
    private void optimizeMesh() {
        if (JOptionPane.showConfirmDialog(this, intl("Would you like to optimize all navigation geometry now?"), 
                intl("Optimize navigation geometry?"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            MerlinData data = MerlinApp.getApp().getData();
            data.beginRead();
            Collection<EgressRoom> rooms = data.floors.flatten(EgressRoom.class);
            // The read lock is released before the undo step and the write lock begin.
            data.endRead();
            
            Undo.begin(intl("Optimize Geometry"));
            Undo.insertUndoEntry_restore(data, rooms);
            data.beginWrite();
            EgressRoom.cleanup(data, rooms);
            // The undo entry is closed while the write lock is still held, then the lock is
            // released.
            Undo.end(data);
            
            data.endWrite();
        }
    }
}
