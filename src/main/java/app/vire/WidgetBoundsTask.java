/*
 * Runnable that fits a widget's requested top-left position on the screen and stores the resulting
 * rectangle in the placement registered under the widget's id.
 */
package app.vire;

import android.graphics.Point;

final class WidgetBoundsTask implements Runnable {

	private WidgetManager widgetHost;

	private int left;

	private int top;

	private BaseWidgetView widgetView;
	
	WidgetBoundsTask(WidgetManager widgetHost, int left, int top, BaseWidgetView widgetView) {
		this.widgetHost = widgetHost;
		this.left       = left;
		this.top        = top;
		this.widgetView = widgetView;
	}
	
	@Override
	public final void run() {
		ScreenLayout layer = this.widgetHost.container;
		int x = this.left;
		int y = this.top;
		BaseWidgetView widget = this.widgetView;
		// Negative coordinates are clamped to 0 before the right and bottom edges are computed.
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		int r = x + widget.width;
		int b = y + widget.height;
		Point screenSize = new Point();
		try {
			// Any failure to read the screen size is rethrown wrapped in a RuntimeException.
			ColorPicker.ColorPickerCallback.getScreenSize(VireActivity.getInstance().getApplicationContext(), screenSize);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		// Overflow shifts the whole box back by the overlap. For example, x 900, width 300 and
		// screen width 1080 give overlap 120, so x becomes 780 and r 1080. The 0 clamp is not
		// applied again afterwards.
		if (r > screenSize.x) {
			int overlap = r - screenSize.x;
			x -= overlap;
			r -= overlap;
		}
		if (b > screenSize.y) {
			int overlap = b - screenSize.y;
			y -= overlap;
			b -= overlap;
		}
		WidgetPlacement placement = layer.views.get(widget.getAppWidgetId());
		// With no placement for the widget id, the computed bounds are dropped.
		if (placement != null) {
			placement.setBounds(x, y, r, b);
		}
	}
	
}
