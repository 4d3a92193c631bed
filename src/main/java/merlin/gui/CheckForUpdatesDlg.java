/*
 * Shows an update-check dialog with the splash image to the left of the version panel, and moves
 * the check-on-start box into a custom button row. The base class passes the startup flag to init.
 * init first builds the d_updates panel and sets the check box, then lays out the content and
 * finally rebuilds the bottom strip of the dialog.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.Box;

import merlin.Intl;
import merlin.PathfinderLM;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.VersionUtil;

/**
 * Update check dialog showing the splash image next to the version information.
 */
public class CheckForUpdatesDlg extends VersionUtil.ACheckForUpdatesDlg {
	
	public CheckForUpdatesDlg(Window owner, boolean checkOnStart) {
		super(owner, Intl.intl("Check For Updates"), checkOnStart);
	}
	
	@Override
	protected void init(boolean checkOnStart) {
		// d_updates must be assigned before it is added to the layout below; it is built from the
		// license instance, a fixed version string and a remote version source.
		d_updates = VersionUtil.buildPanel(PathfinderLM.getInstance(), "2018.1.1220", new VersionUtil.URLVersionSource("http://updates.example/version.json", "Pathfinder"));
		
		d_checkOnStartCB.setSelected(checkOnStart);
		
		guiPanel contents = getDialogPane();
		contents.setLayout(new GridBagLayout());
		GridBagUtil.add(contents, new guiLabel(guiUtil.loadMerlinIcon("pathfinderSplash2.png")), 0, 0, 1, 1, 0, 0, 0, 18, 0, 0.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(contents, d_updates, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 0.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.addGlue(contents);
		
		// replace the standard button panel with one that also holds the check box
		super.getContentPane().remove(super.getButtonPanel());
		guiPanel btnPnl = new guiPanel(new GridBagLayout());

		GridBagUtil.add(btnPnl, d_checkOnStartCB, 0, 0, 1,  1, 6, 12, 0, 12, 0, 0.0, 0.0);
		// This glue takes all the extra horizontal space, which keeps the check box at the left
		// and the buttons at the right.
		GridBagUtil.add(btnPnl, Box.createGlue(), 1, 0, 1,  1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		GridBagUtil.add(btnPnl, getButtonPanel(), 2, 0, 1,  1, 0, 12, 0, 0, 0, 0.0, 0.0);
		
		super.getContentPane().add(btnPnl, BorderLayout.SOUTH);
		pack();
	}	

}
