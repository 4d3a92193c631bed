/*
 * Launches an external 3D results viewer for a model file and keeps one running process per
 * filename in a map guarded by its own lock. A static initializer binds a loopback server socket
 * on a free port and runs a listener thread. Each launched viewer gets that port and a random id
 * on its command line; it connects back and writes the id, and the listener hands the socket to
 * the matching process record. Commands then go over the socket as int ids: refresh, get pid, or
 * load results followed by a path. A watcher thread drops the record and closes its socket when
 * the process exits.
 */
package merlin.actions;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.Version;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.Application;
import thunderheadeng.util.Win32Native;

/**
 * Runs Behemoth
 */
public class Behemoth extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new Behemoth(), Intl.intl("View 3D &Results...")+",-,"+Intl.intl("View 3D Results"), guiUtil.loadMerlinIcon("pf_results_16.png")); // $NON-NLS$
    
    /**
     * Loopback port the listener accepts viewer connections on, or -1 when the server socket could
     * not be created; -1 disables socket-based file opening and the -commport/-commid arguments.
     */
    private static final int s_commPort;
    /**
     * Viewer processes keyed by model filename; the UI thread, the listener thread and each
     * exit-watcher thread all synchronize on this map before reading or changing it.
     */
    private static final Map<String, ResultsProcess> s_runningBehemoths = new HashMap<String, ResultsProcess>();
    
    /**
     * Commands are written to the viewer as a single int taken from id, not from the ordinal, so
     * the wire value stays fixed if constants are reordered.
     */
    private enum ClientCommand {
        REFRESH      (0),
        GET_PID      (1),
        LOAD_RESULTS (2);

        public final int id;

        private ClientCommand(int id) {
            this.id = id;
        }
    }
    
    private static class ClientListener implements Runnable {
        private final int d_commPort;
        private final ServerSocket d_serverSkt;


        /**
         * Port 0 lets the OS pick a free port, backlog 0 asks for the implementation default, and
         * getByName(null) yields the loopback address. On IOException the socket stays null and
         * the port -1, which the static initializer checks before starting the thread.
         */
        public ClientListener() {
            ServerSocket serverSkt = null;
            int commPort = -1;
            try {
                serverSkt = new ServerSocket(0, 0, InetAddress.getByName(null));
                commPort = serverSkt.getLocalPort();
            } catch (IOException ioe) {
                System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing."); // $NON-NLS$
                ioe.printStackTrace();
            }
            d_serverSkt = serverSkt;
            d_commPort = commPort;
        }

        
        public int getCommPort() { return d_commPort; }
        

        @Override
        public void run() {
            // Loops for the life of the JVM: each accepted connection must first send its int comm
            // id, and the socket goes to the first running process with that id whose connect
            // succeeds. Any failure is logged and retried after one second.
            while(true) {
                try {
                    Socket client = d_serverSkt.accept();

                    DataInputStream in = new DataInputStream(client.getInputStream());
                    int commId = in.readInt();

                    // Locked because run() adds entries and the exit watchers remove them while
                    // this scan is in progress.
                    synchronized(s_runningBehemoths) {
                        for(ResultsProcess p : s_runningBehemoths.values()) {
                            if(p.commId == commId) {
                                // connect returns false when that process already has a socket, so
                                // the scan goes on to any other process with the same id.
                                if(p.connect(client)) {
                                    break;
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second."); // $NON-NLS$
                    e.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Pairs a launched viewer Process with its comm id and, once the viewer connects back, the
     * socket and streams. Every method synchronizes on the instance, so commands from the UI
     * thread cannot interleave with the listener's connect; commands sent before connecting are
     * dropped, except callbacks queued through onConnect.
     */
    private static class ResultsProcess {
        public final Process     process;
        public final int         commId;
        public Socket            resultsSocket;
        public DataOutputStream  out;
        public DataInputStream   in;
        public List<Consumer<ResultsProcess>> onConnect;


        public ResultsProcess(Process process, int commId) {
            this.process       = process;
            this.commId        = commId;

            this.onConnect     = new ArrayList<Consumer<ResultsProcess>>();
            this.resultsSocket = null;
            this.out           = null;
            this.in            = null;
        }
        
        /**
         * Runs cb at once when already connected, otherwise queues it for connect(); sharing the
         * instance lock with connect() means a callback cannot be queued after the queue has been
         * drained.
         */
        public synchronized void onConnect(Consumer<ResultsProcess> cb) {
            if(this.resultsSocket != null) {
                cb.accept(this);
            } else {
                this.onConnect.add(cb);
            }
        }

        /**
         * Only the first socket is accepted. Output is buffered, so every command must be flushed.
         * Queued callbacks run while this lock is held; they can still call call() or openFile()
         * because Java monitors are reentrant. On IOException the streams are reset and false is
         * returned, so the listener can try another process.
         */
        public synchronized boolean connect(Socket resultsSocket) {
            if(this.resultsSocket != null) {
                return false;
            }
            try {
                this.out           = new DataOutputStream(new BufferedOutputStream(resultsSocket.getOutputStream()));
                this.in            = new DataInputStream(resultsSocket.getInputStream());
                // Set before the callbacks run, because call() and openFile() return early while
                // resultsSocket is null.
                this.resultsSocket = resultsSocket;

                for(Consumer<ResultsProcess> cb : this.onConnect) {
                    cb.accept(this);
                }
                this.onConnect.clear();

                return true;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }

            this.out           = null;
            this.in            = null;
            return false;
        }
        
        /**
         * Idempotent: a second close, or a close before any connection, does nothing.
         */
        public synchronized void close() {
            if(this.resultsSocket != null) {
                try {
                    this.resultsSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.resultsSocket = null;
                this.out           = null;
                this.in            = null;
            }
        }
        
        /**
         * Fire-and-forget: the command is flushed immediately, no reply is read, and IO errors are
         * only printed.
         */
        public synchronized void run(ClientCommand cmd) {
            if(this.resultsSocket == null) {
                return;
            }
            try {
                this.out.writeInt(cmd.id);
                this.out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Sends LOAD_RESULTS followed by the path in writeUTF's length-prefixed modified UTF-8;
         * nothing is sent when the file is missing or the viewer has not connected.
         */
        public synchronized void openFile(File file) {
            if(this.resultsSocket == null) {
                return;
            }
            if(!file.exists()) {
                return;
            }
            try {
                this.out.writeInt(ClientCommand.LOAD_RESULTS.id);
                this.out.writeUTF(file.getPath());
                this.out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Sends cmd, then blocks holding the lock while it reads the reply. Only Integer replies
         * are read; any other returnType sends the command but reads nothing and returns null. An
         * IOException also yields null, which callers treat as having no pid.
         */
        public synchronized <T> T call(ClientCommand cmd, Class<T> returnType) {
            if(this.resultsSocket == null) {
                return null;
            }
            try {
                this.out.writeInt(cmd.id);
                this.out.flush();

                if(returnType.equals(Integer.class)) {
                    return (T)Integer.valueOf(this.in.readInt());
                }
            } catch (IOException e) {
            }
            
            return null;
        }
    }

    
    static {
        // s_commPort is final, so it is assigned exactly once here; the listener thread starts
        // only when a port was actually bound.
        ClientListener l = new ClientListener();
        s_commPort = l.getCommPort();
        if(s_commPort != -1) {
            new Thread(l).start();
        }
    }
    
    /**
     * Derives the results file from the model file's directory and root name; a null model
     * filename (for example, an unsaved model) gives null.
     */
    private static File getDefaultFile(String mrlName) {
        if(mrlName != null) {
            // Check for Behemoth results:
            File mrlFile = new File(mrlName);
            String rootFn = InfernoUtil.rootFn(mrlFile.getPath());
            return InfernoUtil.getResultsFn(mrlFile.getParentFile(), rootFn);
        }
        return null;
    }

    /**
     * Appends the option and the filename only when that file exists, e.g. "-r" then the path; a
     * null or missing file adds nothing.
     */
    private static void getFileArg(String opt, String filename, List<String> args) {
        if(filename != null) {
            File f = new File(filename);
            if(f.exists()) {
                args.add(opt);
                args.add(filename);
            }
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        // Copies the filename under the read lock and releases it before launching, which can
        // block on process start and socket round trips.
        data.beginRead();
        String filename;
        try {
            filename = data.filename;
        } finally {
            data.endRead();
        }

        Behemoth.run(filename);
    }
    
    public static void run(String filename) {
        synchronized(s_runningBehemoths) {
            // A viewer is already open for this file: ask for its pid over a blocking round trip,
            // let that process take the foreground, then refresh it. If it has not connected yet
            // or the reply fails, pid is null and nothing else is sent; no second viewer is
            // launched in either case.
            if(s_runningBehemoths.containsKey(filename)) {
                ResultsProcess rp = s_runningBehemoths.get(filename);

                Integer pid = rp.call(ClientCommand.GET_PID, Integer.class);
                if(pid != null) {
                    Win32Native.allowSetForegroundWindow(pid);
                    rp.run(ClientCommand.REFRESH);
                }

                return;
            }

            Runtime rt = Runtime.getRuntime();
            try {
                // The socket route is used only when the listener is running and the preference is
                // on; otherwise the results file goes on the command line as -r.
                final boolean useSocket = s_commPort != -1 && MerlinPrefs.getBoolean(MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET);

                List<String> args = new ArrayList<String>();
                args.add(getBehemothLoc());
                if (MerlinApp.isDev())
                    args.add("-debug");

                final File defaultFile = getDefaultFile(filename);
                // With the socket route the file is sent after the viewer connects, through the
                // onConnect callback below.
                if(defaultFile != null && !useSocket) {
                    getFileArg("-r", defaultFile.getPath(), args);
                }

                args.add("-locale");
                args.add(Locale.getDefault().toString());

                JFrame mainFrame = MerlinApp.getApp().getMainFrame();
                Point  loc       = mainFrame.getLocationOnScreen();
                Dimension size;
                // Both bits of MAXIMIZED_BOTH must be set; a frame maximized only horizontally or
                // only vertically takes the else branch.
                if((mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
                    // If the frame is maximized, change the size to maximum size so that we can be sure
                    // it will at least occupy the entire screen space
                    size = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
                } else {
                    // Not maximized, set it to the current size of the frame
                    size = mainFrame.getSize();
                }

                // Window geometry for the viewer, e.g. a frame at (100, 50) sized 1280x800 yields
                // -x 100 -y 50 -w 1280 -h 800; a maximized frame passes 2147483647 as both width
                // and height.
                args.add("-x");
                args.add(Integer.toString(loc.x));
                args.add("-y");
                args.add(Integer.toString(loc.y));
                args.add("-w");
                args.add(Integer.toString(size.width));
                args.add("-h");
                args.add(Integer.toString(size.height));

                // Random id the viewer sends back when it connects, to match it to this process
                int commId = (int)(Math.random() * Integer.MAX_VALUE);
                // Passed whenever the listener is running, even with the socket preference off, so
                // a later run() for the same file can still ask for the pid and refresh over the
                // socket.
                if(s_commPort != -1) {
                    args.add("-commport");
                    args.add(Integer.toString(s_commPort));
                    args.add("-commid");
                    args.add(Integer.toString(commId));
                }

                System.out.println(args);
                // exec with an argument array passes each entry, including paths with spaces, as a
                // single argument without shell parsing.
                final Process behemothProcess = rt.exec(args.toArray(new String[args.size()]));

                // Pipe Behemoth's stdout and stderr to our own
                Pipe stdout = new Pipe(behemothProcess.getInputStream(), System.out);
                // Draining stdout and stderr on their own threads keeps the child from stalling
                // when a pipe buffer fills.
                new Thread(stdout).start();

                Pipe stderr = new Pipe(behemothProcess.getErrorStream(), System.err);
                new Thread(stderr).start();

                ResultsProcess p = new ResultsProcess(behemothProcess, commId);

                // Queued instead of sent now because the viewer has not connected yet; once it
                // connects, the callback allows it to the foreground and then asks it to load the
                // results file.
                if (useSocket && defaultFile != null && defaultFile.exists()) {
                    p.onConnect(o -> {
                        Integer pid = o.call(ClientCommand.GET_PID, Integer.class);
                        if (pid != null)
                            Win32Native.allowSetForegroundWindow(pid);
                        o.openFile(defaultFile);
                    });
                }

                // Save it to cross-reference later when we need to refresh it or it closes
                s_runningBehemoths.put(filename, p);

                // Exit watcher: when the process ends, or the wait is interrupted, removes this
                // filename's entry under the map lock and closes its socket.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            behemothProcess.waitFor();
                        } catch (InterruptedException e) {
                        }

                        synchronized(s_runningBehemoths) {
                            ResultsProcess p = s_runningBehemoths.remove(filename);
                            if(p != null) {
                                p.close();
                            }
                        }
                    }
                }.start();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Searches the install directory for the first existing viewer executable in a fixed
     * preference order; when the install directory is null, dir stays empty and the names resolve
     * against the working directory. Debug builds are tried first only when the "debug" system
     * property is set, and the 64-bit names only on a 64-bit runtime.
     */
    private static String getBehemothLoc() {
        String dir = "";
        
        String appDir = Application.getApp().getInstallDir(); // root dir of install folder
        if (appDir != null) {
            dir = appDir;
        }
        
        List<String> behemothNames = new ArrayList<String>();
        boolean debugMode = System.getProperty("debug") != null; // $NON-NLS$
        boolean is64bit = Version.is64Bit();
        
        // Try the results viewer first,
        // then fall back to the Behemoth viewer.
        
        if (is64bit) {           
            if (debugMode) behemothNames.add("PathfinderResults64_d.exe");
            behemothNames.add("PathfinderResults64.exe");
            if (debugMode) behemothNames.add("Behemoth64_d.exe");
            behemothNames.add("Behemoth64.exe");
        }
        
        if (debugMode) behemothNames.add("Behemoth_d.exe");
        behemothNames.add("Behemoth.exe");

        // Returns the absolute path of the first candidate that exists, so a 64-bit results viewer
        // wins over the older viewer names.
        for (String afn : behemothNames) {
            File file = new File(dir, afn);
            if (file.exists()) {
                System.out.println("Behemoth Loc: " + file.getAbsolutePath()); // $NON-NLS$
                return file.getAbsolutePath();
            }
        }
    
        // No viewer executable was found.
        assert false;
        // Reached only when no candidate exists: with assertions enabled the assert above throws
        // first; otherwise null is returned.
        return null;
    }
}
