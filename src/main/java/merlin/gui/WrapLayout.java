package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A flow layout that wraps its components as required.
 */
@SuppressWarnings("serial")
public class WrapLayout extends FlowLayout {
	private Dimension preferredLayoutSize;

	/**
	 * Constructs a new <code>WrapLayout</code> with a centered
	 * alignment and a default 5-unit horizontal and vertical gap.
	 */
	public WrapLayout() {
		super();
	}

	/**
	 * Constructs a new <code>WrapLayout</code> with the specified
	 * alignment and a default 5-unit horizontal and vertical gap.
	 * The value of the alignment argument must be one of the
	 * <code>FlowLayout</code> alignment constants.
	 * @param align the alignment value
	 */
	public WrapLayout(final int align) {
		super(align);
	}

	/**
	 * Creates a new flow layout manager with the indicated alignment
	 * and the indicated horizontal and vertical gaps.
	 * <p>
	 * The value of the alignment argument must be one of the
	 * <code>FlowLayout</code> alignment constants.
	 * @param align the alignment value
	 * @param hgap the horizontal gap between components
	 * @param vgap the vertical gap between components
	 */
	public WrapLayout(final int align, final int hgap, final int vgap) {
		super(align, hgap, vgap);
	}

	/**
	 * Returns the preferred dimensions for this layout given the
	 * <i>visible</i> components in the specified target container.
	 * @param target the component that needs to be laid out
	 * @return the preferred dimensions to lay out the
	 * subcomponents of the specified container
	 */
	@Override
	public Dimension preferredLayoutSize(final Container target) {
		return layoutSize(target, true);
	}

	/**
	 * Returns the minimum dimensions needed to layout the <i>visible</i>
	 * components contained in the specified target container.
	 * @param target the component that needs to be laid out
	 * @return the minimum dimensions to lay out the
	 * subcomponents of the specified container
	 */
	@Override
	public Dimension minimumLayoutSize(final Container target) {
		Dimension minimum = layoutSize(target, false);
		// Taking hgap+1 off the minimum width lets a container shrink below the current layout
		// width.
		minimum.width -= (getHgap() + 1);
		return minimum;
	}

	/**
	 * Returns the minimum or preferred dimension needed to layout the <i>visible</i>
	 * components contained in the specified target container.
	 * @param target the component which needs to be laid out
	 * @param preferred true for preferred size, false for minimum size
	 * @return the dimensions to lay out the
	 * subcomponents of the specified container
	 */
	private Dimension layoutSize(final Container target, final boolean preferred) {
		final Dimension dim;
		// The tree lock keeps the component list and sizes fixed while they are measured.
		synchronized (target.getTreeLock()) {
			//	Each row must fit with the width allocated to the containter.
			//	When the container width = 0, the preferred width of the container
			//	has not yet been calculated so lets ask for the maximum.
			int targetWidth = target.getSize().width;
			Container container = target;

			// Climbs to the nearest ancestor with a nonzero width. If none has one,
			// Integer.MAX_VALUE puts every component on a single row.
			while (container.getSize().width == 0 && container.getParent() != null) {
				container = container.getParent();
			}

			targetWidth = container.getSize().width;

			if (targetWidth == 0) {
				targetWidth = Integer.MAX_VALUE;
			}

			final int hgap = getHgap();
			final int vgap = getVgap();
			final Insets insets = target.getInsets();
			final int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
			// Example: width 300, no insets, hgap 5 gives maxWidth 290. Three 100-wide components
			// make a row of 100+5+100=205; the third would reach 305, so it wraps.
			final int maxWidth = targetWidth - horizontalInsetsAndGap;

			//	Fit components into the allowed width

			dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;

			final int nmembers = target.getComponentCount();

			for (int i = 0; i < nmembers; i++) {
				final Component m = target.getComponent(i);

				// Hidden components take no space and add no gap.
				if (m.isVisible()) {
					final Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

					// Can't add the component to current row. Start a new row.

					if (rowWidth + d.width > maxWidth) {
						addRow(dim, rowWidth, rowHeight);
						rowWidth = 0;
						rowHeight = 0;
					}

					// Add a horizontal gap for all components after the first
					if (rowWidth != 0) {
						rowWidth += hgap;
					}

					rowWidth += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
			}

			// The last row is always added. With no visible components the size is just the insets
			// plus two gaps each way.
			addRow(dim, rowWidth, rowHeight);
			dim.width += horizontalInsetsAndGap;
			dim.height += (insets.top + insets.bottom + (vgap * 2));
			//When using a scroll pane we need to
			//make sure the preferred size is less than the size of the
			//target containter so shrinking the container size works
			//correctly. Removing the horizontal gap is an easy way to do this.
			final Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);

			// In a valid target inside a scroll pane, the preferred width is kept below the
			// container width so the pane can shrink again.
			if (scrollPane != null && target.isValid()) {
				dim.width -= (hgap + 1);
			}
		}

		return dim;
	}

	/*
	* A new row has been completed.  Use the dimensions of this row
	* to update the preferred size for the container.
	* @param dim update the width and height when appropriate
	* @param rowWidth the width of the row to add
	* @param rowHeight the height of the row to add
	*/
	private void addRow(final Dimension dim, final int rowWidth, final int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);

		// The vertical gap goes only between rows, never above the first.
		if (dim.height > 0) {
			dim.height += getVgap();
		}

		dim.height += rowHeight;
	}
}
