/*
 * Preference click listener that opens the stored URL with an ACTION_VIEW intent started from the
 * preferences activity.
 */
package app.vire;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.gartalin.engine.VirePreferences;

public final class UrlPreferenceClickListener implements Preference.OnPreferenceClickListener {

	private VirePreferences preferences;
	private String url;
	
	public UrlPreferenceClickListener(VirePreferences activity, String url) {
		this.preferences = activity;
		this.url = url;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
    	// Uri.parse does not check the string; if no app handles the intent, startActivity throws
    	// ActivityNotFoundException.
    	Uri uri = Uri.parse(this.url);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	this.preferences.startActivity(intent);
		return true;
	}

	
	
}
