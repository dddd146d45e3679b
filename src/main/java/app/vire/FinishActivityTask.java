/*
 * Runnable that, when run, calls finish on the activity it was built with, closing that activity.
 */
package app.vire;

final class FinishActivityTask implements Runnable {

	private EngineRenderThread renderThread;
	private VireActivity activity;
	
	FinishActivityTask(EngineRenderThread renderThread, VireActivity activity) {
		this.renderThread = renderThread;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.finish();
	}
	
}
