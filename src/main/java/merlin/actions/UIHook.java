package merlin.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Publishes an {@link AMerlinOp} as a Swing action: menu items and buttons are
 * made from it, follow the op's enabled state and run the op through
 * {@link #run(Component, String, AMerlinOp, int)}.
 * <p>
 * The menu text has the form {@code "&Name,Key,Tooltip,Status"}: {@code &}
 * marks the mnemonic, Key is a letter (used with Ctrl), a key
 * stroke such as {@code Ctrl+O} or {@code Delete}, or {@code -} for none; the
 * later parts may be left out.
 */
public class UIHook extends AbstractAction
{
    /** Run flag: do not show the wait cursor while the op runs. */
    public static final int NO_WAIT_CURSOR = 1;
    /** Run flag: return only when the op has finished (the event thread keeps dispatching meanwhile). */
    public static final int WAIT = 2;
    /** Run flag: give the keyboard focus back to the parent component when the op has finished. */
    public static final int RESTORE_FOCUS = 4;
    /** Constructor flag: take the text as the name as it is, without parsing it. */
    public static final int LITERAL_TEXT = 8;
    /** Run flag: do not run the pending pre-ops. */
    public static final int NO_PRE_OPS = 16;
    /** Run flag: run in the calling thread when that is not the event thread. */
    public static final int IN_CALLER_THREAD = 64;

    private static final List<AMerlinOp> s_preOps = new ArrayList<>();
    private static volatile Thread s_workerThread;
    private static final ExecutorService s_worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Merlin operations");
        t.setDaemon(true);
        s_workerThread = t;
        return t;
    });

    private final AMerlinOp d_op;

    public UIHook(AMerlinOp op, String text)
    {
        this(op, text, null, 0);
    }

    public UIHook(AMerlinOp op, String text, Icon icon)
    {
        this(op, text, icon, 0);
    }

    public UIHook(AMerlinOp op, String text, int flags)
    {
        this(op, text, null, flags);
    }

    public UIHook(AMerlinOp op, String text, Icon icon, int flags)
    {
        d_op = op;
        if ((flags & LITERAL_TEXT) != 0)
            putValue(NAME, text);
        else
            parseText(text);
        if (icon != null)
            putValue(SMALL_ICON, icon);
        super.setEnabled(op.isEnabled());
        op.addHook(this);
    }

    private void parseText(String text)
    {
        String[] parts = text.split(",", 4);
        String name = parts[0];
        int amp = name.indexOf('&');
        if (amp >= 0 && amp + 1 < name.length())
        {
            name = name.substring(0, amp) + name.substring(amp + 1);
            putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(name.charAt(amp)));
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, amp);
        }
        putValue(NAME, name);
        if (parts.length > 1)
        {
            KeyStroke ks = parseKey(parts[1].trim());
            if (ks != null)
                putValue(ACCELERATOR_KEY, ks);
        }
        if (parts.length > 2 && !parts[2].isEmpty())
            putValue(SHORT_DESCRIPTION, parts[2]);
        if (parts.length > 3 && !parts[3].isEmpty())
            putValue(LONG_DESCRIPTION, parts[3]);
    }

    private static KeyStroke parseKey(String key)
    {
        if (key.isEmpty() || key.equals("-"))
            return null;
        if (key.length() == 1)
            return KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(key.charAt(0)), InputEvent.CTRL_DOWN_MASK);
        StringBuilder sb = new StringBuilder();
        String[] parts = key.split("\\+");
        for (int i = 0; i < parts.length; i++)
        {
            String p = parts[i].trim();
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(i < parts.length - 1 ? p.toLowerCase().replace("control", "ctrl") : p.toUpperCase());
        }
        return KeyStroke.getKeyStroke(sb.toString());
    }

    /** The op that this hook publishes. */
    public AMerlinOp getOp()
    {
        return d_op;
    }

    /** The name shown in menus (without the mnemonic mark). */
    public String getName()
    {
        return (String)getValue(NAME);
    }

    void opEnabledChanged()
    {
        if (EventQueue.isDispatchThread())
            super.setEnabled(d_op.isEnabled());
        else
            EventQueue.invokeLater(() -> super.setEnabled(d_op.isEnabled()));
    }

    /** A new menu item for this hook. */
    public JMenuItem getMenuItem()
    {
        return new JMenuItem(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        run(getComponent(e));
    }

    /** Runs the op as its menu item does, if it is enabled. */
    public void run(Component parent)
    {
        if (isEnabled())
            run(parent, getName(), d_op, 0);
    }

    /**
     * The component that an action event came from; for an item of a pop-up
     * menu, the component the menu was opened on.
     */
    public static Component getComponent(ActionEvent e)
    {
        Object src = (e == null) ? null : e.getSource();
        if (!(src instanceof Component))
            return null;
        Component c = (Component)src;
        while (c instanceof JMenuItem && c.getParent() instanceof JPopupMenu)
            c = ((JPopupMenu)c.getParent()).getInvoker();
        return c;
    }

    /**
     * Adds an op that runs once, before the next op that is run without
     * {@link #NO_PRE_OPS}.
     */
    public static void addPreOp(AMerlinOp op)
    {
        synchronized (s_preOps)
        {
            s_preOps.add(op);
        }
    }

    private static List<AMerlinOp> takePreOps()
    {
        synchronized (s_preOps)
        {
            List<AMerlinOp> ops = new ArrayList<>(s_preOps);
            s_preOps.clear();
            return ops;
        }
    }

    /**
     * Runs an op on the operations thread, one op at a time.
     *
     * @param parent the component the op was started from (may be null)
     * @param name names the op in error reports
     * @param flags {@link #NO_WAIT_CURSOR}, {@link #WAIT}, {@link #RESTORE_FOCUS},
     *        {@link #NO_PRE_OPS}, {@link #IN_CALLER_THREAD}
     */
    public static void run(Component parent, String name, AMerlinOp op, int flags)
    {
        final MerlinApp app = MerlinApp.getApp();
        final MerlinData data = app.getData();
        final List<AMerlinOp> preOps = (flags & NO_PRE_OPS) != 0 ? new ArrayList<>() : takePreOps();
        final boolean cursor = (flags & NO_WAIT_CURSOR) == 0;
        Runnable task = () -> {
            if (cursor)
                app.beginWaitCursor();
            // changes are recorded for undo on the operations thread only
            int undoDepth = (Thread.currentThread() == s_workerThread) ? Undo.getDepth() : Integer.MAX_VALUE;
            try
            {
                for (AMerlinOp pre : preOps)
                    pre.run(app, data);
                op.run(app, data);
                Undo.endTo(data, undoDepth, true);
            }
            catch (CancellationException | thunderheadeng.util.CancelledException e)
            {
                // the user cancelled: revert what the op changed
                Undo.endTo(data, undoDepth, false);
            }
            catch (Throwable t)
            {
                Undo.endTo(data, undoDepth, false);
                System.err.println("Operation failed: " + name);
                MerlinApp.crash(t);
            }
            finally
            {
                if (cursor)
                    app.endWaitCursor();
                if ((flags & RESTORE_FOCUS) != 0 && parent != null)
                    EventQueue.invokeLater(parent::requestFocusInWindow);
            }
        };

        boolean onEdt = EventQueue.isDispatchThread();
        if (Thread.currentThread() == s_workerThread || ((flags & IN_CALLER_THREAD) != 0 && !onEdt))
        {
            task.run();
            return;
        }
        if ((flags & WAIT) == 0)
        {
            s_worker.submit(task);
            return;
        }
        if (onEdt)
        {
            // keep the event thread dispatching while the op runs
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            s_worker.submit(() -> {
                try
                {
                    task.run();
                }
                finally
                {
                    EventQueue.invokeLater(loop::exit);
                }
            });
            loop.enter();
            return;
        }
        Future<?> f = s_worker.submit(task);
        try
        {
            f.get();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
            MerlinApp.crash(e.getCause());
        }
    }

    /**
     * Loads an icon from the class path; a missing icon gives a blank 16x16
     * placeholder.
     */
    public static Icon loadIcon(String path)
    {
        URL url = UIHook.class.getClassLoader().getResource(path);
        if (url != null)
            return new ImageIcon(url);
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
