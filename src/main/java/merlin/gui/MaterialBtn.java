package merlin.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

/**
 * a button that is used to display and edit which material is currently
 * selected
 */
public class MaterialBtn extends JButton implements Modifiable, IObservable, ActionListener {

	/** if true, then the user can select no material */
	private final boolean d_allowNull;

	/** observable helper */
	private final ObservableProxy d_helper;

	/**
	 * true if the user has changed the material through the button. Setting a
	 * new material programmatically resets this to false.
	 */
	private boolean d_modified;

	/** the currently selected material */
	private WeakReference<Material> d_material;

	/**
	 * true if multiple materials are being dealt with. If this is true then
	 * {@link #d_material} is undefined
	 */
	private boolean d_multiple;

	/**
	 * @param allowNull
	 *            if true, then the material button will allow assignments to be
	 *            none.
	 */
	public MaterialBtn(boolean allowNull) {
		//size the button to fit the "multiple" label, then clear the text
		super(Intl.intl("<multiple>"));
		// Narrow the side margins to 3 before the size is measured, so the fixed width below
		// includes them.
		Insets insets = getMargin();
		setMargin(new Insets(insets.top, 3, insets.bottom, 3));
		// Freeze the preferred size while the longest label is shown, so later text changes do not
		// resize the button.
		setPreferredSize(getPreferredSize());
		setText("");

		d_allowNull = allowNull;
		// Decorate for "no material" before any material is set, matching the null reference
		// below.
		guiUtil.initButton(this, (Material) null);
		d_helper = new ObservableProxy(this);
		d_modified = false;
		d_material = new WeakReference<Material>(null);
		d_multiple = false;
		addActionListener(this);
	}

	public void addObserver(IObserver o, boolean always) {
		d_helper.addObserver(o, always);
	}

	public void deleteObserver(IObserver o) {
		d_helper.deleteObserver(o);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		// Only a change to true notifies observers; clearing the flag is silent.
		if (d_modified == modified)
			return;
		d_modified = modified;
		if (d_modified)
			d_helper.setChanged(true);
	}

	/**
	 * @return the material associated with this button
	 */
	public Material getMaterial() {
		return d_material.get();
	}

	/**
	 * set the material associated with this button
	 * 
	 * @param mat
	 */
	public void setMaterial(Material mat) {
		set(mat, false);
	}

	/**
	 * @return true if multiple different materials are shown
	 */
	public boolean isMultiple() {
		return d_multiple;
	}

	/**
	 * set that there are multiple different materials
	 */
	public void setMultiple() {
		set(null, true);
	}

	/**
	 * @param mat
	 * @param multiple
	 */
	private void set(Material mat, boolean multiple) {
		if (!isDifferent(mat, multiple))
			return;

		// A weak reference does not keep the material alive, so getMaterial can return null once
		// it is no longer referenced elsewhere.
		d_material = new WeakReference<Material>(mat);
		d_multiple = multiple;
		updateInfo();

		// Any programmatic set clears the modified flag, so actionPerformed must set the material
		// first and the flag second.
		setModified(false);
		repaint();
	}

	/**
	 * @param mat
	 * @param multiple
	 * @return true if the given state differs from the current one
	 */
	private boolean isDifferent(Material mat, boolean multiple) {
		// Materials are compared by reference, and leaving multiple mode always counts as a
		// change.
		if(multiple)
			return !d_multiple;
		return d_multiple || getMaterial() != mat;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MerlinData data = MerlinApp.getApp().getData();
		Material mat = d_material.get();
		final MaterialDlg dlg = new MaterialDlg(MerlinApp.getApp()
				.getActiveFrame(), data.materials, mat, d_allowNull);

		// Any dialog result other than 1 leaves the button unchanged.
		if (dlg.doModal() != 1)
			return;

		Material selMat = dlg.getSelectedEntry();
		// Picking the material already shown neither resets nor marks the button as modified.
		if (!isDifferent(selMat, false))
			return;
		setMaterial(selMat);
		setModified(true);
	}

	/**
	 * update the text and decoration of the button
	 */
	protected void updateInfo() {
		if (isMultiple()) {
			setText(Intl.intl("<multiple>"));
			setToolTipText(null);
		}
		else {
			setText("");
			guiUtil.initButton(this, d_material.get());
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// In multiple mode only the text label is painted.
		if (d_multiple)
			return;
		// Paint through a copy so the clip set below does not leak into the caller's Graphics; the
		// copy is disposed in finally.
		g = (g == null) ? null : g.create();
		if (g != null) {
			try {
				Dimension size = getSize();
				Insets insets = getInsets();
				// The same inset is used on all four sides, e.g. left 3 and bottom 5 on a 100x30
				// button give a 94x24 clip at (3,3).
				int offset = Math.min(insets.left, insets.bottom);
				g.setClip(offset, offset, size.width - 2 * offset, size.height
						- 2 * offset);
				guiUtil.paintComponent(this, g, getMaterial());
			}
			finally {
				g.dispose();
			}
		}
	}
}
