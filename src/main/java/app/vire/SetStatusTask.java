/*
 * Runs a StatusBarFlagTask right away on the calling thread, with a new FullscreenHost for the
 * current launcher. Status 3, for example, passes true; with no launcher nothing happens.
 */
package app.vire;

/**
 * Shows (status 0) or hides (any other status) the status bar at the engine's request.
 */
final class SetStatusTask implements Runnable {
	private final LauncherReceiver receiver;
	private final int status;

	SetStatusTask(LauncherReceiver receiver, int status) {
		this.receiver = receiver;
		this.status = status;
	}

	@Override
	public final void run() {
		VireActivity activity = VireActivity.getInstance();
		if (activity != null)
			new StatusBarFlagTask(new FullscreenHost(activity), status != 0).run();
	}
}
