/*
 * Places occupants in the selected occupiable rooms. run copies the deep selection under a read
 * lock and shows OccupancyPanel in a modal dialog. On OK it passes the count spec, the profile and
 * behavior distributions and a newly registered name prefix to addOccupants. That method generates
 * positions through OccGenerator under a read lock, then writes the agents in one undo step under
 * a write lock. Whenever the requested count does not fit, generateOccupants and generate ask the
 * user how to proceed. A CancelledException from any of these prompts ends the action before
 * anything is written.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.OccupancyPanel;
import merlin.unitsystem.SIUS;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**************************************************************************************************/
/**
 * Adds occupants to the currently selected rooms.
 */
/**************************************************************************************************/
public class AddOccupants extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new AddOccupants(), Intl
      .intl("&Add Occupants...,-,Add occupants to the selected rooms."));
  /**
   * Seeded with 0 and kept on the action instance, so the sequence of runs is repeatable from
   * application start.
   */
  private Random d_rgen = new Random(0);
  public static final UnitDouble searchTimeout = OccGenerator.DEF_SEARCH_TIMEOUT;
  public static final int maxNumTries = OccGenerator.DEF_MAX_NUM_TRIES;
  private final NameGenerator d_nameGenerator = new NameGenerator(Intl.intl("AddToRoomTool")
      + "_");

  public AddOccupants(){
    SelectionObserver.add(this, IEgressOccupiable.class);
    update(null);
  }

  @Override
  public void update(Events ev){
    setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IEgressOccupiable.class));
  }

  @Override
  public void run(MerlinApp app, MerlinData data){
    // The read lock covers only the selection copy and is released before the modal dialog opens.
    data.beginRead();
    Collection<IEgressOccupiable> rooms;
    try {
      rooms = data.selection.getDeepSelected(IEgressOccupiable.class);
      if (rooms.isEmpty()) return;
    } finally {
      data.endRead();
    }
    
    final OccupancyPanel op = OccupancyPanel.getOccupancyPanel(app, data);
    int res = data.ui(() -> {
      guiDialog upd = new guiDialog(app.getMainFrame(), Intl.intl("Add Occupants"), 9);
      upd.getDialogPane().setLayout(new BorderLayout());
      upd.getDialogPane().add(op, BorderLayout.CENTER);
      return upd.doModal();
    });
    // Any dialog result other than 1 abandons the action.
    if(res != 1) return;
    
    IUrn<OccProfile> occProfDist = op.getProfileDist();
    IUrn<Behavior> behaviorDist = op.getBehaviorDist();

    String occPrefix = d_nameGenerator.generateName();
    // Registering the prefix makes the next generateName call return a different prefix for the
    // next batch.
    d_nameGenerator.registerName(occPrefix);

    addOccupants(app, data, d_rgen, searchTimeout, maxNumTries, OccGenerator.getModels(rooms), op.get(),
        occProfDist, behaviorDist, occPrefix);
  } 
  
  
  /**
   *  Add occupants to the given room geometry.
   *  @param data the model data the occupants are added to.
   *  @param rgen random number generator for occupant generation.
   *  @param searchTimeout Max time to search for an occupant location
   *  @param maxNumTries Max number of times to attempt to generate occupants before abandoning.
   *  @param models the geometries to add occupants to.
   */
  public static void addOccupants(MerlinApp app, MerlinData data, Random rgen, UnitDouble searchTimeout,
      int maxNumTries, Collection<Model> models, OccupancySpec spec, IUrn<OccProfile> profiles,
      IUrn<Behavior> behaviors, String namePrefix)
  {
    Collection occupants;
    // Generation holds only a read lock; if a prompt cancels, the method returns before the write
    // lock is taken, so the model and undo history stay unchanged.
    data.beginRead();
    try {
      UnitDouble maxDiam = OccGenerator.getMaxDiam(profiles);
      OccGenerator occGen = new OccGenerator(data, rgen,models, maxDiam, searchTimeout, maxNumTries, profiles, behaviors);
      generateOccupants(app, data, occGen, spec);
      occupants = occGen.finalizeData();
    } catch(CancelledException e){
      return;
    } finally {
      data.endRead();
    }
    data.beginWrite();
    try {
      Undo.begin(Intl.intl("New Occupants"));
      OccGenerator.distributeAgents(data,occupants,namePrefix);
      Undo.end(data);
    } finally {
      data.endWrite();
    }
  }

  private static void generateOccupants(MerlinApp app, MerlinData data, OccGenerator occgen, OccupancySpec spec) throws CancelledException{
    IOccCount occCount = spec.getOccCount();
    final long desiredCount;
    //1.) figure out how many occupants we wish to add
    if(occCount instanceof ConstOccCount){
      ConstOccCount cnt = (ConstOccCount)occCount;
      desiredCount = cnt.count;
    } else {
      IOccArea areaDens = (IOccArea)occCount;
      double occArea = areaDens.getArea().getValue(SIUS.unit(2));
      double area = occgen.getTotalArea();
      desiredCount = Math.round(area/occArea);
    }
    // Capped at Integer.MAX_VALUE so the later (int) casts cannot wrap.
    long numOccs = Math.min(desiredCount, Integer.MAX_VALUE);
    
    //2.) Find out how many occupants actually fit into the space without overlap
    int maxNumOccs = occgen.getMaxNumOccs();
    
    //3.) Decide which generation method to use
    if(numOccs > 0 && maxNumOccs <= 0){
      //a.) Nothing can fit!   
      JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There is insufficient space to place any occupants."),
          Intl.intl("Insufficient space") ,JOptionPane.ERROR_MESSAGE);
      throw CancelledException.INSTANCE;
    }
    
    int spacing = spec.getSpacing();
    int overlap;
    // If the request fits without overlap, overlap stays 0 and the single generate call below does
    // the work.
    if(numOccs <= maxNumOccs){
      //b.) Fits within the space without overlap
      overlap = 0;
    } else if(spacing == 1){
      // spacing 1 places occupants randomly, spacing 0 uniformly
      String title = Intl.intl("Occupant Error"); 
      String mess = String.format(Intl.intl("The specified area cannot support the requested occupant density\n"
          + "without overlapping occupants. What action would you like to take?"));
      String overlapStr = Intl.intl("Uniformly add as many occupants as possible without overlapping");
      String wiggleStr = Intl.intl("Randomly add as many occupants as possible without overlapping");
      String badStr = Intl.intl("Add at the requested density, allowing overlap");
      Object[] opts = new Object[]{badStr, overlapStr, wiggleStr};
      Object res = JOptionPane.showInputDialog(app.getActiveFrame(), mess, title, JOptionPane.QUESTION_MESSAGE, null, opts, badStr);
      if(theUtil.equal(res, wiggleStr)){
        // Random placement at spacing 1 with no overlap returns directly, skipping generate's
        // shortfall prompts.
        occgen.generate((int)numOccs, spacing, 0);
        return;
      }else if(theUtil.equal(res, overlapStr)) { 
        occgen.generate((int)numOccs, 0, 0);
        return;
      }
      else if(theUtil.equal(res, badStr)){ overlap = OccGenerator.OPT_OVERLAP; }
      else { throw CancelledException.INSTANCE; }
    } else {
      String title = Intl.intl("Occupant Error"); 
      String mess = String.format(Intl.intl("The specified area cannot support the requested occupant density\n"
         + "without overlapping occupants. What action would you like to take?"));
      String overlapStr = Intl.intl("Add as many occupants as possible without overlapping");
      String badStr = Intl.intl("Add at the requested density, allowing overlap");
      Object[] opts = new Object[]{badStr, overlapStr};
      Object res = JOptionPane.showInputDialog(app.getActiveFrame(), mess, title, JOptionPane.QUESTION_MESSAGE, null, opts, badStr);
      if(theUtil.equal(res, overlapStr)) { 
        occgen.generate((int)numOccs, 0, 0);
        return;
      }
      else if(theUtil.equal(res, badStr)){ overlap = OccGenerator.OPT_OVERLAP; }
      else { throw CancelledException.INSTANCE; }
    }
    
    // Reached only with overlap 0 when the request fits, or with OPT_OVERLAP when the user
    // accepted overlap.
    generate(app, occgen, (int)numOccs, spacing, overlap);
  }

  private static void generate(MerlinApp app, OccGenerator occgen, int numOccs,
      int spacing, int overlap) throws CancelledException {
    occgen.generate(numOccs, spacing, overlap);
    
    // A shortfall after the first pass leads to a prompt, worded for random placement when spacing
    // is 1 and for uniform placement otherwise.
    if(occgen.getNumOccupants() < numOccs){
      if(spacing == 1){
        String title = Intl.intl("Occupant Error"); 
        String mess = String.format(Intl.intl("Could not randomly place %d occupants in requested area.\n"
            + "What action would you like to take?"),numOccs);
        String overlapStr = Intl.intl("Try again using uniform spacing");
        String wiggleStr = Intl.intl("Add remaining occupants, allowing them to overlap");
        String remainingStr = String.format(Intl.intl("Keep %d generated occupants"),occgen.getNumOccupants());
        Object[] opts = new Object[]{overlapStr, wiggleStr, remainingStr};
        Object res = JOptionPane.showInputDialog(app.getActiveFrame(), mess, title, JOptionPane.QUESTION_MESSAGE, null, opts, overlapStr);
        if(theUtil.equal(res, wiggleStr)){
          // Keeps the occupants already placed and adds only the missing ones with overlap: 100
          // requested and 80 placed gives generate(20, ...).
          occgen.generate(numOccs-occgen.getNumOccupants(), spacing, OccGenerator.OPT_OVERLAP);
        } else if(theUtil.equal(res,overlapStr)){
          // Discards the partial result and retries at spacing 0; the recursive call runs its own
          // prompts and final check, so this call returns.
          occgen.reset();
          generate(app, occgen, numOccs, 0, 0);
          return;
        } else if(theUtil.equal(res,remainingStr)){
          return;
        } else throw CancelledException.INSTANCE;
      } else {
        String title = Intl.intl("Occupant Error"); 
        String mess = String.format(Intl.intl("Could not uniformly place %d occupants in requested area.\n"
            + "What action would you like to take?"),numOccs);
        String overlapStr = Intl.intl("Add remaining occupants, allowing them to overlap");
        String remainingStr = Intl.intl("Add as many occupants as possible without overlapping");
        Object[] opts = new Object[]{remainingStr, overlapStr};
        Object res = JOptionPane.showInputDialog(app.getActiveFrame(), mess, title, JOptionPane.QUESTION_MESSAGE, null, opts, remainingStr);
        // The uniform pass's partial result is kept as it is.
        if(theUtil.equal(res, remainingStr)) return;
        else if(theUtil.equal(res,overlapStr)){
          // Starts over and places the full count with overlap allowed.
          occgen.reset();
          occgen.generate(numOccs, spacing, OccGenerator.OPT_OVERLAP);
        } else throw CancelledException.INSTANCE;
      }
    }
    
    
    // This final check follows every path that did not return: with none placed the action is
    // cancelled, otherwise the user confirms keeping the partial set.
    if(occgen.getNumOccupants() < numOccs){
      if(occgen.getNumOccupants() == 0){
        String message = String.format(Intl.intl("There is insufficient space to place any occupants."));
        JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), message, Intl.intl("Insufficient Space"), JOptionPane.ERROR_MESSAGE);
        throw CancelledException.INSTANCE;
      }
      String title = Intl.intl("Occupant Error"); 
      String mess = String.format(Intl.intl("Could not place %1$d occupants in requested area. Do you want to keep\n"
          + "the %2$d generated occupants?"),numOccs,occgen.getNumOccupants());
      int choice = JOptionPane.showConfirmDialog(app.getActiveFrame(), mess, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if(choice != JOptionPane.YES_OPTION) throw CancelledException.INSTANCE;
    }
  }

}
