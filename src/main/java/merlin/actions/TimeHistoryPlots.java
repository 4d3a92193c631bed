/*
 * Adds two menu actions that show simulation results in a 2D plot dialog: door flow rates and room
 * usage. Each action is a Results2DOp built with a CSV suffix, a function that derives the default
 * data file from the model's filename, and a function that picks the dialog's plot mode. Running
 * an action builds the dialog with a per-file charset rule, registers it with the app, opens it on
 * the default file, then sizes and shows it over the main window.
 */
package merlin.actions;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import merlin.gui.guiUtil;
import merlin.io.inferno.PFRFile;
import merlin.io.inferno.PFRReader;

public class TimeHistoryPlots {
    
    public static final UIHook UI_HOOK_DOOR_FLOW=new UIHook (
            new DoorFlow(),
            Intl.intl("View Door &Flow Rates...")
                + ",-," + Intl.intl("View Door Flow Rates..."),
            guiUtil.loadMerlinIcon("results2D16.gif"));

    public static final UIHook UI_HOOK_ROOM_USAGE=new UIHook (
            new RoomUsage(),
            Intl.intl("View Room &Usage...")
                + ",-," + Intl.intl("View Room Usage..."),
            guiUtil.loadMerlinIcon("results2D16.gif"));
    
    private static void showDlg(MerlinApp app,Plot2dDlg dlg){
        JFrame mainFrm = app.getMainFrame();
        // Multiplying before dividing keeps integer precision, so a 1200x900 main frame gives an
        // 800x600 dialog.
        dlg.setSize(mainFrm.getWidth()*2/3,mainFrm.getHeight()*2/3);
        dlg.setLocationRelativeTo(app.getMainFrame());
        dlg.setVisible(true);
    }
    
    private static class CharsetMap implements Function<File,Optional<Charset>>{
        private final String d_suffix;
        
        public CharsetMap(String suffix){
            d_suffix = suffix;
        }
        
        /**
         * Returns empty only when the name ends with the suffix, the matching results file exists,
         * it reads without error, and its version is below V01; every other case returns UTF-8.
         * For example, "run_doors.csv" with suffix "_doors.csv" gives the stem "run", whose
         * results file is looked up in the same directory.
         */
        @Override public Optional<Charset> apply(File f){
            String fname = f.getName();
            if(fname.endsWith(d_suffix)){
                fname = fname.substring(0,fname.length()-d_suffix.length());
                File resultsFn = InfernoUtil.getResultsFn(f.getParentFile(),fname);
                if(resultsFn.exists()){
                    try{
                        // Any Throwable from reading or versioning is caught, so a bad results
                        // file still yields UTF-8.
                        PFRFile.Version v = PFRReader.getVersion(PFRReader.read(resultsFn));
                        if(v.compareTo(PFRFile.Version.V01)<0)
                            return Optional.empty();
                    }catch(Throwable t){
                        // unreadable results file: fall back to UTF-8
                    }
                }
            }
            return Optional.of(StandardCharsets.UTF_8);
        }
    }

    private static class DoorFlow extends Results2DOp{
        public DoorFlow(){
            super("_doors.csv",(f)->InfernoUtil.getDoorsFn(f.getParentFile(),f.getName()),
                    (dlg)->dlg.getFlowRateMode());
        }
    }
    
    private static class RoomUsage extends Results2DOp{
        public RoomUsage(){
            super("_rooms.csv",(f)->InfernoUtil.getNodesFn(f.getParentFile(),f.getName()),
                    (dlg)->dlg.getCountMode());
        }
    }

    private static class Results2DOp extends AMerlinOp{
        private final String d_fnSuffix;
        private final Function<File,File> d_fnMap;
        private final Function<Plot2dDlg,Plot2dDlg.IMode> d_modeMap;
        
        public Results2DOp(String fnSuffix,Function<File,File> fnMap,Function<Plot2dDlg,Plot2dDlg.IMode> modeMap){
            d_fnSuffix = fnSuffix;
            d_fnMap = fnMap;
            d_modeMap = modeMap;
        }
        
        private File getDefaultFile(MerlinData data){
            // Without a model filename there is no default file, and null is passed to the dialog.
            if(data.filename!=null){
                File f = new File(data.filename);
                String rootFileName = InfernoUtil.rootFn(f.getPath());
                // The root name is rejoined to the model's directory before the mapping function
                // turns it into the results file name.
                return d_fnMap.apply(new File(f.getParentFile(),rootFileName));
            }
            return null;
        }
        
        @Override
        public void run(MerlinApp app,MerlinData data){
            // Each run builds a new dialog whose charset rule uses this action's suffix.
            Plot2dDlg dlg = new Plot2dDlg(new CharsetMap(d_fnSuffix));
            app.addFrame(dlg);
            // The mode comes from the same dialog instance, and the dialog is opened on the data
            // before showDlg makes it visible.
            dlg.open(app,data,getDefaultFile(data),d_modeMap.apply(dlg));

            showDlg(app,dlg);
        }
    }
}
