/*
 * Collects static Swing helpers for the application: file choosers that remember the last folder
 * in a preference, action-bound menu and toolbar buttons, greyed icons and icons badged with
 * warning or error marks, tree cell labels built from an entry point's name, font, visibility and
 * errors, and text helpers for HTML tooltips, truncation and wrapped-line counts. Every
 * file-dialog overload ends in one getChooser that configures the application's chooser. The open
 * and save paths write the chosen file's parent folder back to the same preference, so the next
 * dialog starts there. Overloads that take MerlinData pass the dialog work to data.ui as a lambda
 * and return its result.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.material.Material;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

/**
 * Extends the base helper class, so callers can reach both sets of helpers through this one class;
 * the four-argument initButton calls the base version by its full name because this class declares
 * the same signature.
 */
public class guiUtil extends thunderheadeng.gui.guiUtil
{
	public static final int ICON_HEIGHT=16;
	/**
	 * Both icon sets are loaded once when the class initializes; the first name is the standalone
	 * icon and the second is the small overlay drawn onto an existing icon.
	 */
	private static final ErrorIconSet s_warningIcon=new ErrorIconSet("warn16.gif","warn8.gif");
	private static final ErrorIconSet s_errorIcon=new ErrorIconSet("error16.gif","error8.gif");

	public static guiFileChooser getChooser(TypedProp<String> dirProp, Optional<String> fileName, String... filterDefs)
	{
		// Defaults allTypes to true, so a combined "All Supported Types" filter is added whenever
		// more than one pair is given.
		return getChooser(dirProp, fileName, true, filterDefs);
	}
	/**
	 * Gets a guiFileChooser configured for the specified directory property and
	 * file filters. If a directory is stored in the property and a fileName is
	 * given, that file is pre-selected.
	 * @param filterDefs pairs of parameters representing file extension(s) and
	 * corresponding description, for example, "msg / html", "All Messages",
	 * "obj", "Object Files".
	 */
	public static guiFileChooser getChooser(TypedProp<String> dirProp, Optional<String> fileName, boolean allTypes, String... filterDefs)
	{
		// filterDefs must alternate extension and description; with assertions off, an odd count
		// throws ArrayIndexOutOfBoundsException at filterDefs[i+1].
		assert (filterDefs.length%2)==0;
		List<FileFilter> filters=new ArrayList<>();
		// With "obj","Object Files","msg","Messages" (length 4), extList becomes {"obj","msg"};
		// this combined filter is added first, so it becomes the default selection.
		if (allTypes && (filterDefs.length>2))
		{
			String[] extList=new String[filterDefs.length/2];
			// Only even indexes hold extensions, and i/2 packs them into consecutive slots 0, 1, 2
			// and so on.
			for (int i=0; i<filterDefs.length; i+=2)
				extList[i/2]=filterDefs[i];
			filters.add(new ExampleFileFilter(extList, Intl.intl("All Supported Types")));
		}

		for (int i=0; i<filterDefs.length; i+=2)
			filters.add(new ExampleFileFilter(filterDefs[i], filterDefs[i+1]));
		return getChooser(dirProp, fileName, theUtil.toArray(filters, FileFilter.class));
	}

	public static guiFileChooser getChooser(TypedProp<String> dirProp, Optional<String> fileName, FileFilter... filters)
	{
		guiFileChooser chooser=MerlinApp.getApp().getFileChooser();
		for (FileFilter filter : filters)
			chooser.addChoosableFileFilter(filter);
		chooser.setAcceptAllFileFilterUsed(true);
		// The first filter becomes the active one; with no filters, null is passed.
		chooser.setFileFilter(filters.length>0 ? filters[0] : null);
		String dir=MerlinPrefs.get(dirProp);
		// A pre-selected file is applied only when a directory is stored; a stored directory that
		// no longer exists is not entered, but fileName is still set.
		if (dir!=null)
		{
			File dirFile=new File(dir);
			if (dirFile.exists())
				chooser.setCurrentDirectory(dirFile);
			if (fileName.isPresent())
				chooser.setSelectedFile(new File(fileName.get()));
		}
		return chooser;
	}

