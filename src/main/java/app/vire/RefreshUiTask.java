/*
 * Marks every hosted widget's content as changed. The walk over widgetIds holds widgetsLock, so
 * RemoveWidgetTask cannot change the list during the loop.
 */
package app.vire;

/**
 * Has every widget redrawn into its texture at the next refresh pass, at the engine's request.
 */
final class RefreshUiTask implements Runnable {
	private final LauncherReceiver receiver;

	RefreshUiTask(LauncherReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		WidgetManager host = receiver.widgetManager;
		// With no widget manager yet, there is nothing to refresh.
		if (host == null)
			return;
		synchronized (host.widgetsLock) {
			for (int i = 0; i < host.widgetIds.size(); i++) {
				// Ids with no view yet return null here and are skipped.
				BaseWidgetView widget = host.peekWidget(host.widgetIds.get(i));
				if (widget != null)
					widget.contentChanged();
			}
		}
	}
}
