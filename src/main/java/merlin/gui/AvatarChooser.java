package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;

import thunderheadeng.gui.FilteredIcon;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ImageFilterToBufferedImageOp;
import thunderheadeng.gui.NoIcon;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Dialog for choosing one or more 3D models, each shown as an image button.
 */
public class AvatarChooser extends guiDialog implements ComponentListener {

	/**
	 * Every preview image is scaled to this height; the placeholder icon for the hidden entry is
	 * half this wide.
	 */
	private static final int IMAGE_HEIGHT = 200;
	
	/** The panel with the image buttons. */
	private guiPanel d_selectorPanel;
	
	/** Click to deselect all models. */
	private JButton d_btnClearAll;
	
	private guiLabel d_info;
	
	/** The size of one of our buttons. */
	private Dimension d_szBtn;
	
	/** Horizontal padding between buttons. */
	private int d_hgap;
	
	/** Vertical padding between buttons. */
	private int d_vgap;
	
	/** Map of models to their buttons. */
	private Map<IAvatar, ModelImageButton> d_buttonMap;
	
	/** True if the button images have been loaded. */
	private boolean d_loaded;
	
	/** Minimum number of models that the user must select. */
	private final int d_min;
	
	/** The maximum number of models to return. Will always be at least 1. */
	private final int d_max;
	
	/** The button group - only used in single-select mode. */
	private final ButtonGroup d_btnGroup;
	
	/** Our scroller. */
	private final JScrollPane d_imageScroll;
	
	/** The value we are editing. */
	private Property<IUrn<IAvatar>> d_loadedValue;
	
	/** True if the user has changed the selection. */
	private boolean d_modified = false;

