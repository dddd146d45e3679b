package app.vire;

final class WidgetClickTask implements java.lang.Runnable
{
	private LauncherReceiver host;
	private int viewId;
	private int x;
	private int y;
	private int width;
	private int height;
	WidgetClickTask(LauncherReceiver receiver, int viewId, int x, int y, int width, int height)
	{
		host = receiver;
		this.viewId = viewId;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	@Override
	public final void run()
	{
		// Does nothing when there is no renderer or no view matches viewId. Otherwise the bounds
		// task is queued on the renderer's handler before clickChildAt runs.
		if (host.renderer != null)
		{
			BaseWidgetView widgetView = host.renderer.peekWidget(viewId);
			if (widgetView != null)
			{
				host.renderer.handler.post(new WidgetBoundsTask(host.renderer, x, y, widgetView));
				IconPackManager.IconPackInfo.clickChildAt(widgetView, x, y, width, height);
			}
		}
	}
}
