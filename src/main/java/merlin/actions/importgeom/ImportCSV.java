/*
 * Imports occupants from a CSV text file with one position per line. Its card asks for a profile
 * and a behavior distribution, stored under two private option keys. read makes one EgressAgent
 * for each line whose first three fields parse as numbers, drawing a behavior and a profile for
 * each from those distributions with a seeded Random. The agents are gathered into one composite
 * that the result asks to have inserted into the model's agents group, beside an empty root, so
 * Import.open adds and selects them without adding scene geometry.
 */
package merlin.actions.importgeom;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;

public class ImportCSV implements IImporter
{
    /**
     * Distribution chosen on the card for drawing each agent's profile; null until the card has
     * saved a choice.
     */
    private static final IPropertySet.Prop<IUrn<OccProfile>> PROFILE_PROP =
        new IPropertySet.Prop<>( "PROFILE", null );
    /**
     * Distribution chosen on the card for drawing each agent's behavior; null until saved.
     */
    private static final IPropertySet.Prop<IUrn<Behavior>> BEHAVIOR_PROP =
        new IPropertySet.Prop<>( "BEHAVIOR", null );
    
    public ImportCSV() { }

    @Override
    public String[] getFileFilters() {
        // One extension and its description, the pair layout that Import.run matches against.
        return new String[] {"csv", Intl.intl("Occupant Positions CSV") };
    }
    
    @Override
    public void initDefaultOptions(final MerlinData md, final String fileExtension, final IPropertySet operationOptions) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(final IPropertySet operationOptions) {
        final MerlinData md = operationOptions.get( ImportOptions.MD );
        return new AgentPositionsImportCard( md );
    }
    
    @Override
    public void cleanup(final IPropertySet operationOptions) {
    }

    @Override
    public Result read(final MerlinApp app, final String filename, final IPropertySet operationOptions)
        throws IOException, CancelledException {

        final List<EgressAgent> fileImportChildList = new ArrayList<>();
        
        // Both distributions are non-null here when the card's Finish was used, since Finish is
        // only enabled once both editors hold a value.
        final IUrn<Behavior> behDst = operationOptions.get( BEHAVIOR_PROP );
        final IUrn<OccProfile> profDst = operationOptions.get( PROFILE_PROP );

        final MerlinData md = operationOptions.get(ImportOptions.MD);

        // random seed for drawing profiles and behaviors
        long rseed = 0;
        // Without the csvimport_rseed property the seed is 0, so the same file and distributions
        // give the same draws on every run; an unparsable value prints its stack trace and keeps
        // 0.
        if ( System.getProperty("csvimport_rseed") != null ) {
            try { rseed = Long.parseLong( System.getProperty("csvimport_rseed") ); } catch (final RuntimeException ignoreBadFormat) { ignoreBadFormat.printStackTrace(); }
        }
        final Random rand = new Random(rseed);
        
        
        // read and parse file
        try (BufferedReader fin = new BufferedReader(new FileReader(filename));) {
            for (String line = fin.readLine(); line != null; line = fin.readLine())
            {
                // Only the first three fields are used, as x, y and z; any later fields are
                // ignored.
                final List<String> lineFields = CSVLineParser.parse(line, ", ", "");
                // A line that fails, such as a text header or one with fewer than three fields,
                // throws inside this try, has its stack trace printed and is skipped while the
                // remaining lines are still read.
                try {
                    final Point3d loc = new Point3d(
                            Double.parseDouble(lineFields.get(0)),
                            Double.parseDouble(lineFields.get(1)),
                            Double.parseDouble(lineFields.get(2))
                    );
                    final Behavior beh = behDst.getValue(rand);
                    // Each agent gets its own new OccProfile built from the drawn one.
                    final OccProfile prof = new OccProfile(profDst.getValue(rand));
                    final EgressAgent agent = new EgressAgent(prof, beh);
                    agent.setLocation( new OccLocation( loc ) );
                    // nextName is called once per accepted line, so skipped lines use up no names.
                    agent.setName(md.occNameGen.nextName(true));
                    fileImportChildList.add(agent);
                    
                } catch (final RuntimeException skipInvalidLine) {
                    skipInvalidLine.printStackTrace();
                }
            }
        }
        // Result.EMPTY has an empty root and no extra objects, so Import.open leaves the model
        // unchanged.
        if (fileImportChildList.isEmpty()) {
            // explicitly return nothing
            return Result.EMPTY; 
        }

        // make top level obj for data
        final EgressAgentComp fileImport = new EgressAgentComp( Intl.intl("Imported Occupants") );
        fileImport.addAll( fileImportChildList );
        
        // The root is an empty composite; the pair asks Import.open to insert the agent composite
        // into md.agents, record its undo entry and select it.
        return new Result (new GeomComposite(""), new Pair<GeomComposite<?>, ICompElement>(md.agents, fileImport));
    }

    /**
     * Sole wizard card for this importer, with one distribution editor over the model's profiles
     * and one over its behaviors.
     */
    private static class AgentPositionsImportCard extends AWizardCard<IPropertySet>
    {
        private final DistributionEditor<OccProfile> d_profileDistEd;
        private final DistributionEditor<Behavior> d_behaviorDistEd;

        public AgentPositionsImportCard(final MerlinData md) {
            super(Intl.intl("Import occupants from CSV positions."));
            
            // components
            d_profileDistEd = new DistributionEditor<>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
            d_behaviorDistEd = new DistributionEditor<>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);

            // layout
            final GridBagHelper helper = new GridBagHelper(this, true);
            
            helper.addRow(Intl.intl("Profile:"), d_profileDistEd, GridBagHelper.REMAINING, 1d);
            helper.addRow(Intl.intl("Behavior:"), d_behaviorDistEd, GridBagHelper.REMAINING, 1d);
            
            helper.finalizeRows();
        }
        
        @Override
        public boolean isActionEnabled(final IPropertySet state, final int actionMask) {
            // Finish requires both distributions; Next is never enabled, since no card follows.
            final boolean hasAllRequiredOpts = (d_profileDistEd.getValue() != null) && (d_behaviorDistEd.getValue() != null);
            boolean enabled;
            switch ( actionMask ) {
            case FINISH: enabled = hasAllRequiredOpts; break;
            case CANCEL: enabled = true; break;
            default: enabled = false;
            }

            return enabled;
        }
        
        @Override
        public AWizardCard<?> getNext() {
            return null;
        }

        @Override
        public void cancel() {
        }
        
        @Override
        public void initFrom(final IPropertySet state) {
            // Only non-null stored values are pushed into the editors; otherwise they keep the
            // state they were constructed with.
            if ( state.get( PROFILE_PROP ) != null ) d_profileDistEd.setValue( state.get( PROFILE_PROP ) );
            if ( state.get( BEHAVIOR_PROP ) != null ) d_behaviorDistEd.setValue( state.get( BEHAVIOR_PROP ) );
        }
        @Override
        public void saveTo( final IPropertySet state ) {
            // Saves both choices, possibly null, for read to draw from.
            state.set( PROFILE_PROP, d_profileDistEd.getValue() );
            state.set( BEHAVIOR_PROP, d_behaviorDistEd.getValue() );
        }
        
    }
}
