/*
 * Shows a modal list of the materials in the given database, optionally led by a none entry, and
 * lets the user pick one. The list is filled once, in the constructor, under the model's read
 * lock, and the given material is selected and scrolled into view. The caller reads the choice
 * with getSelectedEntry after the dialog closes.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;

import thunderheadeng.gui.guiDialog;

/**
 * Chooses one of the model's materials (or none, when that is allowed).
 */
@SuppressWarnings("serial")
public class MaterialDlg extends guiDialog
{
    private final JList<Material> d_list;

    public MaterialDlg(JFrame owner, MaterialDB materials, Material selected, boolean allowNull)
    {
        super(owner, Intl.intl("Materials"), 9);
        List<Material> mats = new ArrayList<Material>();
        if (allowNull)
            mats.add(null);
        // The materials are flattened under the application data's read lock, and the lock is
        // released in finally.
        MerlinApp.getApp().getData().beginRead();
        try {
            mats.addAll(materials.flatten(Material.class));
        }
        finally {
            MerlinApp.getApp().getData().endRead();
        }
        d_list = new JList<Material>(mats.toArray(new Material[mats.size()]));
        d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(value == null ? Intl.intl("<none>") : ((Material) value).getName());
                return this;
            }
        });
        // If the given material is not in the list, or is null while none is not allowed, nothing
        // starts out selected.
        d_list.setSelectedValue(selected, true);
        JScrollPane scroll = new JScrollPane(d_list);
        scroll.setPreferredSize(new Dimension(250, 300));
        getDialogPane().add(scroll);
        pack();
        setLocationRelativeTo(owner);
    }

    /** The chosen material (null for none). */
    public Material getSelectedEntry()
    {
        // Null means either that the none entry was picked or that nothing is selected. The caller
        // cannot tell these two apart.
        return d_list.getSelectedValue();
    }
}
