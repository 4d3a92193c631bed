/*
 * Shows the current wait-until source as a one-line HTML link. When the link is clicked while the
 * panel is enabled, a modal dialog opens with a WaitSrcEditorPnl that offers all three kinds of
 * source. The panel's value is replaced only when the dialog returns 1. The link text comes from
 * guiWaitSrcUtil.format and is shortened to fit 100 by the current font metrics. When the text is
 * cut, the full text becomes the tooltip.
 */
package merlin.mv.gui.behaviors;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.guiUtil;
import merlin.gui.value.AValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;

/**
 * Simple value editor for selecting wait times.
 */
public class WaitUntilSrcPnl extends AValEditor<IWaitUntilSrc> {

	private final String d_name;
	private final JEditorPane d_editor;

	public WaitUntilSrcPnl(final String name) {
		super(IWaitUntilSrc.class);
		d_name = name;
		d_editor = guiUtil.newHTMLLabel();
		d_editor.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED &&
					d_editor.isEnabled()) editWaitSrc();
		});
		final GridBagHelper gbl = new GridBagHelper(this, false);
		gbl.addRow(d_editor);
		gbl.finalizeRows();
		// Renders the starting value so that the link has text before any edit.
		loadValue(getValue());
	}

	/**
	 * Does nothing, so a caller's layout helper does not place this panel.
	 */
	@Override
	public void add(final GridBagHelper gbl) {}

	private void editWaitSrc() {
		final WaitSrcEditorPnl editorPnl = new WaitSrcEditorPnl(1);
		final guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this),
				d_name, 9);
		final GridBagHelper gbl = new GridBagHelper(dlg.getDialogPane());
		gbl.addRow(editorPnl);
		gbl.finalizeRows();
		// The dialog starts from the current value, so cancelling leaves it unchanged.
		editorPnl.setValue(getValue());
		if (dlg.doModal() == 1) {
			setValue(editorPnl.getValue());
		}
	}

	@Override
	protected void loadValue(final IWaitUntilSrc value) {
		final FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		final String fullText = format(value, true);
		final String text = guiUtil.shorten(fullText, 100, fm);
		final String s = "<html><a href=\"blank\">" + text + "</a></html>";
		d_editor.setText(s);
		if (!fullText.equals(text)) {
			d_editor.setToolTipText(fullText);
		} else {
			d_editor.setToolTipText(null);
		}
		// Every load, including the one in the constructor, marks the editor as modified.
		setModified(true);
		revalidate();
	}

	@Override
	protected IWaitUntilSrc saveValue() {
		// The value changes only through setValue from the dialog, so the stored value is returned
		// as is.
		return getValue();
	}

	public static String format(final IWaitUntilSrc v, final boolean isModel) {
		return guiWaitSrcUtil.format(v, isModel);
	}
}
