/*
 * Adds or removes FLAG_SHOW_WALLPAPER on the current activity's window when run, so the system
 * wallpaper either shows behind the window or does not.
 */
package app.vire;

import android.view.WindowManager;

final class WindowFlagSetter implements java.lang.Runnable
{
	private LauncherReceiver host;
	private boolean enable;
	WindowFlagSetter(LauncherReceiver receiver, boolean enable)
	{
		host = receiver;
		this.enable = enable;
	}
	public final void run()
	{
		if (enable)
		{
			VireActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		}
		else
		{
			VireActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		}
	}
}
