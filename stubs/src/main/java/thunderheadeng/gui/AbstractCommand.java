// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a Swing action with a name and an icon that runs execute().
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class AbstractCommand extends AbstractAction {
	/**
	 * @param iconPath an icon resource under thunderheadeng/gui/ (e.g. "graphics/Up16.gif"), or "" for none
	 */
	protected AbstractCommand(String name, String iconPath) {
		super(name);
		if (iconPath != null && !iconPath.isEmpty())
			putValue(SMALL_ICON, guiUtil.loadTeciIcon(iconPath.substring(iconPath.lastIndexOf('/') + 1)));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		execute();
	}

	/** Does the command; subclasses override it and call super.execute() first. */
	public void execute() {
	}
}
