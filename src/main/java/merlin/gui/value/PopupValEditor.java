package merlin.gui.value;

import java.awt.Window;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import merlin.Intl;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;

/**
 * Shows a value as text (a link or a button) and edits it in a dialog that
 * holds another editor.
 */
public class PopupValEditor<T> extends AValEditor<T>
{
    /** How the value shows: as a link in HTML text or on a button. */
    public enum Mode
    {
        HTML, BUTTON
    }

    private final String d_name;
    private final Supplier<? extends IValEditor<T>> d_editorFactory;
    private final Function<T, String> d_format;
    private final Mode d_mode;
    private final JButton d_button;
    private final JEditorPane d_html;

    /**
     * @param name title of the editing dialog
     * @param editorFactory makes the editor shown in the dialog
     * @param format the text (HTML) shown for a value
     */
    public PopupValEditor(Mode mode, Class<T> type, String name, Supplier<? extends IValEditor<T>> editorFactory,
                          Function<T, String> format)
    {
        super(type);
        d_mode = mode;
        d_name = name;
        d_editorFactory = editorFactory;
        d_format = format;
        GridBagHelper h = new GridBagHelper(this, false);
        if (mode == Mode.BUTTON) {
            d_button = new JButton();
            d_button.addActionListener(e -> editValue());
            d_html = null;
            h.addRow(d_button);
        }
        else {
            d_button = null;
            d_html = guiUtil.newHTMLLabel();
            d_html.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && isEnabled())
                    editValue();
            });
            h.addRow(d_html);
        }
        h.finalizeRows();
        loadValue(null);
    }

    @Override
    public void add(GridBagHelper helper)
    {
        helper.add(this, 1.0);
    }

    /**
     * Edits the value in a dialog.
     *
     * @return false if the user cancelled
     */
    public boolean editValue()
    {
        Window owner = SwingUtilities.getWindowAncestor(this);
        EditValDlg<T> dlg = new EditValDlg<T>(owner, d_name, d_editorFactory.get());
        T value = dlg.edit(getValue());
        if (value == null)
            return false;
        setValue(value);
        return true;
    }

    @Override
    protected void loadValue(T value)
    {
        String text = value != null ? d_format.apply(value) : Intl.intl("&lt;mixed&gt;");
        if (d_mode == Mode.BUTTON)
            d_button.setText("<html>" + text + "</html>");
        else
            d_html.setText("<html><a href=\"edit\">" + text + "</a></html>");
    }

    @Override
    protected T saveValue()
    {
        return getValue();
    }
}