	public static File getOpenFile(Component parentComp, MerlinData data, TypedProp<String> dirProp, String... filterDefs)
	{
		return getOpenFile(parentComp, data, Optional.empty(), dirProp, filterDefs);
	}

	public static File getOpenFile(MerlinApp app, MerlinData data, TypedProp<String> dirProp, String... filterDefs)
	{
		return getOpenFile(app.getActiveFrame(), data, dirProp, filterDefs);
	}

	public static File getOpenFile(Component parentComp, MerlinData data, Optional<String> fileName, TypedProp<String> dirProp, String... filterDefs)
	{
		return data.ui(() -> getOpenFile(parentComp, fileName, dirProp, filterDefs));
	}

	public static File getOpenFile(MerlinApp app, MerlinData data, Optional<String> fileName, TypedProp<String> dirProp, String... filterDefs)
	{
		return getOpenFile(app.getActiveFrame(), data, fileName, dirProp, filterDefs);
	}

	public static File getOpenFile(Component parentComp, TypedProp<String> dirProp, String... filterDefs)
	{
		return getOpenFile(parentComp, Optional.empty(), dirProp, filterDefs);
	}

	public static File getOpenFile(Component parentComp, Optional<String> fileName, TypedProp<String> dirProp, String... filterDefs)
	{
		// Must run on the event dispatch thread; callers on other threads use the overloads that
		// take MerlinData.
		assert EventQueue.isDispatchThread();
		guiFileChooser chooser=getChooser(dirProp, fileName, filterDefs);
		// Cancel or error returns null and leaves the stored directory unchanged.
		if (chooser.showOpenDialog(parentComp)!=JFileChooser.APPROVE_OPTION)
			return null;
		// Remembers the folder of the chosen file, so the next chooser using this property opens
		// there.
		MerlinPrefs.set(dirProp, chooser.getSelectedFile().getParentFile().getAbsolutePath());
		return chooser.getSelectedFile();
	}

	public static File getSaveFile(MerlinApp app, MerlinData data, TypedProp<String> dirProp, String fileName, String... filterDefs)
	{
		return data.ui(()->
		{
			// A null fileName becomes an empty Optional, so nothing is pre-selected.
			guiFileChooser chooser=getChooser(dirProp, Optional.ofNullable(fileName), filterDefs);
			if (chooser.showSaveDialog(app.getActiveFrame())!=JFileChooser.APPROVE_OPTION)
				return null;
			MerlinPrefs.set(dirProp, chooser.getSelectedFile().getParentFile().getAbsolutePath());
			return chooser.getSelectedFile();
		});
	}

	public static String getFileNameNoExt(String fileName)
	{
		// Cuts at the last dot only: "a.b.txt" gives "a.b", "notes" is returned whole, and ".cfg"
		// gives an empty string.
		int extIdx=fileName.lastIndexOf('.');
		if (extIdx<0)
			return fileName;
		return fileName.substring(0, extIdx);
	}

	public static ImageIcon loadMerlinIcon(String iconName)
	{
		return loadMerlinIcon(iconName, -1);
	}

	public static ImageIcon loadMerlinIcon(String iconName, int minIconSize)
	{
		// Prefixes the application's icon resource folder and passes the size through to the base
		// loader.
		return loadIcon("merlin/icons/"+iconName, minIconSize);
	}

	public static Cursor createMerlinCursor(String name, String iconName, int hotspotX, int hotspotY)
	{
		return createCursor(name, "merlin/icons/"+iconName, hotspotX, hotspotY);
	}

	/**
	 * Adds the given SelectableAction as a JCheckBoxMenuItem to the given menu.
	 */
	public static void addSelectableMenuItem(JMenu menu, SelectableAction action)
	{
		JCheckBoxMenuItem mi=new JCheckBoxMenuItem(action);
		// The action listens to the item so that checking or unchecking the menu item reaches it.
		mi.addItemListener(action);
		menu.add(mi);
	}

