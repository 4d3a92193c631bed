// Stand-in for Thunderhead Engineering's thunderheadeng.scene3d.navtools library (not available): what a cursor tool does with the mouse.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

/** Called by the tool after it has updated its pick points (P1 always, P0 on a press). */
public abstract class AToolFunction<T extends CursorTool>
{
	/** Cursor while the tool is active, or null for the default. */
	public abstract Cursor getCursor(T tool);

	public abstract void mousePressed(T tool, MouseEvent evt);

	public abstract void mouseReleased(T tool, MouseEvent evt);

	public abstract void mouseMoved(T tool, MouseEvent evt);

	public abstract void mouseDragged(T tool, MouseEvent evt);
}
