// Stand-in for Thunderhead Engineering's thunderheadeng.license3 licence manager (not available). The licence server
// cannot be reached here, so this manager always refuses: no key, setting, date or start gives a licence.
package thunderheadeng.license3;

import java.util.Set;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class LicenseManager
{
	private final String d_product;

	/**
	 * @param product  product name
	 * @param key      product key
	 * @param version  release (maintenance) date of this version, e.g. "2017.12"
	 * @param features optional features asked for
	 */
	public LicenseManager(String product, String key, String version, Set<String> features)
	{
		d_product = product;
	}

	public String getProduct()
	{
		return d_product;
	}

	/** Tries to start with the licence folder and server named by the preferences: always refused (false). */
	public boolean startFromPrefs(TeciProps props, TypedProp<String> licenseDirProp, TypedProp<String> serverProp)
	{
		return false;
	}
}
