package app.vire;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;

import com.gartalin.engine.VireJNI;

/**
 * Widget view that renders into a GL texture through GlTexture and uploads the result with
 * VireJNI; the shared renderer is touched only while holding its drawLock.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class WidgetView extends BaseWidgetView {
	private final GlTexture texture;
	private int lastTextureId;
	private final Object lock;
	private final ViewRenderer viewRenderer = ViewRenderer.getInstance();
	private final ViewDrawer drawer = new ViewDrawer(this);
	
	public WidgetView(Context context) {
		super(context);
		lock = new Object();
		lastTextureId = 0;
		texture = new GlTexture(viewRenderer);
		setWidgetVisibility(false);
		// Without this, draw() would not be called, and draw() is what puts the texture on screen.
		setWillNotDraw(false);
        this.context = context;
        resetBounds(null, null);
	}

	@Override
	public boolean isReady() {
		return viewRenderer.glReady;
	}

	@Override
	public void release() {
		ViewRenderer.release(texture);
	}
	
	@Override
	public boolean isTextureBacked() {
		return true;
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View view, long drawingTime) {
		return drawChildContent(canvas, view, drawingTime);
    }
	
	@Override
	public void refreshTexture() {
		// Only the low four bits hold the state, and only states 1 and 2 are refreshed here.
		synchronized(lock) {
    		//Update the cached view
    		if((stateFlags & 0xf) == STATE_SET
    				|| (stateFlags & 0xf) == STATE_CHANGED) {
    			// Bit 0x10000 marks a pending bounds change: this branch commits and reports the
    			// size without re-rendering.
    			if((stateFlags & 0x10000) == 0x10000) {
    				ViewParent parent = this.getParent();

    				//Commit the changes to the bounds
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    					updateBounds(width, height);
    				}

    				if(parent != null && parent instanceof ScreenLayout) {
    					//Resize the view's placement on the widget layer
    					WidgetPlacement rep = ((ScreenLayout) parent).views.get(getAppWidgetId());
    					if(rep != null)
    						rep.reportSize(width, height);
    				}

    				//Mark the widget for refresh, except when removed
    				if((stateFlags & 0xf) != STATE_REMOVED) {
    					if(WidgetManager.instance != null)
    						WidgetManager.instance.markForRefresh(getAppWidgetId());
    				} 

    				// Clears the pending bit and sets 0x20000 so the next draw() is not skipped;
    				// the state bits are kept.
    				stateFlags = (stateFlags & (~0x10000)) | 0x20000;
    			} else {
    				this.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
    						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		    		int[] rects = allocBounds(null);
		    		rects[0] = 0;
		    		rects[1] = 0;
		    		rects[2] = width;
		    		rects[3] = height;

		    		//Resize the view's placement on the widget layer
		    		ViewParent parent = this.getParent(); 
		    		if(parent != null && parent instanceof ScreenLayout) {
		    			WidgetPlacement rep = ((ScreenLayout) parent).views.get(getAppWidgetId());
		    			if(rep != null)
		    				rep.reportSize(width, height);
		    		}

		    		//And finally, update the texture
		        	int textureId = texture.prepare(width, height);
		        	invalidate();
		    		// Overwrites every flag, so the state bits become 0 and later calls skip this
		    		// block until the state is set again.
		    		stateFlags = 0x20000;

		    		//Skip uploading the texture if the texture id is still the same
		    		if(textureId != lastTextureId) {
		    			String label = "";
		    			AppWidgetProviderInfo info = getAppWidgetInfo();
		    			if(info != null)
		    				label = info.label;
		    			// Remembers the uploaded texture id so an unchanged id skips the next
		    			// upload.
		    			lastTextureId = textureId;

		    			//Flush the texture
		    			if(VireJNI.widgetTextureFromBMP(getAppWidgetId(), null, bitmapData, rects, label, 33, lastTextureId))
		    				VireJNI.widgetTextureFromBMP(-1, null, null, null, null, 4, 0);
		    		}
    			}
	    	}
		}
	}
	
	//Renders the widget into its texture
	@Override
	public void renderTexture(int widthSpec, int heightSpec, int appWidgetId, String label) {
    	int[] rects = computeSize(widthSpec, heightSpec);
		lastTextureId = texture.update(width, height);
		
		//Pull the preview bitmap
		Bitmap src = null;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AppWidgetProviderInfo info = getAppWidgetInfo();
			if(info != null) {
				Drawable dr = ApplicationManager.loadPreview(info);
				if(dr != null) {
					src = LauncherReceiver.BitmapHelper.drawableToBitmap(dr, true);
					// The preview must match the widget size exactly, for example 200x100 for a
					// 200x100 widget; scaling is unfiltered.
					if(src.getWidth() != width || src.getHeight() != height)
						src = Bitmap.createScaledBitmap(src, width, height, false);
				}
			}
		}

		//Update the bitmap on the render queue and wait until it is done; without GL there is no queue
		if (isReady()) {
			viewRenderer.drawLock.lock();
			// Leftover permits are drained so the acquire below waits for this task, not an earlier
			// one; the lock keeps other callers out meanwhile.
			viewRenderer.frameReady.drainPermits();
			viewRenderer.renderThread.post(new TextureUploader(texture, src));
			try {
				viewRenderer.frameReady.acquire();
			} catch (InterruptedException e) {
				// An interrupt still waits for the queued task, which uses the preview, then keeps
				// the thread's interrupt status.
				viewRenderer.frameReady.acquireUninterruptibly();
				Thread.currentThread().interrupt();
			}
			viewRenderer.drawLock.unlock();
		}
		// The preview is recycled only after the wait, once the queued task has had its turn.
		if(src != null)
			src.recycle();
		
		//Upload the texture
		if(VireJNI.widgetTextureFromBMP(getAppWidgetId(), null, bitmapData, rects, label, 33, lastTextureId))
			VireJNI.widgetTextureFromBMP(-1, null, null, null, null, 4, 0);
	}

	@Override
	public void draw(Canvas ignore) {
		// Draws only when a redraw is needed or 0x20000 is set; the bit is cleared so one request
		// draws once.
		if(!needsRedraw() && (stateFlags & 0x20000) != 0x20000)
			return;
		stateFlags = stateFlags & (~0x20000);


		if(texture.ready) {
			Rect r = new Rect();
			// Bounds are read and reset in one step under their monitor, so a concurrent update is
			// not half-read.
			synchronized(bounds) {
				r.top = bounds[1];
				r.bottom = bounds[3];
				r.left = bounds[0];
				r.right = bounds[2];
				resetBounds(null, null);
				dirty = false;
			}
			viewRenderer.drawLock.lock();
			// While canvas is null nothing is drawn and dirty stays unchanged.
			if(texture.canvas != null) {
				ViewRenderer.drawToTexture(viewRenderer, texture.width, texture.height, texture.textureId, texture.canvas, drawer);
				texture.dirty = true;
				RenderContext current = RenderContext.getCurrent();
				if(current != null) {
					RenderScheduler scheduler = current.scheduler;
					if(scheduler.listener != null)
						scheduler.listener.onEvent(5);
				}
			}
			viewRenderer.drawLock.unlock();
		}
	}
	
	/**
	 * draw() never calls super.draw; this is the route for normal view drawing, and a null canvas
	 * is ignored.
	 */
	public void drawContent(Canvas canvas) {
		if(canvas != null)
			super.draw(canvas);
	}
}
