/*
 * Asks the user for a behavior name and adds a behavior with that name and a GotoExits action to
 * the end of the model's behaviors, as one undoable change. Existing names are read under a read
 * lock and compared in lower case. The proposed name is the first one from the generator that no
 * behavior uses. The dialogs run through data.ui outside any lock. An empty or already used name
 * shows a warning and adds nothing.
 */
package merlin.actions;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.SequentialNameGen;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;

/**
 * The operation that adds a behavior of the name that the user enters; it goes
 * to any exit, and is selected so that actions can be added to it.
 */
public class NewBehavior extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new NewBehavior(),
            Intl.intl("New &Behavior...,-,Add a behavior,Add a behavior that occupants can follow"));

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        // Deep members, so behaviors inside nested groups count too; lower-casing makes
        // "Behavior2" clash with "behavior2".
        Set<String> names = new HashSet<String>();
        data.beginRead();
        for (Behavior b : data.behaviors.getDeepMembers(Behavior.class))
            names.add(b.getName().toLowerCase());
        data.endRead();

        SequentialNameGen gen = new SequentialNameGen(Intl.intl("Behavior"), 2);
        String def = gen.nextName();
        while (names.contains(def.toLowerCase()))
            def = gen.nextName();
        // A final copy of def, because the lambda needs an effectively final value.
        final String init = def;
        String entered = data.ui(() -> (String) JOptionPane.showInputDialog(app.getMainFrame(), Intl.intl("Name:"),
                Intl.intl("New Behavior"), JOptionPane.PLAIN_MESSAGE, null, null, init));
        // A null result ends the op with no change.
        if (entered == null)
            return;
        // Trimmed, so a name of only spaces counts as empty.
        final String name = entered.trim();
        if (name.isEmpty() || names.contains(name.toLowerCase())) {
            data.ui(() -> JOptionPane.showMessageDialog(app.getMainFrame(), name.isEmpty()
                    ? Intl.intl("Please enter a name for the behavior.")
                    : String.format(Intl.intl("The name \"%s\" is already in use."), name),
                    Intl.intl("New Behavior"), JOptionPane.WARNING_MESSAGE));
            return;
        }

        data.beginWrite();
        try
        {
            Undo.begin(Intl.intl("New Behavior"));
            // The member count as index appends the behavior after the existing top-level members.
            AddObject.add(data, data.behaviors, data.behaviors.getMembers().size(),
                    new ICompElement[] { new Behavior(name, new GotoExits()) });
            Undo.end(data);
        }
        finally
        {
            data.endWrite();
        }
    }
}
