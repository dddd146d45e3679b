/*
 * VireActivity registers this twice, once for each flag. Each event posts WallpaperChooserTask or
 * SettingsLauncher to the launcher's UI thread, and is dropped when no launcher exists. The
 * registration callbacks need no action.
 */
package app.vire;

/**
 * Opens, on the UI thread, the settings screen or the system wallpaper chooser when the engine
 * asks for it.
 */
public final class SettingsHost implements MessageListener {
    private final boolean wallpaper;

    public SettingsHost(boolean wallpaper) {
        this.wallpaper = wallpaper;
    }

    @Override
    public void onEvent(EventMessage message) {
        VireActivity activity = VireActivity.getInstance();
        if (activity != null)
            activity.runOnUiThread(wallpaper ? new WallpaperChooserTask(this) : new SettingsLauncher(this));
    }

    @Override
    public void onRegistered(String messageId) {
    }

    @Override
    public void onUnregistered(String messageId) {
    }
}
