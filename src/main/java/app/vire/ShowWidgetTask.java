/*
 * Shows the widget only if the host still maps its id to this same view object. A widget removed
 * or replaced before the task runs therefore stays hidden.
 */
package app.vire;

/**
 * Shows a newly added widget view, unless it was removed meanwhile.
 */
final class ShowWidgetTask implements Runnable {
	private final WidgetManager host;
	private final BaseWidgetView widget;

	ShowWidgetTask(WidgetManager host, BaseWidgetView widget) {
		this.host = host;
		this.widget = widget;
	}

	@Override
	public final void run() {
		if (host.peekWidget(widget.getAppWidgetId()) == widget)
			widget.setWidgetVisibility(true);
	}
}
