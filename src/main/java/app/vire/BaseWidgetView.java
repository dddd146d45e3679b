/*
 * Holds a hosted app widget whose pixels go to the engine rather than to the screen, and tracks
 * what must be redrawn. setAppWidget() sets state 1. Later, contentChanged() or a new size from
 * setCellSize() raises an idle view to state 2 and has WidgetManager mark it for refresh; update()
 * then calls refreshTexture() only while the view is attached. setRemoved() ends this with state
 * 5. invalidateChildInParent() grows bounds to cover every invalidated rectangle under the bounds
 * monitor, and resetBounds() replaces or empties that region.
 */
package app.vire;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.RemoteViews;

/**
 * A widget's view on the widget layer. It is not shown by Android: a subclass draws it into a GL
 * texture the engine shows. The low four bits of stateFlags hold the state (0 idle, 1 set up, 2
 * content changed, 5 removed); 0x10000 marks a size not yet told to the provider, 0x20000 asks
 * draw() for one pass.
 */
public abstract class BaseWidgetView extends AppWidgetHostView {
	static final int STATE_IDLE = 0;
	static final int STATE_SET = 1;
	static final int STATE_CHANGED = 2;
	static final int STATE_REMOVED = 5;

	protected Context context;
	/**
	 * Only the low four bits hold the state. The flag bits above them survive every state change,
	 * since writes either mask with ~0xf or OR in bits.
	 */
	int stateFlags = STATE_IDLE;
	/** The view's size in pixels, which is also its texture's size. */
	int width = 0;
	int height = 0;
	/** The region changed since the last draw, {left, top, right, bottom}; also its own monitor. */
	final int[] bounds = new int[4];
	/** Whether bounds hold a changed region. */
	boolean dirty = false;
	/**
	 * The view's pixels for the engine, for a view that is not texture-backed; a texture-backed
	 * view leaves it null, its pixels being in its texture.
	 */
	int[] bitmapData = null;
	/** Guards attached. */
	final Object viewLock = new Object();
	/** True from setAppWidget() until the engine releases or removes the view. */
	boolean attached = false;

	public BaseWidgetView(Context context) {
		super(context);
		this.context = context;
	}

	/** Whether the view can be drawn into its texture. */
	public abstract boolean isReady();

	/** Frees the view's texture. */
	public abstract void release();

	/** Whether the view's pixels live in a GL texture rather than in bitmapData. */
	public abstract boolean isTextureBacked();

	/** Commits a pending size or redraws the texture, for the states 1 and 2. */
	public abstract void refreshTexture();

	/** Sizes the view and its texture, fills the texture with the provider's preview and tells the engine. */
	public abstract void renderTexture(int widthSpec, int heightSpec, int appWidgetId, String label);

	/** The padding an AppWidgetHostView gives widgets in the running launcher, {left, top, right, bottom}. */
	static int[] getPadding() {
		// Stays all zeros when no activity is running.
		int[] padding = new int[4];
		VireActivity activity = VireActivity.getInstance();
		if (activity != null) {
			// A null Rect argument asks the platform to allocate the padding it returns.
			Rect r = getDefaultPaddingForWidget(activity, activity.getComponentName(), null);
			padding[0] = r.left;
			padding[1] = r.top;
			padding[2] = r.right;
			padding[3] = r.bottom;
		}
		return padding;
	}

	/** Where a point of a widget's content lies in its view: past the left and top padding. */
	static int[] getLocationOffset() {
		int[] padding = getPadding();
		return new int[] { padding[0], padding[1] };
	}

	/** A view without padding is locked to the position it is given. */
	final boolean isLocked() {
		return getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0;
	}

	/** Binds the view to its widget: it is set up and renders from now on. */
	final void setAppWidget() {
		synchronized (viewLock) {
			attached = true;
		}
		// Only the state bits are replaced. 0x10000 and 0x20000 stay set, so a size given before
		// binding is still told to the provider.
		stateFlags = (stateFlags & ~0xf) | STATE_SET;
	}

	/** The view is being removed: it renders no more. */
	final void setRemoved() {
		synchronized (viewLock) {
			attached = false;
		}
		stateFlags = (stateFlags & ~0xf) | STATE_REMOVED;
	}

	/** Brings the texture up to date while the view is attached. */
	final void update() {
		// A view that is detached, before setAppWidget() or after setRemoved(), skips the refresh.
		synchronized (viewLock) {
			if (!attached)
				return;
		}
		refreshTexture();
	}

	/** Sizes the view to cells of the widget layer; a new size is told to the provider at the next refresh. */
	final void setCellSize(int[] cells) {
		// E.g. cells {2, 1} with cells of 100 by 120 pixels give a 200 by 120 view. Only a real
		// change of size marks the view, so repeated calls with the same cells do nothing.
		int w = cells[0] * WidgetManager.cellWidth;
		int h = cells[1] * WidgetManager.cellHeight;
		if (w != width || h != height) {
			width = w;
			height = h;
			// A view already in state 1 or 2 keeps its state; only an idle one is raised to 2. The
			// 0x10000 bit is set in every case.
			if ((stateFlags & 0xf) == STATE_IDLE)
				stateFlags |= STATE_CHANGED;
			stateFlags |= 0x10000;
			if (WidgetManager.instance != null)
				WidgetManager.instance.markForRefresh(getAppWidgetId());
		}
	}

