// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): a resource bundle lookup that falls back to the key.
package thunderheadeng.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translations from a resource bundle; the keys are the English text, used as they are when untranslated. */
public class IntlPackage {
	private final ResourceBundle d_bundle;

	/** A missing bundle is not an error: every text then stays as its key. */
	public IntlPackage(String bundleName) {
		ResourceBundle b;
		try {
			b = ResourceBundle.getBundle(bundleName);
		} catch (MissingResourceException e) {
			b = null;
		}
		d_bundle = b;
	}

	public String getText(String key) {
		if (d_bundle != null && key != null && d_bundle.containsKey(key))
			return d_bundle.getString(key);
		return key;
	}
}
