/*
 * Minimum-priority background thread that queries the item list for one renderer type and replaces
 * that type's listener on the owner with a fresh one for its update event. Types 0, 8 and 7
 * register the applications, shortcuts and widgets listeners. Afterwards it marks the type loaded,
 * not loading and pending under the shared lock. Any other type registers no listener but still
 * sets the flags.
 */
package app.vire;

final class RendererUpdateThread extends Thread {
	
	private ApplicationManager service;
	private int rendererType;

	RendererUpdateThread(ApplicationManager service, int rendererType) {
		super();
		this.service = service;
		this.setPriority(Thread.MIN_PRIORITY);
		this.rendererType = rendererType;
	}
	
	public final void run() {
		
		// Query items
		String[] items = ApplicationManager.queryItems(this.rendererType);
		
		// Register message listener
		int itemSize = 0;
		switch (this.rendererType) {
			case 0:
				// Application and shortcut records take four strings each, so a 20-entry array
				// gives 5 items; integer division drops any partial record at the end.
				itemSize = items.length / 4;
				// The previous listener is removed before the new one is stored, so only one
				// listener stays registered for each event name.
				if (this.service.appListener != null) this.service.owner.removeListener("renderer.update_applications", this.service.appListener);
				this.service.appListener = new ApplicationsListener (service, itemSize, items, this.rendererType);
				this.service.owner.addListener("renderer.update_applications", this.service.appListener);
				break;
			case 8:
				itemSize = items.length / 4;
				if (this.service.shortcutListener != null) this.service.owner.removeListener("renderer.update_shortcuts", this.service.shortcutListener);
				this.service.shortcutListener = new ShortcutsListener(service, itemSize, items, this.rendererType);
				this.service.owner.addListener("renderer.update_shortcuts", this.service.shortcutListener);
				break;
			case 7:
				// Widget records take three strings each, so 12 entries give 4 items.
				itemSize = items.length / 3;
				if (this.service.widgetListener != null) this.service.owner.removeListener("renderer.update_widgets", this.service.widgetListener);
				this.service.widgetListener = new WidgetsListener(service, itemSize, items, this.rendererType);
				this.service.owner.addListener("renderer.update_widgets", this.service.widgetListener);
				break;
		}
		
		// Set loaded flags
		this.service.lock.lock();
		// All three flags change inside one lock, so readers that hold the same lock see them
		// change together.
		this.service.loadedFlags[this.rendererType] = true;
		this.service.loadingFlags[this.rendererType] = false;
		this.service.pendingFlags[this.rendererType] = true;
		this.service.lock.unlock();
	
	}
	
	
}
