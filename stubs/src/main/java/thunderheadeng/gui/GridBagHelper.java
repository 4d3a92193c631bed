// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): lays components out in rows of a GridBagLayout.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

/**
 * Rows are given as a list of items. A Component (or a String, which becomes a label) starts a new
 * cell; the items after it set that cell's constraints: a Double is its x weight, an Integer its
 * column span ({@link #REMAINING} spans the rest of the row), a double[] its {x, y} weights, an
 * int[] its {column, row} spans, an {@link Anchor} or a {@link Fill} its anchor or fill. The last
 * cell of a row spans the rest of the row unless a span was given.
 */
public class GridBagHelper {
	public static final int REMAINING = GridBagConstraints.REMAINDER;
	private static final int INDENT = 18;

	public enum Anchor {
		LEFT(GridBagConstraints.WEST), CENTER(GridBagConstraints.CENTER), RIGHT(GridBagConstraints.EAST),
		TOP(GridBagConstraints.NORTH), BOTTOM(GridBagConstraints.SOUTH);

		final int value;

		Anchor(int value) {
			this.value = value;
		}
	}

	public enum Fill {
		NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL),
		VERTICAL(GridBagConstraints.VERTICAL), BOTH(GridBagConstraints.BOTH);

		final int value;

		Fill(int value) {
			this.value = value;
		}
	}

	/** Space above every row but the first. */
	public int d_rowSpace;
	/** Space left of every cell but the first of a row. */
	public int d_colSpace;

	private final Container d_cont;
	private int d_row, d_col, d_indent;
	private boolean d_weightX, d_weightY;

	public GridBagHelper(Container cont) {
		this(cont, true);
	}

	/** @param border give the container an empty border around the rows */
	public GridBagHelper(Container cont, boolean border) {
		this(cont, border, 6, 6);
	}

	public GridBagHelper(Container cont, boolean border, int colSpace, int rowSpace) {
		d_cont = cont;
		d_colSpace = colSpace;
		d_rowSpace = rowSpace;
		cont.setLayout(new GridBagLayout());
		if (border && cont instanceof JComponent && ((JComponent) cont).getBorder() == null)
			((JComponent) cont).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
	}

	private static class Cell {
		final Component comp;
		final GridBagConstraints gbc = new GridBagConstraints();
		boolean spanSet;

		Cell(Component comp) {
			this.comp = comp;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = comp instanceof AbstractButton ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
		}
	}

	private List<Cell> parse(Object[] items) {
		List<Cell> cells = new ArrayList<>();
		Cell cur = null;
		for (Object o : flatten(items)) {
			if (o == null)
				continue;
			if (o instanceof Component || o instanceof String) {
				cur = new Cell(o instanceof String ? new guiLabel((String) o) : (Component) o);
				cells.add(cur);
			} else if (cur == null) {
				throw new IllegalArgumentException("constraint before any component: " + o);
			} else if (o instanceof Double || o instanceof Float) {
				cur.gbc.weightx = ((Number) o).doubleValue();
			} else if (o instanceof Integer) {
				cur.gbc.gridwidth = (Integer) o;
				cur.spanSet = true;
			} else if (o instanceof double[]) {
				double[] w = (double[]) o;
				cur.gbc.weightx = w[0];
				if (w.length > 1)
					cur.gbc.weighty = w[1];
			} else if (o instanceof int[]) {
				int[] s = (int[]) o;
				cur.gbc.gridwidth = s[0];
				if (s.length > 1)
					cur.gbc.gridheight = s[1];
				cur.spanSet = true;
			} else if (o instanceof Anchor) {
				cur.gbc.anchor = ((Anchor) o).value;
			} else if (o instanceof Fill) {
				cur.gbc.fill = ((Fill) o).value;
			} else {
				throw new IllegalArgumentException("not a component or constraint: " + o);
			}
		}
		return cells;
	}

	/** The items with nested Object[] lists (of options) spliced in. */
	private static List<Object> flatten(Object[] items) {
		List<Object> out = new ArrayList<>();
		for (Object o : items) {
			if (o instanceof Object[])
				out.addAll(flatten((Object[]) o));
			else
				out.add(o);
		}
		return out;
	}

	private void place(List<Cell> cells) {
		for (Cell c : cells) {
			GridBagConstraints g = c.gbc;
			g.gridx = d_col;
			g.gridy = d_row;
			g.insets = new Insets(d_row > 0 ? d_rowSpace : 0, d_col == 0 ? d_indent * INDENT : d_colSpace, 0, 0);
			if (g.weighty > 0 && g.fill == GridBagConstraints.HORIZONTAL)
				g.fill = GridBagConstraints.BOTH;
			d_weightX |= g.weightx > 0;
			d_weightY |= g.weighty > 0;
			d_cont.add(c.comp, g);
			d_col += g.gridwidth > 0 ? g.gridwidth : 1;
		}
	}

	/** Adds cells to the current row without ending it. */
	public void add(Object... items) {
		place(parse(items));
	}

	/** Adds cells to the current row without ending it (same as {@link #add(Object...)}). */
	public void addCol(Object... items) {
		add(items);
	}

	/** Adds cells to the current row and ends it. */
	public void addRow(Object... items) {
		List<Cell> cells = parse(items);
		if (!cells.isEmpty() && !cells.get(cells.size() - 1).spanSet)
			cells.get(cells.size() - 1).gbc.gridwidth = REMAINING;
		place(cells);
		nextRow();
	}

	/** Adds a row whose last cell fills the width of the container. */
	public void addFilledRow(Object... items) {
		List<Cell> cells = parse(items);
		if (!cells.isEmpty()) {
			Cell last = cells.get(cells.size() - 1);
			last.gbc.fill = GridBagConstraints.BOTH;
			last.gbc.weightx = Math.max(last.gbc.weightx, 1.0);
			if (!last.spanSet)
				last.gbc.gridwidth = REMAINING;
		}
		place(cells);
		nextRow();
	}

	/** Adds an indented row. */
	public void addIdentRow(Object... items) {
		indent();
		addRow(items);
		unindent();
	}

	public void indent() {
		d_indent++;
	}

	public void unindent() {
		if (d_indent > 0)
			d_indent--;
	}

	public void nextRow() {
		d_row++;
		d_col = 0;
	}

	/** Ends the layout: fills the unused space below (and right of) the rows. */
	public void finalizeRows() {
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = d_row;
		g.gridwidth = REMAINING;
		g.weightx = d_weightX ? 0 : 1;
		g.weighty = d_weightY ? 0 : 1;
		d_cont.add(Box.createGlue(), g);
		nextRow();
	}
}
