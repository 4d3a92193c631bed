package merlin.actions;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;

/**
 * Creates a new named object (e.g. a profile or a vehicle shape) in its group
 * of the model, as an undoable change, and can open its editing dialog.
 */
public class NewObject<T extends ICompElement> extends AMerlinOp
{
    private final Class<T> d_class;
    private final Function<MerlinData, ? extends Composite<?>> d_getRoot;
    private final Function<MerlinData, ? extends INameGenerator> d_getNameGen;
    private final BiConsumer<EditObjects.CompositeManager<T>, T> d_createDlg;
    private final String d_label;
    private final Object d_nameProp;
    private final Class<? extends Composite> d_groupClass;
    private final Function<MerlinData, T> d_creator;

    /**
     * @param getRoot the group of the model that holds objects of this type
     * @param getNameGen names the new objects
     * @param createDlg opens the editing dialog for an object
     * @param label names the change (e.g. "New Profile")
     * @param nameProp the property holding an object's name
     * @param groupClass the type of group nodes that may hold these objects:
     *        a selected one receives the new object
     * @param creator makes a new object with default values
     */
    public NewObject(Class<T> cls, Function<MerlinData, ? extends Composite<?>> getRoot,
            Function<MerlinData, ? extends INameGenerator> getNameGen,
            BiConsumer<EditObjects.CompositeManager<T>, T> createDlg, String label, Object nameProp,
            Class<? extends Composite> groupClass, Function<MerlinData, T> creator)
    {
        d_class = cls;
        d_getRoot = getRoot;
        d_getNameGen = getNameGen;
        d_createDlg = createDlg;
        d_label = label;
        d_nameProp = nameProp;
        d_groupClass = groupClass;
        d_creator = creator;
    }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        add(app, data, true);
    }

    /**
     * Adds a new object.
     *
     * @param showDialog if true, opens the editing dialog on the new object
     * @return the new object
     */
    public T add(MerlinApp app, MerlinData data, boolean showDialog)
    {
        T obj = d_creator.apply(data);
        Composite<?> parent;
        data.beginWrite();
        try
        {
            INameGenerator names = d_getNameGen.apply(data);
            obj.setProperty(d_nameProp, names.getCurrentName());
            names.nextName();
            parent = d_getRoot.apply(data);
            Set<? extends Composite> groups = data.selection.getSelected(d_groupClass);
            if (groups.size() == 1 && parent.containsDeep(groups.iterator().next()))
                parent = groups.iterator().next();
            Undo.begin(d_label);
            AddObject.add(data, parent, parent.getMembers().size(), new ICompElement[] { obj });
            Undo.end(data);
        }
        finally
        {
            data.endWrite();
        }
        if (showDialog)
            EditObjects.editObject(app, data, obj, d_nameProp, d_getRoot.apply(data), d_createDlg, d_class);
        return obj;
    }
}
