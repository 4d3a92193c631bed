package merlin.gui;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.StringTokenizer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.gui.dialogs.AFindDlg;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Filters;

/**
 * Allows finding of composite elements by their name or number of triangles.
 * Assumes partial names to search for and does not distinguish upper and
 * lower case text.
 */
public class PthFindDlg extends AFindDlg<ICompElement, MerlinData>
{
    public PthFindDlg(Window owner, MerlinData data)
    {
        super(owner, data);
    }

    public void perform(final guiComboBox<String> findFld, final guiLabel message, final ActionAfterQuery action)
    {
        UIHook.run(this, "Find", new AMerlinOp()
        {
            public void run(MerlinApp app, MerlinData domain)
            {
                PthFindDlg.this.run(findFld, message, action);
            }
        }, 0);
    }

    protected Collection<ICompElement> find(final String strToFind)
    {
        if(strToFind.trim().isEmpty())
            return Collections.emptySet();

        final Deque<ICompElement> objs = new ArrayDeque<ICompElement>();
        final Predicate<ICompElement> filter = getObjFilter(strToFind);
        final MerlinData data = getDomain();

        // find all occurrences in building and other trees
        for(Object base : EntryPointFactory.get(data).tvEntryPoint.getChildren(data, data))
        {
            if(base instanceof Composite)
                objs.addAll(PthFindDlg.find(filter, (Composite<? extends ICompElement>)base));
        }
        return objs;
    }

    protected void selectNext()
    {
        if(!getIterator().hasNext())
            return;

        getDomain().beginWrite();
        try
        {
            getDomain().selection.set(new Object[] { getIterator().next() });
        }
        finally
        {
            getDomain().endWrite();
        }
        showSelectionInTree();
    }

    protected void selectAll()
    {
        getDomain().beginWrite();
        try
        {
            getDomain().selection.set(getSelection());
        }
        finally
        {
            getDomain().endWrite();
        }
        showSelectionInTree();
    }

    /**
     * Finds all members of the given composite, at any depth, that match
     * the given filter.
     * 
     * @param pred The filter to apply.
     * @param parent Parent composite to search
     * @return All matching composite elements; empty if none match.
     */
    private static Collection<ICompElement> find(Predicate<ICompElement> pred, Composite<? extends ICompElement> parent)
    {
        return parent.getDeepMembers().stream()
            .filter(pred)
            .collect(Collectors.toList());
    }

    /**
     * Returns a criteria for filtering matching objects.
     * Objects match by name or by a triangle count expression
     * "numtris &lt;op&gt; &lt;value&gt;" where op is ==, &gt;, &lt;, &gt;= or &lt;=.
     * An expression that cannot be parsed matches no objects by triangle count.
     * 
     * @param value The text to match against.
     * @return The combined criteria.
     */
    private static Predicate<ICompElement> getObjFilter(final String value)
    {
        return Filters.or(
            Filters.or(
                Filters.rejectAll(), getNameFilter(value)),
            getNumTrisFilter(value)
            );
    }

    private static Predicate<ICompElement> getNameFilter(final String value)
    {
        final String filter = value.toLowerCase();
        return new Predicate<ICompElement>()
        {
            public boolean test(ICompElement part)
            {
                return part.getName().toLowerCase().contains(filter);
            }
        };
    }

    private static Predicate<ICompElement> getNumTrisFilter(final String value)
    {
        // expected format is "numtris <op> <value>"
        if(!value.toLowerCase().startsWith("numtris"))
            return Filters.rejectAll();

        StringTokenizer st = new StringTokenizer(value, " ");
        if(st.countTokens() != 3)
            return Filters.rejectAll();

        st.nextToken();

        // funct picks comparison
        final IntPredicate funct;
        switch(st.nextToken())
        {
        case ">":
            funct = (i) -> i > 0;
            break;
        case ">=":
            funct = (i) -> i >= 0;
            break;
        case "<":
            funct = (i) -> i < 0;
            break;
        case "<=":
            funct = (i) -> i <= 0;
            break;
        case "==":
            funct = (i) -> i == 0;
            break;
        default:
            return Filters.rejectAll();
        }

        final int comparison;
        String compText = st.nextToken();
        try
        {
            comparison = Integer.parseInt(compText.trim());
        }
        catch(Throwable t)
        {
            return Filters.rejectAll();
        }

        return new Predicate<ICompElement>()
        {
            public boolean test(ICompElement part)
            {
                if(!(part instanceof IMerlinGeomSrc))
                    return false;

                return funct.test(((IMerlinGeomSrc)part).getGeom().getNumPrims(1) - comparison);
            }
        };
    }

    private static void showSelectionInTree()
    {
        Runnable event = () -> {
            MerlinApp app = MerlinApp.getApp();
            if(app != null)
                app.getTreeView().showCurrentSelection();
        };
        EventQueue.invokeLater(event);
    }
}
