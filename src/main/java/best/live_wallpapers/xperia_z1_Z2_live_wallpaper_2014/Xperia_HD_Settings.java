/*
 * Shows the preference screen built from R.xml.xperia_hd_settings. The framework's preference
 * views store each choice in the default shared preferences, which the engine reads.
 */
package best.live_wallpapers.xperia_z1_Z2_live_wallpaper_2014;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings, kept in the default shared preferences that the engine follows.
 */
public class Xperia_HD_Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.xperia_hd_settings);
	}
}
