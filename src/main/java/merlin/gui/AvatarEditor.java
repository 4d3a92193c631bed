/*
 * Edits an avatar selection through one HTML button whose text lists the chosen models, sorted and
 * comma-separated. Clicking the button opens an AvatarChooser, built on the first click from the
 * option bits and reused after that. Each time it opens, the chooser is given the editor's current
 * value, and the result is written back only when the modal returns 1. loadValue turns a value
 * into the button text, and saveValue hands back the editor's stored value.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.gui.value.AValEditor;
import merlin.util.BitOptions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class AvatarEditor extends AValEditor<Property<IUrn<IAvatar>>> {
	
	/** 
	 * If true, allow multiple selections. If false, only a single selection is allowed. 
	 */
	public static final int OPT_MULTI_SELECT = 1;

	/** 
	 * If true, allow null avatars. 
	 */
	public static final int OPT_NULL_AVATAR = 2;

	/** 
	 * If true, show the shape avatar. 
	 */
	public static final int OPT_SHAPE_AVATAR = 4;
	
	private final File d_modelsDir;
	private final HTMLBtn d_btn;
	private AvatarChooser d_chooser;
	private final BitOptions d_options;
	
	public AvatarEditor(File modelDir, int options) {
		// The raw cast is needed because a class literal cannot carry the IUrn type arguments.
		super((Class) IUrn.class);
		d_options = new BitOptions(options);
		d_modelsDir = modelDir;
		d_btn = new HTMLBtn("");
		d_chooser = null;
		d_btn.addActionListener((e) -> {
			// The avatar list is gathered only here, on the first click, so models added to the
			// directory later are not offered by this editor's reused chooser.
			if (d_chooser == null) {
				Window dad = null;
				if (e.getSource() instanceof Component) {
					dad = SwingUtilities.getWindowAncestor((Component)e.getSource());
				}
				List<IAvatar> avatars = new ArrayList<>();

				if (d_options.get(OPT_NULL_AVATAR)) {
					// A null entry stands for the hidden model, which the chooser shows as a
					// labelled placeholder button and the comparator puts first.
					avatars.add(null);
				}
				if (d_options.get(OPT_SHAPE_AVATAR)) {
					avatars.add(ShapeAvatar.INSTANCE);
				}
				avatars.addAll(ResourceAvatar.getValidAvatars(d_modelsDir));
				// The resulting order is null first, then the shape avatar, then the remaining
				// models by case-insensitive name.
				Collections.sort(avatars, new AvatarComparator());
				
				int min, max;
				// With min at 1, the chooser's validation refuses to close on OK with nothing
				// selected.
				min = 1;
				if (d_options.get(OPT_MULTI_SELECT)) {
					// Any max above 1 puts the chooser in multi-select mode, which shows its Clear
					// All button and skips the button group.
					max = Integer.MAX_VALUE;
				} else {
					max = 1;
				}
				d_chooser = new AvatarChooser(dad, min, max, avatars);
			}
			// The chooser is reseeded on every opening so a reused dialog reflects the current
			// value, not the last one it returned.
			d_chooser.setValue(getValue());
			if (d_chooser.doModal() == 1) {
				setValue(d_chooser.getValue());
			}
		});
		d_btn.setPreferredWidth(100);
		d_btn.setWrapEnabled(false);
		
		GridBagHelper pnl = new GridBagHelper(this);
		add(pnl);
		pnl.nextRow();
	}
	
	@Override
	public void add(GridBagHelper pnl) {
		pnl.add(d_btn, 1.0);
	}
	
	@Override
	protected void loadValue(Property<IUrn<IAvatar>> val) {
		if (val.isUniform()) {
			List<IAvatar> models = new ArrayList<>();
			val.get().getUnique(models);
			Collections.sort(models, new AvatarComparator());
			Collection<String> labels = theUtil.map(models, (m) -> {
				if (m == null) {
					// The angle brackets are escaped because the button text is HTML; model names
					// are escaped for the same reason.
					return "&lt;" + Intl.intl("hidden") + "&gt;";
				} else {
					return guiUtil.escapeHTML(m.getName());
				}
			});
			String label;
			if (models.isEmpty()) {
				label = "&lt;" + Intl.intl("none") + "&gt;";
			} else {
				// For example, models named "Bob" and "alice" sort and join to "alice, Bob".
				label = String.join(", ", labels);
			}
			d_btn.setText(label);
		} else {
			String label = "&lt;" + Intl.intl("multiple") + "&gt;";
			d_btn.setText(label);
		}
	}
	
	@Override
	protected Property<IUrn<IAvatar>> saveValue() {
		return this.getValue();
	}
	
	private static class AvatarComparator implements Comparator<IAvatar> {
		
		public AvatarComparator() {
		}

		@Override
		public int compare(IAvatar avatar1, IAvatar avatar2) {
			// Nulls sort before everything and ShapeAvatar before named models; two of either kind
			// compare equal.
			boolean isNull1 = avatar1 == null;
			boolean isNull2 = avatar2 == null;
			if (isNull1 && isNull2) {
				return 0;
			} else if (isNull1) {
				return -1;
			} else if (isNull2) {
				return 1;
			}
			boolean isShap1 = avatar1 instanceof ShapeAvatar;
			boolean isShap2 = avatar2 instanceof ShapeAvatar;
			if (isShap1 && isShap2) {
				return 0;
			} else if (isShap1) {
				return -1;
			} else if (isShap2) {
				return 1;
			} else {
				return avatar1.getName().compareToIgnoreCase(avatar2.getName());
			}
		}
		
	}

}
