/*
 * Holds a single listener slot. Being volatile, a listener set on one thread is seen by others
 * without locking.
 */
package app.vire;

/**
 * Passes render events (5: a view was drawn into its texture) to its listener.
 */
final class RenderScheduler {
	/** Told of each render event; null while nobody listens. */
	volatile Listener listener = null;

	interface Listener {
		void onEvent(int event);
	}
}
