package merlin.actions;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Context-sensitive menu that tracks recently loaded files.
 */
public class RecentFilesAction implements IEventObserver
{
    /**
     * Only the first 10 names are written, as keys MRU.1 to MRU.10.
     */
    private static final int SZ_LIST = 10;
    private static final String PREFIX = "MRU.";

    private MerlinData d_md;
    private List<String> d_fileList;
    private JMenu d_topMenu;

    public RecentFilesAction(MerlinData md)
    {
        d_topMenu = new JMenu(Intl.intl("Recent Files"));
        d_fileList = new Vector<String>(SZ_LIST);

        d_md = md;
        d_md.getEvents().addObserver(this);
    }

    @Override
    public void update(Events events)
    {
        Set<EventChannel> channels = events.getAffectedChannels(RecentFilesEntry.class);
        for (EventChannel channel : channels)
        {
            Set<RecentFilesEntry> added = channel.getAddedObjs();
            for (RecentFilesEntry entry : added)
                handleAdd(entry);

            Set<RecentFilesEntry> removed = channel.getRemovedObjs();
            for (RecentFilesEntry entry : removed)
                handleRem(entry);
        }
    }

    private void handleAdd(RecentFilesEntry entry)
    {
        // Stick the given filename at the top of the file history.
        String filename = entry.fn;
        assert (filename != null);

        // Removing first moves a name already in the list to the top rather than adding a second
        // copy.
        d_fileList.remove(filename);
        d_fileList.add(0, filename);
        updateMenu(d_topMenu, d_fileList);
    }

    private void handleRem(RecentFilesEntry entry)
    {
        // Remove a filename.
        String filename = entry.fn;
        assert (filename != null);

        d_fileList.remove(filename);
        updateMenu(d_topMenu, d_fileList);
    }

    public void init(Properties p)
    {
        // Keys are read in order from 1 to 10. Missing keys are skipped, so any gaps close up in
        // the list.
        for (int i = 1; i <= SZ_LIST; ++i)
        {
            String key = PREFIX + i;

            if (p.containsKey(key))
            {
                String filename = p.getProperty(key);
                d_fileList.add(filename);
            }
        }

        updateMenu(d_topMenu, d_fileList);
    }

    private static void updateMenu(JMenu menu, List<String> fileList)
    {
        // Ditch any old items.
        menu.removeAll();

        // Fill in the rest.
        for (String filename : fileList)
        {
            String shortName = getMRUString(filename);
            menu.add(new UIHook(new MRUEntry(filename), shortName, UIHook.LITERAL_TEXT));
        }

        // Enable or disable.
        menu.setEnabled(!fileList.isEmpty());
    }

    public void store(Properties p)
    {
        for (int i = 1; i <= SZ_LIST; ++i)
        {
            String key = PREFIX + i;

            // Keys past the end of the list are removed, so entries left from a longer earlier
            // list don't come back.
            if (d_fileList.size() >= i)
                p.setProperty(key, d_fileList.get(i - 1));
            else
                p.remove(key);
        }
    }

    public JMenu getMenu()
    {
        return d_topMenu;
    }

    private static String getMRUString(String filename)
    {
        // be smart with the filename....
        // I am guessing there is only ever going to be Windows filenames used...
        // even if this runs on other systems, we are only going to translate
        // names which take the form *:\*\...\*\*
        // (where * represents any string)

        int startPos, lastPosP, lastPosF, lastPosL;

        // Example: C:\Users\a\Documents\Projects\model.pth becomes C:\...\Projects\model.pth. The
        // root and the last folder stay visible.
        startPos = filename.indexOf('\\');

        // test for UNC path names... as in \\servername\....
        // we will search for the first \ as in \\server\folder\...
        if (startPos == -1)
        {
            // its not likely to match our wanted format...
            // just pass back the original name...
            return filename;
        }

        // For a UNC path like \\server\share\..., the start moves to the separator after the
        // server name, so \\server\ is kept.
        if (filename.charAt(startPos + 1) == '\\')
            startPos = filename.indexOf('\\', startPos + 2);

        lastPosF = lastPosL = startPos;

        // Find the second-to-last separator so the last folder stays visible.
        do
        {
            lastPosP = lastPosF;
            lastPosF = lastPosL;
            lastPosL = filename.indexOf('\\', lastPosL + 1);
        }
        while (lastPosL != -1);

        // The name is left as is when there is no folder between the root and the last one to
        // elide, or when it is shorter than 25 characters.
        if (startPos == lastPosP || filename.length() < 25)
            return filename;

        StringBuffer sb = new StringBuffer(filename.substring(0, startPos + 1));
        sb.append("...");
        sb.append(filename.substring(lastPosP, filename.length()));
        return sb.toString();
    }

    private static class MRUEntry extends AMerlinOp
    {
        private String d_fn;

        public MRUEntry(String fn)
        {
            d_fn = fn;
        }

        @Override
        public void run(MerlinApp app, MerlinData md)
        {
            assert (FilenameManager.getExtension(d_fn).equalsIgnoreCase("pth"));

            // If the user cancels the save prompt, nothing is opened.
            if (!app.promptSaveIfModified())
                return;

            // A file that fails to open is removed from the list through the removed event.
            if (Open.open(app, md, d_fn))
                app.setWorkingDir(d_fn);
            else
                md.getEvents().removed(new RecentFilesEntry(d_fn));
        }
    }
}
