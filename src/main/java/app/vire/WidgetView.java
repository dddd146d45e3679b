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
@TargetApi(14)
public final class WidgetView extends BaseWidgetView {
	private final GlTexture renderer;
	private int lastValue;
	private final Object lock;
	private final ViewRenderer textureManager = ViewRenderer.getInstance();
	private final ViewDrawer drawer = new ViewDrawer(this);
	
	public WidgetView(Context context) {
		super(context);
		lock = new Object();
		lastValue = 0;
		renderer = new GlTexture(textureManager);
		setWidgetVisibility(false);
		// Without this, draw() would not be called, and draw() is what puts the texture on screen.
		setWillNotDraw(false);
        this.context = context;
        resetBounds(null, null);
	}

	@Override
	public boolean isReady() {
		return textureManager.glReady;
	}

	@Override
	public void release() {
		ViewRenderer.release(renderer);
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
    		if((stateFlags & 0xf) == 1
    				|| (stateFlags & 0xf) == 2) {
    			// Bit 0x10000 marks a pending bounds change: this branch commits and reports the
    			// size without re-rendering.
    			if((stateFlags & 0x10000) == 0x10000) {
    				ViewParent val = this.getParent();

    				//Commit the changes to the bounds
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    					updateBounds(width, height);
    				}

    				if(val != null && val instanceof ScreenLayout) {
    					//Inform the framework that this size has been received
    					WidgetPlacement rep = ((ScreenLayout) val).views.get(getAppWidgetId());
    					if(rep != null)
    						rep.reportSize(width, height);
    				}

    				//Mark the widget for refresh, except when removed
    				if((stateFlags & 0xf) != 5) {
    					int w = this.getAppWidgetId();
    					if(WidgetManager.instance != null)
    						WidgetManager.instance.markForRefresh(w);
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

		    		//Notify the system of the widget size
		    		ViewParent val = this.getParent(); 
		    		if(val != null && val instanceof ScreenLayout) {
		    			WidgetPlacement rep = ((ScreenLayout) val).views.get(getAppWidgetId());
		    			if(rep != null)
		    				rep.reportSize(width, height);
		    		}

		    		//And finally, update the texture
		        	int fcolor = renderer.prepare(width, height);
		        	invalidate();
		    		// Overwrites every flag, so the state bits become 0 and later calls skip this
		    		// block until the state is set again.
		    		stateFlags = 0x20000;

		    		//Skip uploading the texture if the sample is still the same
		    		if(fcolor != lastValue) {
		    			String label = "";
		    			AppWidgetProviderInfo info = getAppWidgetInfo();
		    			if(info != null)
		    				label = info.label;
		    			// Remembers the uploaded sample so an unchanged sample skips the next
		    			// upload.
		    			lastValue = fcolor;

		    			//Flush the texture
		    			if(VireJNI.widgetTextureFromBMP(getAppWidgetId(), null, bitmapData, rects, label, 33, lastValue))
		    				VireJNI.widgetTextureFromBMP(-1, null, null, null, null, 4, 0);
		    		}
    			}
	    	}
		}
	}
	
	//Renders the widget into its texture
	@Override
	public void renderTexture(int widthSpec, int heightSpec, int resetFlag, String label) {
    	int[] rects = computeSize(widthSpec, heightSpec);
		lastValue = renderer.update(width, height);
		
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
			textureManager.drawLock.lock();
			// Leftover permits are drained so the acquire below waits for this task, not an earlier
			// one; the lock keeps other callers out meanwhile.
			textureManager.frameReady.drainPermits();
			textureManager.renderThread.post(new TextureUploader(renderer, src));
			try {
				textureManager.frameReady.acquire();
			} catch (InterruptedException e) {
				// An interrupt still waits for the queued task, which uses the preview, then keeps
				// the thread's interrupt status.
				textureManager.frameReady.acquireUninterruptibly();
				Thread.currentThread().interrupt();
			}
			textureManager.drawLock.unlock();
		}
		// The preview is recycled only after the wait, once the queued task has had its turn.
		if(src != null)
			src.recycle();
		
		//Upload the texture
		if(VireJNI.widgetTextureFromBMP(getAppWidgetId(), null, bitmapData, rects, label, 33, lastValue))
			VireJNI.widgetTextureFromBMP(-1, null, null, null, null, 4, 0);
	}

	@Override
	public void draw(Canvas ignore) {
		// Draws only when a redraw is needed or 0x20000 is set; the bit is cleared so one request
		// draws once.
		if(!needsRedraw() && (stateFlags & 0x20000) != 0x20000)
			return;
		stateFlags = stateFlags & (~0x20000);


		if(renderer.ready) {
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
			textureManager.drawLock.lock();
			// While surface is null nothing is drawn and dirty stays unchanged.
			if(renderer.surface != null) {
				ViewRenderer.drawToTexture(textureManager, renderer.width, renderer.height, renderer.textureId, renderer.surface, drawer);
				renderer.dirty = true;
				RenderContext current = RenderContext.getCurrent();
				if(current != null) {
					RenderScheduler scheduler = current.scheduler;
					if(scheduler.listener != null)
						scheduler.listener.onEvent(5);
				}
			}
			textureManager.drawLock.unlock();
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
