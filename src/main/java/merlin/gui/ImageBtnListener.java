/*
 * On an ImageBtn action, opens a file chooser limited to the material database's image filters,
 * loads the chosen file and puts the image on the button, marking it modified. One shared instance
 * serves all buttons.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Optional;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.material.MaterialDB;

import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.image.IImage;

public class ImageBtnListener implements ActionListener
{
    @Override public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        // Events from any other source are ignored.
        if (src instanceof ImageBtn)
            chooseNewImage((ImageBtn) src);
    }
    /**
     * Returns false if the dialog is cancelled or the image loads as null, and true otherwise,
     * even when the button keeps the same image.
     */
    public boolean chooseNewImage(ImageBtn ib)
    {
        guiFileChooser chooser = guiUtil.getChooser(MerlinPrefs.OPEN_DIR_PREF, Optional.empty(), 
                        MerlinApp.getApp().getData().materials.getFileFilters());
        if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(ib)) != JFileChooser.APPROVE_OPTION)
            return false;
        
        IImage img = MaterialDB.loadImage(chooser.getSelectedFile().getAbsolutePath());
        if (img == null)
            return false;
        // A reference check: the modified flag is raised only when a different image object is
        // loaded.
        if (img != ib.getImage())
        {
            ib.setImage(img);
            ib.setModified(true);
        }
        return true;
    }
    
    /**
     * The listener has no instance state, so one shared instance can be attached to every button.
     */
    public static final ImageBtnListener INSTANCE = new ImageBtnListener();
}
