package app.vire;

/**
 * Posted behind EglInitializer to release initDone for ViewRenderer's bounded wait.
 */
final class SemaphoreReleaser implements java.lang.Runnable
{
	private ViewRenderer renderer;
	SemaphoreReleaser(ViewRenderer r)
	{
		renderer = r;
	}
	public final void run()
	{
        // release the semaphore once the tasks posted before it have run on the GL thread
		renderer.initDone.release();
	}
}
