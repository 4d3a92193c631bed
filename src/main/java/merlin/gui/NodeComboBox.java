/*
 * Combo box that shows a NodeComboModel's nodes as an indented tree. Selection is read and set in
 * terms of the wrapped nodes, not the CompositeItem entries. The renderer indents each entry by
 * its depth and applies the shared node decoration.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.NodeComboModel.CompositeItem;

import thunderheadeng.gui.guiComboBox;

public class NodeComboBox<T extends IMerlinObj> extends guiComboBox<Object>
{
	public NodeComboBox(NodeComboModel<T> model)
	{
		super(model);
		setRenderer(new CompositeListRenderer());
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension prefSize = super.getPreferredSize();

		// A minimum width of 150 pixels keeps a short or empty list usable.
		if (prefSize.width < 150)
			prefSize.width = 150;
		return prefSize;
	}

	public T getSelectedNode()
	{
		// NodeComboModel only accepts CompositeItem as its selection, so the selected item is
		// either one of those or null.
		CompositeItem<T> choice = (CompositeItem<T>) getSelectedItem();
		return (choice != null) ? choice.composite : null;
	}

	public void setSelectedNode(T node)
	{
		((NodeComboModel<T>) getModel()).setSelectedNode(node);
	}

	private static class CompositeListRenderer extends DefaultListCellRenderer
	{
		private static final int OFFSET = 16;   // number of pixels for indentation

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Component values are returned unchanged, with no decoration or indent.
			if (value instanceof Component)
				return (Component) value;

			MerlinData mediator = MerlinApp.getApp().getData();
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof CompositeItem)
			{
				CompositeItem item = (CompositeItem) value;

				guiUtil.decorateCellRenderer(mediator, item.composite, label, isSelected, cellHasFocus);
				// Left padding is the decorated label's own left inset plus 16 pixels per level,
				// so depth 2 adds 32 pixels.
				label.setBorder(BorderFactory.createEmptyBorder(0, label.getInsets().left +
						(item.depth * OFFSET), 0, 0));
			}
			return label;
		}
	}
}
