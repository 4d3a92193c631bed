// Stand-in for Thunderhead Engineering's thunderheadeng.util library (not available): the check for updates, asking the web address the program names.
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.license3.LicenseManager;

/**
 * Asks a web address for the latest version of a product and compares it with the running one. The
 * answer is JSON: an object holding, under the product's name (or at the top), either the version text
 * or an object with "version" and optionally "url" (where to get it).
 */
public class VersionUtil {
	private static final int TIMEOUT_MS = 15000;

	/** The latest version of a product, as published at a web address. */
	public static class URLVersionSource {
		private final String d_url;
		private final String d_product;

		public URLVersionSource(String url, String product) {
			d_url = url;
			d_product = product;
		}

		public String getURL() {
			return d_url;
		}

		/** Fetches the published information: {latest version, download address or null}. */
		public String[] fetchLatest() throws IOException {
			HttpURLConnection con = (HttpURLConnection) new URL(d_url).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setRequestProperty("Accept", "application/json");
			try {
				int code = con.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("the server answered " + code + " " + con.getResponseMessage());
				try (InputStream in = con.getInputStream();
						Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					Object json = new JSONParser().parse(r);
					if (!(json instanceof JSONObject))
						throw new IOException("the answer is not a JSON object");
					Object entry = ((JSONObject) json).get(d_product);
					if (entry == null)
						entry = json;
					if (entry instanceof String)
						return new String[] { (String) entry, null };
					if (entry instanceof JSONObject && ((JSONObject) entry).get("version") != null) {
						JSONObject o = (JSONObject) entry;
						Object url = o.get("url");
						return new String[] { o.get("version").toString(), url == null ? null : url.toString() };
					}
					throw new IOException("the answer names no version of " + d_product);
				} catch (ParseException e) {
					throw new IOException("the answer is not valid JSON (" + e + ")");
				}
			} finally {
				con.disconnect();
			}
		}
	}

	/** A dialog around the panel of {@link #buildPanel}, with a "check on start" box. */
	public static abstract class ACheckForUpdatesDlg extends guiDialog {
		private static final int CLOSE = 16;

		/** The panel that shows the result of the check; made by {@link #init(boolean)}. */
		protected JPanel d_updates;
		protected final JCheckBox d_checkOnStartCB = new JCheckBox("Check for updates when the program starts");

		protected ACheckForUpdatesDlg(Window owner, String title, boolean checkOnStart) {
			super(owner, title, CLOSE);
			init(checkOnStart);
		}

		/** Builds the contents: sets {@link #d_updates} and the check box. */
		protected abstract void init(boolean checkOnStart);

		/** Whether the user wants the check made when the program starts. */
		public boolean isCheckOnStart() {
			return d_checkOnStartCB.isSelected();
		}
	}

	/**
	 * A panel that asks <code>source</code> for the latest version (in the background) and tells whether
	 * <code>currentVersion</code> is the latest, or why the answer could not be had.
	 */
	public static JPanel buildPanel(LicenseManager lm, String currentVersion, URLVersionSource source) {
		final String product = lm.getProduct();
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		final JLabel label = new JLabel(html(product + " " + currentVersion + " is running.<br>Asking "
				+ source.getURL() + " for the latest version..."));
		panel.add(label, BorderLayout.NORTH);
		new SwingWorker<String[], Void>() {
			@Override
			protected String[] doInBackground() throws IOException {
				return source.fetchLatest();
			}

			@Override
			protected void done() {
				String text = product + " " + currentVersion + " is running.<br>";
				try {
					String[] latest = get();
					int c = compareVersions(latest[0], currentVersion);
					if (c > 0)
						text += "A newer version, " + latest[0] + ", is available"
								+ (latest[1] != null ? " from " + latest[1] : "") + ".";
					else
						text += "This is the latest version (" + latest[0] + ").";
				} catch (ExecutionException e) {
					Throwable cause = e.getCause() != null ? e.getCause() : e;
					text += "The update check could not reach " + source.getURL() + ":<br>" + cause;
				} catch (InterruptedException e) {
					text += "The update check was interrupted.";
				}
				label.setText(html(text));
				Window w = javax.swing.SwingUtilities.getWindowAncestor(panel);
				if (w != null)
					w.pack();
			}
		}.execute();
		return panel;
	}

	private static String html(String s) {
		return "<html>" + s + "</html>";
	}

	/** Compares versions such as "2018.1.1220" number by number (text parts compared as text). */
	static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("[.\\-_ ]"), pb = b.trim().split("[.\\-_ ]");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}
}
