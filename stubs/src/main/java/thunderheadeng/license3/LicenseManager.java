// Stand-in for Thunderhead Engineering's thunderheadeng.license3 licence manager (not available). The licence server
// cannot be reached here, so this manager always refuses: no key, setting, date or start gives a licence.
package thunderheadeng.license3;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class LicenseManager
{
	private final String d_product;
	private final String d_key;
	private final String d_version;
	private final Set<String> d_features;
	private String d_status;

	/**
	 * @param product  product name
	 * @param key      product key
	 * @param version  release (maintenance) date of this version, e.g. "2017.12"
	 * @param features optional features asked for
	 */
	public LicenseManager(String product, String key, String version, Set<String> features)
	{
		d_product = product;
		d_key = key;
		d_version = version;
		d_features = Collections.unmodifiableSet(new LinkedHashSet<>(features));
		d_status = "Not started";
	}

	public String getProduct()
	{
		return d_product;
	}

	public String getVersion()
	{
		return d_version;
	}

	public Set<String> getFeatures()
	{
		return d_features;
	}

	/** Tries to start with the licence folder and server named by the preferences. Always refused. */
	public boolean startFromPrefs(TeciProps props, TypedProp<String> licenseDirProp, TypedProp<String> serverProp)
	{
		return start(props.get(licenseDirProp), props.get(serverProp));
	}

	/** Tries to start with a licence folder and server. Always refused. */
	public synchronized boolean start(String licenseDir, String server)
	{
		d_status = "No licence for " + d_product + " " + d_version + " (key " + d_key + ") could be obtained from folder '"
			+ licenseDir + "' or server '" + server + "'";
		return false;
	}

	/** Always false. */
	public boolean isLicensed()
	{
		return false;
	}

	/** Why the manager refused. */
	public synchronized String getStatus()
	{
		return d_status;
	}
}
