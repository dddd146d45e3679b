/*
 * Opens the activity class held in the activity's settingsActivity field, with the extra
 * settings_key set to "main"; it does this whenever it is run as a Runnable.
 */
package app.vire;

import android.content.Intent;

final class SettingsLauncher implements java.lang.Runnable
{
	private SettingsHost host;
	SettingsLauncher(SettingsHost settingsHost)
	{
		host = settingsHost;
	}
	public final void run()
	{
		VireActivity activity = VireActivity.getInstance();
		Intent intent = new Intent(activity.getApplicationContext(), activity.settingsActivity);
		intent.putExtra("settings_key", "main");
		VireActivity.getInstance().startActivity(intent);
	}
}
