package merlin.actions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.TaskProgress;

/**
 * A command of Pathfinder. {@link UIHook} runs it off the event thread and its
 * menu items and buttons follow its enabled state.
 */
public abstract class AMerlinOp
{
    private volatile boolean d_enabled = true;
    private final List<UIHook> d_hooks = new CopyOnWriteArrayList<>();

    /**
     * Does the work of the command. Called off the event thread; takes the
     * model lock itself.
     */
    public abstract void run(MerlinApp app, MerlinData data);

    public boolean isEnabled()
    {
        return d_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        d_enabled = enabled;
        for (UIHook hook : d_hooks)
            hook.opEnabledChanged();
    }

    void addHook(UIHook hook)
    {
        d_hooks.add(hook);
    }

    /**
     * @throws CancelledException if the user cancelled the task that reports to progress.
     */
    protected static void checkCancelled(TaskProgress progress) throws CancelledException
    {
        if (progress.isCancelled())
            throw CancelledException.INSTANCE;
    }
}
