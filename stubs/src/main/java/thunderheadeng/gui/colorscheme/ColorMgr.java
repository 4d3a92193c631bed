// Stand-in for Thunderhead Engineering's thunderheadeng.gui.colorscheme library (not available): a set of named colour schemes, one of them current; stored in Properties.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import thunderheadeng.util.IPropertySet;

/**
 * Properties hold "colorscheme.current" (the current scheme's name) and
 * "colorscheme.&lt;name&gt;.&lt;key&gt;" = the colour as hex RGBA.
 */
public class ColorMgr {
	private static final String PREFIX = "colorscheme.", CURRENT = PREFIX + "current";

	private final Map<String, ColorScheme> d_schemes = new LinkedHashMap<>();
	private final List<ColorChangedListener> d_listeners = new CopyOnWriteArrayList<>();
	private ColorScheme d_current;

	public void addScheme(ColorScheme scheme) {
		d_schemes.put(scheme.getName(), scheme);
		if (d_current == null)
			d_current = scheme;
	}

	public void removeScheme(String name) {
		ColorScheme s = d_schemes.remove(name);
		if (s != null && s == d_current)
			setCurrentColorScheme(d_schemes.isEmpty() ? null : d_schemes.values().iterator().next());
	}

	public void setCurrentColorScheme(ColorScheme scheme) {
		if (scheme != null && !d_schemes.containsKey(scheme.getName()))
			addScheme(scheme);
		d_current = scheme;
		fireChanged();
	}

	/** The colour of the current scheme for the property (its default if there is no scheme). */
	public Color getColor(IPropertySet.Prop<Color> prop) {
		return d_current != null ? d_current.getColor(prop) : prop.defVal;
	}

	public void removeColorChangedListener(ColorChangedListener l) {
		d_listeners.remove(l);
	}

	public List<ColorChangedListener> getListeners() {
		return d_listeners;
	}

	protected void fireChanged() {
		for (ColorChangedListener l : d_listeners)
			l.colorsChanged(this);
	}

	/** Reads the schemes (adding those not known) and the current scheme. */
	public void load(Properties props) {
		for (String key : props.stringPropertyNames()) {
			if (!key.startsWith(PREFIX) || key.equals(CURRENT))
				continue;
			String rest = key.substring(PREFIX.length());
			int dot = rest.indexOf('.');
			if (dot <= 0)
				continue;
			String name = rest.substring(0, dot);
			ColorScheme s = d_schemes.get(name);
			if (s == null)
				addScheme(s = new ColorScheme(name));
			try {
				s.getColors().put(rest.substring(dot + 1), new Color((int) Long.parseLong(props.getProperty(key), 16), true));
			} catch (NumberFormatException e) {
				System.err.println("Bad colour " + key + "=" + props.getProperty(key));
			}
		}
		ColorScheme cur = d_schemes.get(props.getProperty(CURRENT, ""));
		if (cur != null)
			setCurrentColorScheme(cur);
		else
			fireChanged();
	}

	/** Writes the schemes and the current scheme's name. */
	public void store(Properties props) {
		for (ColorScheme s : d_schemes.values())
			for (Map.Entry<Object, Color> e : s.getColors().entrySet())
				props.setProperty(PREFIX + s.getName() + "." + e.getKey(), String.format("%08x", e.getValue().getRGB()));
		if (d_current != null)
			props.setProperty(CURRENT, d_current.getName());
	}
}
