package merlin.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import merlin.Intl;

import thunderheadeng.gui.guiDialog;

/**
 * The window of a simulation run: the log of the run, a Stop button while it runs, and Close (which also
 * stops it). The log lines also go to the program's output (and so to its output log).
 */
public class RunSimDlg extends guiDialog
{
	private final ScrollingConsole d_log = new ScrollingConsole();
	private final JButton d_stop = new JButton(Intl.intl("Stop"));
	private volatile Runnable d_stopAction;

	public RunSimDlg(Window parent)
	{
		super(parent, Intl.intl("Simulation"), 16);
		StyleConstants.setFontFamily(d_log.getDefaultStyle(), Font.MONOSPACED);
		d_log.setPreferredSize(new Dimension(720, 420));
		setDialogComponent(d_log);
		d_stop.setEnabled(false);
		d_stop.addActionListener(e -> requestStop());
		getButtonPanel().add(d_stop, 0);
		setResizable(true);
	}

	/** Names the model file of the run in the title. */
	public void setTitleFromPath(String path)
	{
		final String title = String.format(Intl.intl("Simulation: %s"), new File(path).getName());
		SwingUtilities.invokeLater(() -> setTitle(title));
	}

	/** Adds a line to the log; may be called from any thread. */
	public void printToLog(final String msg)
	{
		System.out.println(msg);
		SwingUtilities.invokeLater(() -> d_log.addLine(msg));
	}

	/** Sets what stops the running simulation (null once it is over); it enables the Stop button. */
	public void setStopAction(final Runnable stop)
	{
		d_stopAction = stop;
		SwingUtilities.invokeLater(() -> d_stop.setEnabled(stop != null));
	}

	private void requestStop()
	{
		Runnable stop = d_stopAction;
		if (stop != null) {
			printToLog(Intl.intl("Stopping the simulation..."));
			stop.run();
		}
	}

	@Override
	protected void onClose()
	{
		requestStop();
		super.onClose();
	}
}
