package app.vire;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.gartalin.engine.VirePreferences;

public final class DeveloperPreferenceClickListener implements Preference.OnPreferenceClickListener {

	private VirePreferences preferences;
	private String url;

	public DeveloperPreferenceClickListener(VirePreferences activity, String url) {
		this.preferences = activity;
		this.url = url;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// Opens the developer page in whichever app handles ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
		this.preferences.startActivity(intent);
		return true;
	}

}
