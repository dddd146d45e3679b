/*
 * Keeps at most one context, belonging to the EngineRenderThread that attached last. All three
 * static methods synchronize on the class, so a swap is seen whole. Each event sent to the
 * scheduler's listener releases one permit on that thread, which wakes it to render a frame.
 */
package app.vire;

/**
 * The running engine render loop (EngineRenderThread) as seen by the views drawn into textures: its
 * scheduler's listener asks the loop for a frame, in which the loop tells the engine which
 * textures changed.
 */
final class RenderContext {
	private static RenderContext current = null;

	final RenderScheduler scheduler = new RenderScheduler();
	private final EngineRenderThread thread;

	private RenderContext(final EngineRenderThread thread) {
		this.thread = thread;
		scheduler.listener = new RenderScheduler.Listener() {
			public void onEvent(int event) {
				// The event number is ignored, and every event releases exactly one permit.
				thread.releasePermits(1);
			}
		};
	}

	/** The context of the render loop running now, or null. */
	static synchronized RenderContext getCurrent() {
		return current;
	}

	/** Called by a render loop when it starts. */
	static synchronized void attach(EngineRenderThread thread) {
		// Replaces any earlier context, so the earlier scheduler's listener can no longer be
		// reached through getCurrent.
		current = new RenderContext(thread);
	}

	/** Called by a render loop when it ends; a later loop's context stays. */
	static synchronized void detach(EngineRenderThread thread) {
		// For example, if A attaches, then B attaches, then A detaches, current still holds B's
		// context.
		if (current != null && current.thread == thread)
			current = null;
	}
}
