package merlin.actions.importgeom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Contract for one file format. Import.run calls these in order: getFileFilters,
 * initDefaultOptions (once per importer and extension), getCard, read. cleanup is called in a
 * finally block on every exit after the importer is chosen.
 */
public interface IImporter
{

    /** Result returned by import operations. */
    class Result {
        /**
         * Shared result with an empty root and no extra objects. Import.open treats it as "nothing
         * imported" and returns true without changing the model.
         */
        public static final Result EMPTY = new Result(new GeomComposite<>(""));

        /** Root composite that should be added to the 3d scene. */
        public final GeomComposite<?> root;
        /** additional objects: the second element of each pair is inserted into the first.
            (e.g. agents into the agents group). */
        public final List<Pair<GeomComposite<?>, ICompElement>> additionalObjs;

        @SafeVarargs
        public Result(final GeomComposite<?> root, final Pair<GeomComposite<?>, ICompElement> ... additionalObjs) {
            this.root = root;
            // Copied into an ArrayList because Arrays.asList is fixed-size. With no pairs given,
            // the list is empty.
            this.additionalObjs = new ArrayList<>(Arrays.asList(additionalObjs));
        }
    }

    /** Get list of file filters. */
    String[] getFileFilters();

    /** Initialize the default import options. */
    void initDefaultOptions(final MerlinData md, final String fileExtension, final IPropertySet operationOptions);

    /** Get the starting card for the custom importer options. */
    AWizardCard<IPropertySet> getCard(final IPropertySet operationOptions);

    /** Perform data import. */
    Result read(final MerlinApp app, final String path, final IPropertySet operationOptions)
        throws IOException, CancelledException;

    /** Do any cleanup related to the operation. */
    void cleanup(IPropertySet operationOptions);

}