	/**
	 * Creates a toolbar-style JToggleButton from the given SelectableAction.
	 */
	public static JToggleButton createToolbarToggleButton(SelectableAction action)
	{
		JToggleButton button=new JToggleButton(action);
		initToolbarBtn(action, button);
		button.addItemListener(action);
		return button;
	}

	public static JButton createToolbarButton(Action action)
	{
		JButton button=new JButton(action);
		initToolbarBtn(action, button);
		return button;
	}


	private static void initToolbarBtn(Action action, AbstractButton button)
	{
		// Buttons whose action has a small icon show the icon only; their tooltip falls back to
		// the action name when the short description is missing or blank. Buttons without an icon
		// keep their text.
		Icon icon=(Icon)action.getValue(Action.SMALL_ICON);
		if (icon!=null)
		{
			button.setText("");
			String toolTipText=(String)action.getValue(Action.SHORT_DESCRIPTION);
			if ((toolTipText==null) || (toolTipText.trim().equals("")))
				button.setToolTipText((String)action.getValue(Action.NAME));
		}
	}

	public static void addMEMenuItems(JMenu menu, SelectableAction... actions)
	{
		// A fresh group per call makes only these actions mutually exclusive; the buttons keep the
		// group alive, so it need not be stored.
		ButtonGroup buttonGroup=new ButtonGroup();
		for (int i=0; i<actions.length; i++)
		{
			SelectableAction action=actions[i];
			JRadioButtonMenuItem button=new JRadioButtonMenuItem(action);
			button.addItemListener(action);
			menu.add(button);
			buttonGroup.add(button);
		}
	}

	public static void addMEToolbarItems(JToolBar toolbar, SelectableAction... actions)
	{
		ButtonGroup buttonGroup=new ButtonGroup();
		for (int i=0; i<actions.length; i++)
		{
			SelectableAction action=actions[i];
			JToggleButton button=guiUtil.createToolbarToggleButton(action);
			toolbar.add(button);
			buttonGroup.add(button);
		}
	}

