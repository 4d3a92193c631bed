package merlin.treeview;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.UIManager;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.IUnreachable;
import merlin.gui.guiUtil;

/**
 * How a model object shows in the navigation tree: its name, icons, font,
 * whether it is shown enabled, its errors and its children.
 */
public class TVEntryPoint<T>
{
    private static final Map<Class<?>, Icon> s_icons = new HashMap<Class<?>, Icon>();

    public String getName(MerlinData data, T obj)
    {
        if (obj instanceof INamed)
            return ((INamed) obj).getName();
        return String.valueOf(obj);
    }

    /** The icon and the disabled icon. */
    public Icon[] getIcons(MerlinData data, Component comp, T obj)
    {
        Icon icon;
        synchronized (s_icons) {
            icon = s_icons.computeIfAbsent(obj.getClass(),
                    c -> guiUtil.loadMerlinIcon(c.getSimpleName().toLowerCase() + "16.png"));
        }
        return new Icon[] {icon, guiUtil.createDisabledIcon(icon, comp)};
    }

    /** The active floor shows in bold. */
    public Font getFont(MerlinData data, T obj)
    {
        Font font = UIManager.getFont("Tree.font");
        if (font != null && obj != null && obj == data.floors.getActive())
            return font.deriveFont(Font.BOLD);
        return font;
    }

    public boolean isVisible(MerlinData data, T obj)
    {
        return EntryPointFactory.get(obj).isVisible(data, obj);
    }

    /**
     * An occupant's errors: the destinations of its behavior that can not be
     * reached from where it stands.
     */
    public Collection<SimError> getErrors(MerlinData data, T obj)
    {
        if (!(obj instanceof EgressAgent))
            return Collections.emptyList();
        EgressAgent agent = (EgressAgent) obj;
        Behavior behavior = agent.getBehavior();
        IEgressComp room = agent.getRoom();
        if (behavior == null || room == null)
            return Collections.emptyList();
        List<SimError> errors = new ArrayList<SimError>();
        for (IDestinationAction action : behavior.flatten(IDestinationAction.class)) {
            IUnreachable unreachable = action.getDestination().getUnreachable(room);
            if (unreachable != null)
                errors.add(unreachable.getError(agent));
        }
        return errors;
    }

    /** The objects shown below this one in the tree. */
    public Collection<?> getChildren(MerlinData data, T obj)
    {
        if (obj instanceof Composite)
            return ((Composite<?>) obj).getMembers();
        if (obj instanceof IMerlinObj) {
            Collection<?> kids = ((IMerlinObj) obj).getChildren();
            return kids != null ? kids : Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * The model itself: the root of the tree, showing the model's groups
     * (all but the materials).
     */
    public static class Root<T> extends TVEntryPoint<T>
    {
        @Override
        public String getName(MerlinData data, T obj)
        {
            return data.filename != null ? guiUtil.getFileNameNoExt(new java.io.File(data.filename).getName())
                    : Intl.intl("untitled");
        }

        @Override
        public Collection<?> getChildren(MerlinData data, T obj)
        {
            List<Object> kids = new ArrayList<Object>(data.getChildren());
            kids.remove(data.materials);
            return kids;
        }
    }
}
