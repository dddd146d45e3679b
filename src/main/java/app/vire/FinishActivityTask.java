package app.vire;

/**
 * Runnable that finishes the activity on whatever thread runs it.
 */
final class FinishActivityTask implements Runnable {

	private EngineRenderThread launcherHolder;
	private VireActivity activity;
	
	FinishActivityTask(EngineRenderThread launcherHolder, VireActivity activity) {
		this.launcherHolder = launcherHolder;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.finish();
	}
	
}
