package app.vire;

/**
 * Runnable that replays a call with the name and value captured at construction.
 */
final class DeferredCallTask implements Runnable {

	private ShortcutReceiver receiver;
	private String name;
	private String value;
	
	DeferredCallTask(ShortcutReceiver receiver, String name, String value) {
		this.receiver = receiver;
		this.name = name;
		this.value = value;
	}
	
	@Override
	public final void run() {
		ShortcutReceiver.startShortcutCreation(this.name, this.value);
	}
	
}
