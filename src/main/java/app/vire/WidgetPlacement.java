/*
 * Holds one widget view's bounds on its layer and pushes them to the view. setBounds and
 * reportSize store new edges, and both end in apply, which resizes the layout parameters, lays the
 * view out and invalidates the layer.
 */
package app.vire;

import android.view.ViewGroup;

/**
 * The widget layer's entry for one widget view (ScreenLayout.views, keyed by widget id): where the
 * view lies on the layer, {left, top, right, bottom}, and the layout parameters it was added with.
 */
public final class WidgetPlacement {
	private final ScreenLayout layout;
	private final BaseWidgetView view;
	/**
	 * When set, this is used in place of the view's own layout parameters; when both are null,
	 * apply only lays the view out.
	 */
	ViewGroup.LayoutParams layoutParams = null;
	private int left, top, right, bottom;

	WidgetPlacement(ScreenLayout layout, BaseWidgetView view) {
		this.layout = layout;
		this.view = view;
	}

	/** Moves the view to the given bounds. */
	void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		apply();
	}

	/** The view was rendered at w x h: its bounds keep their corner and take that size. */
	void reportSize(int w, int h) {
		// Example: bounds (10, 20, 110, 70) with a reported 40 x 30 become (10, 20, 50, 50).
		setBounds(left, top, left + w, top + h);
	}

	/** Lays the view out at the bounds and sizes its layout parameters to them, so the layer keeps that size. */
	void apply() {
		ViewGroup.LayoutParams params = layoutParams != null ? layoutParams : view.getLayoutParams();
		// Parameters are rewritten only on a size change, since setLayoutParams asks for a new
		// layout pass; for bounds (10, 20, 110, 70) they become 100 x 50.
		if (params != null && (params.width != right - left || params.height != bottom - top)) {
			params.width = right - left;
			params.height = bottom - top;
			view.setLayoutParams(params);
		}
		view.layout(left, top, right, bottom);
		layout.invalidate();
	}
}