	/**
	 * Requires min <= max and max >= 1. A max of 1 gives single-select mode with a button group.
	 * If min is 0 the dialog starts with nothing selected; otherwise the first min avatars in
	 * iteration order are preselected.
	 */
	public AvatarChooser(Window owner, int min, int max, Collection<? extends IAvatar> avatars) {
		
		super(owner, Intl.intl("3D Model"), 9);

		assert min <= max;
		assert max >= 1;
		
		d_min = min;
		d_max = max;
		d_btnGroup = new ButtonGroup();
		d_loaded = false;
		d_szBtn = null;
		
		d_hgap = 6;
		d_vgap = 4;
	
		d_buttonMap = new LinkedHashMap<IAvatar, ModelImageButton>();
		d_selectorPanel = new guiPanel(new WrapLayout(FlowLayout.LEFT, d_hgap, d_vgap));
		for (IAvatar avatar : avatars) {
			ModelImageButton btn = newBtn(avatar);
			d_buttonMap.put(avatar, btn);
			d_selectorPanel.add(btn);
			// The first button's size is taken before any image is loaded, so it reflects the text
			// only.
			if (d_szBtn == null) {
				d_szBtn = btn.getPreferredSize();
			}
				
			// register with our button group if we are in single-select mode
			if (d_max == 1) {
				d_btnGroup.add(btn);
			} else {
				d_btnGroup.remove(btn);
			}
		}
		
		// With no avatars, the size comes from a hidden-entry button that is never added to the
		// panel.
		if (avatars.isEmpty()) {
			d_szBtn = newBtn(null).getPreferredSize();
		}
		
		String tip;
		if (d_max == 1) {
			tip =  Intl.intl("Select a 3D model.");
		} else {
			tip =  Intl.intl("Click to enable or disable 3D models.");
		}
		d_info = new guiLabel(tip);
		
		d_btnClearAll = new JButton(new ClearAllAction());
		// Clear All is shown only in multi-select mode.
		d_btnClearAll.setVisible(d_max > 1);
		
		// This sets the current size, not the preferred size. Only the width matters here; the
		// height is fixed at 1.
		setPreferredWidth(d_selectorPanel, 640);
		setSize(640, 480);
		
		d_imageScroll = new JScrollPane(d_selectorPanel);
		d_imageScroll.getVerticalScrollBar().setUnitIncrement(16);

		guiPanel contents = getDialogPane();
		contents.setLayout(new GridBagLayout());
		GridBagUtil.add(contents, d_info, 0, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(contents, d_btnClearAll, 1, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.EAST);
		GridBagUtil.add(contents, d_imageScroll, 0, 1, 2, 1, 0, 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
	
		setResizable(true);
		addComponentListener(this);
		
		// If min > 0 and there are no avatars, setValue is never called, so getValue returns null
		// until the user changes something.
		if (min == 0) {
			setValue(Property.of(new Urn<IAvatar>(new IAvatar[0])));
		} else if (!avatars.isEmpty()) {
			Iterator<? extends IAvatar> itr = avatars.iterator();
			List<IAvatar> values = new ArrayList<>();
			// Math.min keeps the iterator from running past the end when there are fewer avatars
			// than min.
			for (int i = 0; i < Math.min(min, avatars.size()); i++) {
				values.add(itr.next());
			}
			setValue(Property.of(new Urn<IAvatar>(values)));
		}
		
	}
	
	private void setPreferredWidth(Component comp,  int width) {
		comp.setSize(new Dimension(width, 1));
	}
	
	@Override
	public boolean validateData(boolean ok, boolean apply) {
		boolean valid = super.validateData(ok, apply);
		if (!valid) {
			return false;
		}
		List<IAvatar> models = getSelectedModels();
		if (models.size() < d_min) {
			String msg;
			if (d_min == 1) {
				msg = Intl.intl("Select at least one 3D model.");
			} else {
				msg = String.format(Intl.intl("Select at least %d 3D models."), d_min);
			}
			showMessageBox(msg);
			return false;
		}
		return true;
	}
	
	/**
	 * Keeps the given value so it can be returned unchanged if the user does nothing. The modified
	 * flag is cleared last because selectModels changes the buttons.
	 */
	public void setValue(Property<IUrn<IAvatar>> value) {
		d_loadedValue = value;
		Set<IAvatar> set = new HashSet<>();
		// A mixed (non-uniform) value selects nothing.
		if (value.isUniform()) {
			value.get().getUnique(set);
		}
		selectModels(set);
		setModified(false);
	}
	
	private void selectModels(Set<? extends IAvatar> sel) {
		// Single-select keeps one element, and which one depends on HashSet iteration order.
		if (d_max == 1 && sel.size() > 1) {
			sel = Collections.singleton(sel.iterator().next());
		}
		// A button group ignores setSelected(false) on its selected button, so clearing must go
		// through clearSelection.
		if (sel.isEmpty() && d_max == 1) {
			d_btnGroup.clearSelection();
		} else {
			for (Map.Entry<IAvatar, ModelImageButton> e : d_buttonMap.entrySet()) {
				boolean b = sel.contains(e.getKey());
				e.getValue().setSelected(b);
			}
		}
	}
	
	/**
	 * Returns the loaded value, including a mixed one, until the user changes the selection.
	 */
	public Property<IUrn<IAvatar>> getValue() {
		if (!isModified()) {
			return d_loadedValue;
		} else {
			return Property.of(new Urn<IAvatar>(getSelectedModels()));
		}
	}
	
	/**
	 * Results follow the order of the avatars passed to the constructor.
	 */
	private List<IAvatar> getSelectedModels() {
		List<IAvatar> rslt = new ArrayList<>();
		for (Map.Entry<IAvatar, ModelImageButton> e : d_buttonMap.entrySet()) {
			IAvatar avatar = e.getKey();
			if (e.getValue().isSelected()) {
				rslt.add(avatar);
			}
		}
		return rslt;
	}
	
	@Override
	public void setModified(boolean b) {
		d_modified = b;
		super.setModified(b);
	}
	
	@Override
	public boolean isModified() {
		return d_modified || super.isModified();
	}
	
	private ModelImageButton newBtn(IAvatar avatar) {
		ModelImageButton btn = new ModelImageButton(avatar);
		// Every click marks the dialog modified, even one that leaves the selection the same.
		btn.addActionListener((e) -> setModified(true));
		return btn;
	}
	
	/**
	 * Clear all button. 
	 */
	private class ClearAllAction extends AbstractAction {
		
		public ClearAllAction() {
			super(Intl.intl("Clear All"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			selectModels(Collections.EMPTY_SET);
			setModified(true);
		}
		
	}
	
	private static class ModelImageButton extends JToggleButton {
		
		public final IAvatar model;
		
		public ModelImageButton(IAvatar avatar) {
			super((avatar == null) ? Intl.intl("<hidden>") : avatar.getName());
			this.model = avatar;
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			// The top margin is made equal to the left margin.
			Insets ins = this.getMargin();
			ins.top = ins.left;
			setMargin(ins);
		}
		
		/**
		 * Called from a thread, this will load the avatar's image and swap it in.
		 */
		public void initImage() {
			if (model == null) {
				Function<Color, NoIcon> hiddenIcon = (color) -> new NoIcon(color, IMAGE_HEIGHT / 2, IMAGE_HEIGHT);
				Color in = Color.RED;
				Color out = new Color(thunderheadeng.gui.guiUtil.DISABLED_FILTER.filterRGB(0, 0, in.getRGB()));
				setIcons(hiddenIcon.apply(in), hiddenIcon.apply(out));
			} else {
				Image image = model.getPreviewImage();
				setImage(image);
			}
		}
		
		/**
		 * Update our icons, scaling the image to the standard height.
		 * @param image the preview image
		 */
		private void setImage(Image image) {
			int imageHeight = image.getHeight(this);
			if (imageHeight != IMAGE_HEIGHT) {
				// Scales to a height of 200 while keeping the aspect ratio, e.g. 400x100 becomes
				// 800x200.
				image = image.getScaledInstance((int) Math.round(image.getWidth(this) / (double)imageHeight * IMAGE_HEIGHT), IMAGE_HEIGHT, Image.SCALE_SMOOTH);
			}
			GrayFilter gf = getFilter();
			// A grayed copy of the image is used for the unselected state.
			Image grayImg = createImage(new FilteredImageSource(image.getSource(), gf));
			setIcons(new ImageIcon(image), new ImageIcon(grayImg));
		}

		/**
		 * Sets the icons, using a grayed copy of the icon for the unselected state.
		 * @param initialIcon
		 */
		private void setIcons(Icon initialIcon) {
			ImageFilterToBufferedImageOp op = new ImageFilterToBufferedImageOp(getFilter());
			Icon disabledIcon = new FilteredIcon(initialIcon, op);
			setIcons(initialIcon, disabledIcon);
		}
		
		/**
		 * The plain icon shows when unselected and the other when selected.
		 */
		private void setIcons(Icon on, Icon off) {
			setIcon(off);
			setSelectedIcon(on);
		}
		
		private static GrayFilter getFilter() {
			// A brightened gray at 50 percent.
			return new GrayFilter(true, 50);
		}
		
	}
	
	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// The panel width follows the dialog width so the buttons can rewrap.
		Dimension sz = getSize();
		setPreferredWidth(d_selectorPanel, sz.width);
	}

	/**
	 * To be called in a thread. Will load the images and immediately update the UI. Something
	 * may change out from under this method (e.g., our selection) but we aren't guarding
	 * for it.
	 */
	private void loadImages() {
		// Images load one after another on the background thread; Swing changes are posted to the
		// event queue below.
		for (ModelImageButton entry : d_buttonMap.values()) {
			entry.initImage();
		}
		
		// after all images have been loaded, check that all the panels are the right size
		EventQueue.invokeLater(() -> { 
			// check that our preferred width matches the width of all panels
			int actualBtnWidth = 0;
			for (ModelImageButton e : d_buttonMap.values()) {
				actualBtnWidth = Math.max(actualBtnWidth, e.getPreferredSize().width);
			}
			// All buttons are widened to the widest so that columns line up.
			for (ModelImageButton e : d_buttonMap.values()) {
				e.setPreferredSize(new Dimension(actualBtnWidth, e.getPreferredSize().height));
			}
			
			// Room for two buttons and three gaps plus insets and the scrollbar, e.g. 150*2 + 6*3
			// + 1 + 1 + 15 = 335.
			int preferredScrollpaneWidth = actualBtnWidth * 2 + d_hgap * 3 + d_imageScroll.getInsets().left + d_imageScroll.getInsets().right + d_imageScroll.getVerticalScrollBar().getWidth();
			// This only ever widens the scroll pane; pack then resizes the dialog to fit.
			if (preferredScrollpaneWidth > d_imageScroll.getPreferredSize().width) {
				d_imageScroll.setPreferredSize(new Dimension(preferredScrollpaneWidth, d_imageScroll.getSize().height));
				pack();
			}
			
			d_selectorPanel.invalidate();
			
			// now that the images are loaded, scroll to the selected button
			EventQueue.invokeLater(() -> {
				d_buttonMap.values().stream().filter(AbstractButton::isSelected).findFirst().ifPresent((c) -> {
					if (c.getParent() instanceof JComponent) {
						((JComponent)c.getParent()).scrollRectToVisible(c.getBounds());
					}
				});
			});
		});
	}

	@Override
	public void componentShown(ComponentEvent e) {
		if (!d_loaded) {
			// Images load on a new thread so the dialog can appear before they are read.
			new Thread(this::loadImages).start();
		}
	}

}
