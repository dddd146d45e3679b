/*
 * Posted tasks run only on this thread, in the order they were posted, and each finishes before
 * the next one is taken.
 */
package app.vire;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * A thread that runs posted tasks one after another, in order; ViewRenderer's GL work runs on it.
 * Each post adds one permit to semaphore; a permit without a task only wakes the loop, which then
 * checks running.
 */
public final class RenderThread extends Thread {
	volatile boolean running = true;
	final Semaphore semaphore = new Semaphore(0);
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

	RenderThread(int priority) {
		super("VireRenderThread");
		setPriority(priority);
	}

	void post(Runnable task) {
		// The task is queued before the permit is released, so a loop woken by this permit always
		// finds the task.
		tasks.add(task);
		semaphore.release();
	}

	@Override
	public void run() {
		while (running) {
			// The wait cannot be interrupted, so stopping the loop takes two steps: clear running,
			// then release a permit. The check after acquiring exits even if tasks are still
			// queued.
			semaphore.acquireUninterruptibly();
			if (!running)
				break;
			Runnable task = tasks.poll();
			if (task != null)
				task.run();
		}
	}
}
