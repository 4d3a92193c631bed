// Stand-in for Thunderhead Engineering's thunderheadeng.gui library (not available): modal dialogs that ask for one value.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/** Each returns the entered value, or null if the user cancelled. They may be called from any thread. */
public class guiInputDlg {
	public static Double getDouble(Component parent, String title, String prompt, DoubleVR range, double init) {
		return ask(parent, title, prompt, () -> new guiDoubleField(init, range));
	}

	public static UnitDouble getUnitDouble(Component parent, String title, String prompt, UnitDouble init) {
		return getUnitDouble(parent, title, prompt, UnitDoubleVR.unbounded(), init);
	}

	public static UnitDouble getUnitDouble(Component parent, String title, String prompt, UnitDoubleVR range, UnitDouble init) {
		return ask(parent, title, prompt, () -> new guiUnitDoubleField(init, range));
	}

	private interface FieldMaker<T> {
		guiValueField<T> make();
	}

	private static <T> T ask(Component parent, String title, String prompt, FieldMaker<T> maker) {
		AtomicReference<T> result = new AtomicReference<>();
		Runnable r = () -> {
			Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
			guiDialog dlg = new guiDialog(owner, title, 9);
			guiValueField<T> fld = maker.make();
			fld.setColumns(12);
			guiPanel pane = dlg.getDialogPane();
			pane.setLayout(new BorderLayout(0, 6));
			pane.add(new JLabel(prompt), BorderLayout.NORTH);
			pane.add(fld, BorderLayout.CENTER);
			if (dlg.doModal() == 1)
				result.set(fld.getValue());
		};
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			try {
				EventQueue.invokeAndWait(r);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			}
		}
		return result.get();
	}
}