	/** Places the view at x, y at its size, through its entry on the widget layer when it has one. */
	final void moveTo(int x, int y) {
		ViewParent parent = getParent();
		// A view on a ScreenLayout is placed through its WidgetPlacement entry, looked up by
		// widget id. A view with no entry or with another parent is laid out directly.
		WidgetPlacement rep = parent instanceof ScreenLayout ? ((ScreenLayout) parent).views.get(getAppWidgetId()) : null;
		if (rep != null)
			rep.setBounds(x, y, x + width, y + height);
		else
			layout(x, y, x + width, y + height);
	}

	/** Shows or hides the view; a shown view is marked for the next refresh pass. */
	final void setWidgetVisibility(boolean visible) {
		// INVISIBLE rather than GONE keeps the view's size while it is hidden.
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible && WidgetManager.instance != null)
			WidgetManager.instance.markForRefresh(getAppWidgetId());
	}

	/** The content changed: an idle view is redrawn at the next refresh pass. */
	final void contentChanged() {
		if ((stateFlags & 0xf) == STATE_IDLE)
			stateFlags |= STATE_CHANGED;
		if (WidgetManager.instance != null)
			WidgetManager.instance.markForRefresh(getAppWidgetId());
	}

	@Override
	public void updateAppWidget(RemoteViews remoteViews) {
		super.updateAppWidget(remoteViews);
		contentChanged();
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirtyRect) {
		// location holds the child's offset in this view, so dirtyRect plus location gives the
		// region in the view's own coordinates; e.g. a rect 0,0–10,10 at offset {5, 8} adds
		// 5,8–15,18. A second call before a reset widens bounds to cover both rects.
		if (location != null && dirtyRect != null) {
			synchronized (bounds) {
				if (dirty) {
					bounds[0] = Math.min(bounds[0], dirtyRect.left + location[0]);
					bounds[1] = Math.min(bounds[1], dirtyRect.top + location[1]);
					bounds[2] = Math.max(bounds[2], dirtyRect.right + location[0]);
					bounds[3] = Math.max(bounds[3], dirtyRect.bottom + location[1]);
				} else {
					resetBounds(dirtyRect, location);
				}
				dirty = true;
			}
			contentChanged();
		}
		// The normal invalidation path still runs after the region is recorded.
		return super.invalidateChildInParent(location, dirtyRect);
	}

	/** Whether a changed region waits to be drawn. */
	final boolean needsRedraw() {
		return dirty;
	}

	/** Sets the changed region to rect moved by offset {x, y}, or empties it when rect is null. */
	final void resetBounds(Rect rect, int[] offset) {
		synchronized (bounds) {
			if (rect == null) {
				// An empty region is all zeros. dirty is not touched here, so callers clear it on
				// their own.
				bounds[0] = 0;
				bounds[1] = 0;
				bounds[2] = 0;
				bounds[3] = 0;
			} else {
				int dx = offset != null ? offset[0] : 0;
				int dy = offset != null ? offset[1] : 0;
				bounds[0] = rect.left + dx;
				bounds[1] = rect.top + dy;
				bounds[2] = rect.right + dx;
				bounds[3] = rect.bottom + dy;
			}
		}
	}

	/** An array for {left, top, right, bottom}: the given one, or a new one when it is null or short. */
	final int[] allocBounds(int[] rects) {
		return rects != null && rects.length >= 4 ? rects : new int[4];
	}

	/**
	 * Sizes the view to the given sizes (pixels or MeasureSpecs) and lays it out; returns its bounds
	 * {0, 0, width, height}.
	 */
	final int[] computeSize(int widthSpec, int heightSpec) {
		// MeasureSpec.getSize drops the mode bits, so a plain pixel count small enough for the
		// size bits passes through unchanged.
		width = MeasureSpec.getSize(widthSpec);
		height = MeasureSpec.getSize(heightSpec);
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// The view keeps its current left and top and only takes on the new size.
		layout(getLeft(), getTop(), getLeft() + width, getTop() + height);
		// allocBounds(null) always makes a new array, so each call returns its own {0, 0, width,
		// height}.
		int[] rects = allocBounds(null);
		rects[2] = width;
		rects[3] = height;
		return rects;
	}

	/** Tells the provider the view's size, in dp. */
	final void updateBounds(int w, int h) {
		// E.g. 300 by 150 pixels at density 2.0 gives 150 by 75 dp, truncated. The same size goes
		// out as both minimum and maximum, with no options bundle.
		float density = getResources().getDisplayMetrics().density;
		int dw = (int) (w / density);
		int dh = (int) (h / density);
		updateAppWidgetSize(null, dw, dh, dw, dh);
	}

	/** The normal drawing of one child, for subclasses that override drawChild. */
	protected final boolean drawChildContent(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}
}
