package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * a simple listener that if it gets an action performed will create a new
 * element with the given creator.
 * 
 * @param <T>
 *            the type of object this creator makes
 */
public class NewActionListener<T extends ICompElement> implements
		ActionListener {

	/** the object which is controlled by this object */
	private final NewObject<T> d_newObj;

	/**
	 * @param newObj
	 */
	public NewActionListener(NewObject<T> newObj) {
		d_newObj = newObj;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The anonymous op captures this final copy of the creator.
		final NewObject<T> obj = d_newObj;
		AMerlinOp op = new AMerlinOp() {

			@Override
			public void run(MerlinApp app, MerlinData data) {
				obj.add(app, data, false);
			}
		};
		// Creation is wrapped in an AMerlinOp and run through UIHook with the event's source
		// component and the WAIT option.
		UIHook.run(UIHook.getComponent(e), "NewAction", op, UIHook.WAIT);
	}
}
