/*
 * Runnable that replays a click on a hosted widget: it finds the view by viewId, posts a
 * WidgetBoundsTask with x and y, then passes both positions to clickChildAt.
 */
package app.vire;

final class WidgetClickTask implements java.lang.Runnable
{
	private LauncherReceiver receiver;
	private int viewId;
	private int x;
	private int y;
	private int clickX;
	private int clickY;
	/**
	 * x and y go to both the bounds task and clickChildAt; clickX and clickY go only to
	 * clickChildAt.
	 */
	WidgetClickTask(LauncherReceiver receiver, int viewId, int x, int y, int clickX, int clickY)
	{
		this.receiver = receiver;
		this.viewId = viewId;
		this.x = x;
		this.y = y;
		this.clickX = clickX;
		this.clickY = clickY;
	}
	@Override
	public final void run()
	{
		// Does nothing when there is no widget manager or no view matches viewId. Otherwise the
		// bounds task is queued on the widget manager's handler before clickChildAt runs.
		if (receiver.widgetManager != null)
		{
			BaseWidgetView widgetView = receiver.widgetManager.peekWidget(viewId);
			if (widgetView != null)
			{
				receiver.widgetManager.handler.post(new WidgetBoundsTask(receiver.widgetManager, x, y, widgetView));
				IconPackManager.IconPackInfo.clickChildAt(widgetView, x, y, clickX, clickY);
			}
		}
	}
}
