package app.vire;

/**
 * Starts the shortcut-creation activity of the captured package and class.
 */
final class DeferredCallTask implements Runnable {

	private ShortcutReceiver receiver;
	private String packageName;
	private String className;
	
	DeferredCallTask(ShortcutReceiver receiver, String packageName, String className) {
		this.receiver = receiver;
		this.packageName = packageName;
		this.className = className;
	}
	
	@Override
	public final void run() {
		ShortcutReceiver.startShortcutCreation(this.packageName, this.className);
	}
	
}
