// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a frame that closes through close().
package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/** Closing the window calls {@link #close()}, which subclasses extend (and may refuse). */
public class guiFrame extends JFrame {
	public guiFrame(String title) {
		super(title);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	/** Closes and disposes the frame; returns true if it was closed. */
	public boolean close() {
		setVisible(false);
		dispose();
		return true;
	}
}
