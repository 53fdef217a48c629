package de.fenlavio.sharedownloader;

import android.content.SharedPreferences;

/**
 * Typed access to the settings of MainPreferenceActivity.
 */
public class PreferenceStore {

	public static final String DOWNLOAD_PATH = "default_download_path";
	public static final String MEDIAFIRE_SERVER = "mediafire_server";
	public static final String MEDIAFIRE_SERVER_DEFAULT = "http://www.mediafire.com";

	private SharedPreferences preferences;

	public PreferenceStore(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * The download folder below the sd card, as the user entered it.
	 */
	public String getDownloadPath() {
		return preferences.getString(DOWNLOAD_PATH, "");
	}

	/**
	 * Address of the mediafire.com server, without a trailing slash.
	 */
	public String getMediaFireServer() {
		return preferences.getString(MEDIAFIRE_SERVER, MEDIAFIRE_SERVER_DEFAULT).replaceAll("/+$", "");
	}
}
