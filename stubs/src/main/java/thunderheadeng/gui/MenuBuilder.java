// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): collects actions, headings and separators and builds a menu of them.
package thunderheadeng.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/** Selectable actions become check box items; mutually exclusive ones radio button items. */
public class MenuBuilder {
	private final List<Supplier<List<Component>>> d_items = new ArrayList<>();

	public void add(Action action) {
		d_items.add(() -> {
			List<Component> l = new ArrayList<>();
			l.add(action instanceof SelectableAction ? new JCheckBoxMenuItem(action) : new JMenuItem(action));
			return l;
		});
	}

	/** Adds a heading (not an item). */
	public void add(String heading) {
		d_items.add(() -> {
			List<Component> l = new ArrayList<>();
			JLabel lbl = new JLabel(heading);
			lbl.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
			l.add(lbl);
			return l;
		});
	}

	public void addSeparator() {
		d_items.add(() -> {
			List<Component> l = new ArrayList<>();
			l.add(new JPopupMenu.Separator());
			return l;
		});
	}

	/** Adds the actions as radio button items of which one is selected. */
	public void addMutuallyExclusive(SelectableAction[] actions) {
		d_items.add(() -> {
			List<Component> l = new ArrayList<>();
			ButtonGroup group = new ButtonGroup();
			for (SelectableAction a : actions) {
				JRadioButtonMenuItem mi = new JRadioButtonMenuItem(a);
				group.add(mi);
				l.add(mi);
			}
			return l;
		});
	}

	public JMenu buildMenu(String name) {
		JMenu menu = new JMenu(name);
		for (Supplier<List<Component>> s : d_items)
			for (Component c : s.get())
				menu.add(c);
		return menu;
	}
}
