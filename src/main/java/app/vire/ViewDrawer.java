/*
 * Holds one WidgetView and forwards each draw call to its drawContent, on whatever canvas the
 * caller passes.
 */
package app.vire;

import android.graphics.Canvas;

/**
 * Draws a WidgetView's own content onto the canvas ViewRenderer.drawToTexture hands it.
 */
final class ViewDrawer {
	private final WidgetView view;

	ViewDrawer(WidgetView view) {
		this.view = view;
	}

	void draw(Canvas canvas) {
		view.drawContent(canvas);
	}
}
