package app.vire;

/**
 * Runnable that finishes the activity on whatever thread runs it.
 */
final class FinishActivityTask implements Runnable {

	private RenderThread2 launcherHolder;
	private VireActivity activity;
	
	FinishActivityTask(RenderThread2 launcherHolder, VireActivity activity) {
		this.launcherHolder = launcherHolder;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.finish();
	}
	
}
