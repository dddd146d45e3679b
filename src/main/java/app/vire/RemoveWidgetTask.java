/*
 * Removes one widget id from each per-widget collection of its WidgetManager while holding
 * widgetsLock. The view is detached from the container afterwards, outside the lock.
 */
package app.vire;

/**
 * Takes a removed widget out of the host's lists and its view and entry off the widget layer.
 */
final class RemoveWidgetTask implements Runnable {
	private final WidgetManager host;
	private final int id;

	RemoveWidgetTask(WidgetManager host, int id) {
		this.host = host;
		this.id = id;
	}

	@Override
	public final void run() {
		BaseWidgetView view;
		synchronized (host.widgetsLock) {
			view = host.widgetViews.get(id);
			host.widgetViews.remove(id);
			host.widgetPackages.remove(id);
			host.refreshMarks.delete(id);
			// The id is boxed so that List.remove(Object) removes the id value itself, not the
			// element at position id.
			host.widgetIds.remove(Integer.valueOf(id));
		}
		// The container's entry is dropped even when no view was recorded for the id.
		host.container.views.remove(id);
		if (view != null)
			host.container.removeView(view);
	}
}
