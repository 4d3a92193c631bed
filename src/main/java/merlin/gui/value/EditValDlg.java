package merlin.gui.value;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;

import thunderheadeng.gui.guiDialog;

/**
 * A dialog that edits a value with an editor.
 */
public class EditValDlg<T> extends guiDialog
{
    private final IValEditor<T> d_editor;

    public EditValDlg(Window owner, String title, IValEditor<T> editor)
    {
        super(owner, title, 9);
        d_editor = editor;
        getDialogPane().add(editor.getComponent());
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the dialog with the given value.
     *
     * @return the edited value, or null if the user cancelled
     */
    public T edit(T value)
    {
        d_editor.setValue(value);
        if (doModal() != 1)
            return null;
        return d_editor.getValue();
    }

    /** Tells the user why an entry is not valid. */
    public static void showInvalidEntryMessage(Component parent, String message)
    {
        JOptionPane.showMessageDialog(parent == null ? null : SwingUtilities.getWindowAncestor(parent), message,
                Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
    }
}