	/**
	 * Creates a disabled version of the provided icon. The component is used as
	 * the component for the new image. Note that the new image is a copy of the
	 * original image.
	 */
	public static Icon createDisabledIcon(Icon icon, Component comp)
	{
		if (icon==null)
			return null;

		// An ImageIcon is greyed straight from its image; any other Icon is first painted into an
		// ARGB buffer of its own size.
		if (icon instanceof ImageIcon)
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));

		// Use the icon's size to create the BufferedImage
		BufferedImage img=new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

		// Prepare the buffer for drawing
		Graphics g=img.getGraphics();

		// Give the icon a chance to draw itself
		icon.paintIcon(comp, g, 0, 0);
		// Releases the graphics context once the icon has been drawn into the buffer.
		g.dispose();
		return new ImageIcon(GrayFilter.createDisabledImage(img));
	}

	public static Icon[] decorateIcons(MerlinData data, TVEntryPoint<Object> ep, Component comp, IMerlinObj mobj, Collection<? extends SimError> errors)
	{
		// Index 0 is the normal icon and index 1 the disabled one, matching how
		// decorateCellRenderer assigns them.
		Icon[] icons=ep.getIcons(data, comp, mobj);
		if (errors.isEmpty())
			return icons;

		ErrorIconSet iconSet=chooseErrorIcons(errors);
		// Each slot gets the overlay drawn onto its icon, with 3 passed through to DecoratedIcon;
		// a null slot is replaced by the plain warning or error icon.
		return new Icon[] {icons[0]!=null ? new DecoratedIcon(icons[0], iconSet.decorator, 3) : iconSet.icon,
				icons[1]!=null ? new DecoratedIcon(icons[1], iconSet.decorator, 3) : iconSet.icon};
	}

	private static ErrorIconSet chooseErrorIcons(Collection<? extends SimError> errors)
	{
		// Starts at MODERATE and only a higher severity replaces it, so the warning set is chosen
		// unless some error's severity exceeds MODERATE's; one MODERATE plus one CRITICAL picks
		// the error set if CRITICAL ranks higher.
		SimError.Level l=SimError.Level.MODERATE;
		for (SimError err : errors)
			if (err.level.severity>l.severity)
				l=err.level;
		return l==SimError.Level.MODERATE ? s_warningIcon : s_errorIcon;
	}
	/**
	 * Decorates cell renderer with data from TreeView properties
	 * @return	true if object is a IMerlinObj, false otherwise
	 */
	public static boolean decorateCellRenderer(MerlinData data, Object value, JLabel label, boolean selected, boolean hasFocus)
	{
		// The read lock is held while the entry point is queried; the finally block releases it on
		// every exit, including the early false return.
		data.beginRead();
		try
		{
			if (!(value instanceof IMerlinObj))
				return false;

			TVEntryPoint<Object> ep=Util.getEP(value);
			IMerlinObj mobj=(IMerlinObj)value;
			label.setText(ep.getName(data, mobj));
			label.setFont(ep.getFont(data, mobj));
			// Hidden objects get a disabled label, so Swing paints the disabled icon set below.
			label.setEnabled(ep.isVisible(data, mobj));
			Collection<SimError> errors=ep.getErrors(data, mobj);
			Icon[] icons=decorateIcons(data, ep, label, mobj, errors);
			label.setIcon(icons[0]);
			label.setDisabledIcon(icons[1]);
			// A null result clears any earlier tooltip on the reused renderer label.
			label.setToolTipText(formatErrors(errors));
			return true;
		}
		finally
		{
			data.endRead();
		}
	}

	private static String formatErrors(Collection<? extends SimError> errors)
	{
		if (errors.isEmpty())
			return null;

		// Errors with an empty cause are skipped and the rest are joined by <br>; critical ones
		// become "<b>Error: cause</b>", all other levels "Warning: cause". A critical "Bad mesh"
		// then a moderate "Open door" gives "<html><b>Error: Bad mesh</b><br>Warning: Open
		// door</html>".
		String text="";
		for (SimError err : errors)
		{
			if (err.cause.isEmpty())
				continue;
			if (!text.isEmpty())
				text+="<br>";
			if (err.level==SimError.Level.CRITICAL)
				text+="<b>Error: ";
			else
				text+="Warning: ";
			text+=err.cause;
			if (err.level==SimError.Level.CRITICAL)
				text+="</b>";
		}
		// If every cause was empty, null is returned rather than an empty html wrapper.
		if (text.isEmpty())
			return null;

		return "<html>"+text+"</html>";
	}

	public static String format(UnitDouble val)
	{
		return format(val, UnitSystem.getType(val.getUnit()));
	}

	public static String format(UnitDouble val, int unitType)
	{
		// -1 means look up the type from the value's own unit; if it is still -1, the unit system
		// has no type for it and the value is formatted unconverted, otherwise it is converted to
		// the current unit system's unit for that type.
		if (unitType==-1)
			unitType=UnitSystem.getType(val.getUnit());
		if (unitType==-1)
			return Global.format(val);
		return Global.format(val.convert(MerlinApp.getApp().getUnitSystem().getUnit(unitType)));
	}

	public static void setLongTooltip(JComponent component, String tooltip)
	{
		// Newlines become <br> for a multi-line tooltip; other characters are inserted as is, so
		// markup in the text is interpreted.
		tooltip=tooltip.replace("\n", "<br>");
		component.setToolTipText("<html>"+tooltip+"</html>");
	}

	/**
	 * The JTextComponent <code>tc</code> must have the <code>ui</code> and
	 * <code>Document</code> initialized before calling this method.
	 */
	public static int getWrappedLines(JTextComponent tc)
	{
		int lines=0;
		// Get the view of the entire document
		View rootView=tc.getUI().getRootView(tc).getView(0);
		// Get the number of paragraphs in the document and
		// iterate over each paragraph, accumulating the number
		// of visual lines in each paragraph into 'lines'.
		int parCount=rootView.getViewCount();
		// Each paragraph view's child count is its number of visual rows, so the total depends on
		// the current layout width.
		for (int i=0; i<parCount; i++)
			lines+=rootView.getView(i).getViewCount();
		return lines;
	}

	public static String shorten(String src, int maxWidth, FontMetrics fm)
	{
		// Text that already fits is returned unchanged.
		if (fm.stringWidth(src)<=maxWidth)
			return src;

		String newStr="";
		// Grows the prefix one character at a time and keeps the last prefix plus "..." that fits;
		// if even one character plus "..." is too wide, the empty string is returned.
		for (int i=1; i<src.length(); i++)
		{
			String candidate=src.substring(0, i)+"...";
			if (fm.stringWidth(candidate)>maxWidth)
				break;
			newStr=candidate;
		}
		return newStr;
	}

	public static JEditorPane newHTMLLabel()
	{
		//create HTML viewer
		JEditorPane htmlPane=new JEditorPane("text/html", "");
		// Copies the look-and-feel label font into the body style so the pane matches an ordinary
		// JLabel.
		Font f=UIManager.getFont("Label.font");
		String bodyRule=String.format("body { font-family: %s; font-size: %dpt; }",
				f.getFamily(), f.getSize());
		((HTMLDocument)htmlPane.getDocument()).getStyleSheet().addRule(bodyRule);
		// Non-opaque so the parent's background shows through, as with a label.
		htmlPane.setOpaque(false);
		htmlPane.setEditable(false);
		return htmlPane;
	}

	public static void initButton(AbstractButton button, Material mat)
	{
		// A null material clears the tooltip instead of leaving a stale one.
		if (mat!=null)
			button.setToolTipText(mat.getName());
		else
			button.setToolTipText(null);
	}

	public static void initButton(AbstractButton button, Material mat, int width, int height)
	{
		// The base version handles the given width and height; the material's name tooltip is then
		// set here.
		thunderheadeng.gui.guiUtil.initButton(button, mat, width, height);
		initButton(button, mat);
	}

	public static String encodeToHtmlLabel(String string)
	{
		if ((string==null) || string.isEmpty())
			return string;
		// Null and empty input are returned as given; otherwise newlines become <br> under an html
		// prefix.
		return "<html>"+string.replace("\n", "<br>");
	}

	/**
	 * The component can be a window, in which case it is returned, or it can be
	 * a child of a window. In the latter case that window is returned.
	 */
	public static Window getWindow(Component comp)
	{
		return (comp instanceof Window) ? (Window)comp : SwingUtilities.getWindowAncestor(comp);
	}

	/**
	 * Creates a guiComboBox from the given pairs of objects and display strings.
	 */
	public static <T> guiComboBox<T> newCombo(T initObj, String initLabel, Object... objSpecs)
	{
		// objSpecs must alternate object and label; the initial pair is always listed first, then
		// the pairs in order.
		assert (objSpecs.length%2)==0;
		ArrayList<T> objs=new ArrayList<>();
		// Labels are keyed by object, so a repeated object appears twice in the list but both rows
		// show the label given last.
		HashMap<T, String> labels=new HashMap<>();
		BiConsumer<T, String> addObj=(obj, label) ->
		{
			objs.add(obj);
			labels.put(obj, label);
		};
		addObj.accept(initObj, initLabel);
		for (int i=0; i<objSpecs.length; )
			addObj.accept((T)objSpecs[i++], (String)objSpecs[i++]);

		guiComboBox<T> combo=new guiComboBox<T>(objs);
		combo.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Shows the mapped label instead of toString; a value not in the map gets null
				// text.
				setText(labels.get(value));
				return this;
			}
		});
		return combo;
	}

	/**
	 * Holds one level's pair of images: the icon used alone when the entry point gives none, and
	 * the overlay drawn onto an existing icon.
	 */
	private static class ErrorIconSet
	{
		public final Icon icon;
		public final Icon decorator;

		public ErrorIconSet(String iconName, String decoratorName)
		{
			icon=loadMerlinIcon(iconName);
			decorator=loadMerlinIcon(decoratorName);
		}
	}
}
