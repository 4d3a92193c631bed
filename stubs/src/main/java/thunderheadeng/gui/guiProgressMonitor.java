// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): a progress dialog for a task, with a Cancel button, shown between begin() and end().
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import thunderheadeng.util.TaskProgress;

/**
 * The dialog appears half a second after {@link #begin()} (short tasks show none) and follows the
 * message and progress of the task; Cancel cancels the task's progress. begin() and end() may be
 * called from any thread.
 */
public class guiProgressMonitor {
	private static final int DELAY_MS = 500, POLL_MS = 150;

	private final Component d_parent;
	private final String d_title;
	private final boolean d_cancellable;
	private final TaskProgress d_progress;
	private JDialog d_dlg;
	private JLabel d_msg;
	private JProgressBar d_bar;
	private Timer d_timer;
	private long d_start;

	public guiProgressMonitor(Component parent, String title, boolean cancellable, TaskProgress progress) {
		d_parent = parent;
		d_title = title;
		d_cancellable = cancellable;
		d_progress = progress;
	}

	public void begin() {
		SwingUtilities.invokeLater(() -> {
			d_start = System.currentTimeMillis();
			d_timer = new Timer(POLL_MS, e -> poll());
			d_timer.start();
		});
	}

	public void end() {
		SwingUtilities.invokeLater(() -> {
			if (d_timer != null)
				d_timer.stop();
			d_timer = null;
			if (d_dlg != null)
				d_dlg.dispose();
			d_dlg = null;
		});
	}

	private void poll() {
		if (d_dlg == null) {
			if (System.currentTimeMillis() - d_start < DELAY_MS)
				return;
			create();
		}
		String msg = d_progress.getMessage();
		d_msg.setText(msg == null || msg.isEmpty() ? " " : msg);
		int[] p = d_progress.getProgress();
		d_bar.setIndeterminate(p == null);
		if (p != null) {
			d_bar.setMaximum(p[1]);
			d_bar.setValue(p[0]);
		}
	}

	private void create() {
		Window owner = d_parent == null ? null : d_parent instanceof Window ? (Window) d_parent : SwingUtilities.getWindowAncestor(d_parent);
		d_dlg = new JDialog(owner, d_title);
		d_dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_msg = new JLabel(" ");
		d_bar = new JProgressBar();
		d_bar.setPreferredSize(new Dimension(320, d_bar.getPreferredSize().height));
		p.add(d_msg, BorderLayout.NORTH);
		p.add(d_bar, BorderLayout.CENTER);
		if (d_cancellable) {
			JButton cancel = new JButton(javax.swing.UIManager.getString("OptionPane.cancelButtonText"));
			cancel.addActionListener(e -> {
				d_progress.cancel();
				cancel.setEnabled(false);
			});
			JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			btns.add(cancel);
			p.add(btns, BorderLayout.SOUTH);
		}
		d_dlg.setContentPane(p);
		d_dlg.pack();
		d_dlg.setLocationRelativeTo(owner);
		d_dlg.setVisible(true);
	}
}
