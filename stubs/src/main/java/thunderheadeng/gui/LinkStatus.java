// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): enables components only while the buttons they are linked to are selected and enabled.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * A component linked to several buttons is enabled only when all of them are selected and enabled.
 * Panels are enabled or disabled with everything inside them.
 */
public class LinkStatus {
	private static final Map<Component, List<AbstractButton>> s_controllers = new WeakHashMap<>();
	private static final Map<AbstractButton, List<Component>> s_linked = new WeakHashMap<>();

	/** Links the components (or value fields) to the button. */
	public static void link(AbstractButton button, Object... comps) {
		List<Component> linked = s_linked.get(button);
		if (linked == null) {
			linked = new ArrayList<>();
			s_linked.put(button, linked);
			final List<Component> l = linked;
			button.addItemListener(e -> l.forEach(LinkStatus::apply));
			button.addPropertyChangeListener("enabled", e -> l.forEach(LinkStatus::apply));
		}
		for (Object o : comps) {
			Component c = (Component) o;
			linked.add(c);
			s_controllers.computeIfAbsent(c, k -> new ArrayList<>()).add(button);
			apply(c);
		}
	}

	/** Links the components to the button, in addition to the buttons they are already linked to. */
	public static void link2(AbstractButton button, Object... comps) {
		link(button, comps);
	}

	private static boolean allowed(Component c) {
		List<AbstractButton> ctrls = s_controllers.get(c);
		if (ctrls != null)
			for (AbstractButton b : ctrls)
				if (!b.isSelected() || !b.isEnabled())
					return false;
		return true;
	}

	private static void apply(Component c) {
		boolean enabled = allowed(c);
		for (Container p = c.getParent(); p != null && enabled; p = p.getParent())
			enabled = allowed(p);
		setEnabled(c, enabled);
	}

	private static void setEnabled(Component c, boolean enabled) {
		boolean on = enabled && allowed(c);
		c.setEnabled(on);
		if (c instanceof JPanel || c instanceof JScrollPane || c instanceof JViewport)
			for (Component child : ((Container) c).getComponents())
				setEnabled(child, on);
	}
}
