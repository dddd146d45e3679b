/*
 * update posts a TextureResizeTask to the renderer's render thread and blocks the caller on
 * frameReady while holding the renderer's drawLock. prepare adds the canvas and computes ready,
 * and release drops the canvas and posts a TextureDeleter. The two static flags apply to every
 * texture at once.
 */
package app.vire;

/**
 * A GL texture one view is drawn into. Its texture object is made, sized and deleted on its
 * ViewRenderer's render thread; the view draws into it on the UI thread through the hidden
 * hardware canvas. Without GL (the renderer not ready) nothing is made and the id stays 0.
 */
final class GlTexture {
	/** updateUi's visible: views are drawn into their textures while the UI shows. */
	static volatile boolean uiVisible = true;
	/** updateUi's forceFade: views are still drawn into their textures while the UI fades out. */
	static volatile boolean forceFade = false;

	final ViewRenderer renderer;
	/** The engine's texture object; 0 until made. */
	volatile int textureId = 0;
	volatile int width = 0;
	volatile int height = 0;
	/** The hardware canvas the view is drawn with; null without GL. */
	Object canvas = null;
	/** Whether draw() can draw the view into the texture now. */
	volatile boolean ready = false;
	/** Set when the view was drawn into the texture; EngineRenderThread tells the engine and clears it. */
	volatile boolean dirty = false;

	GlTexture(ViewRenderer renderer) {
		this.renderer = renderer;
	}

	/** Makes or resizes the texture to width x height on the render thread, waits for it, and returns its id. */
	int update(int width, int height) {
		// Work is posted only when GL is ready and the texture is either missing or being resized.
		// For example, update(256, 128) on a 256 x 128 texture returns its id at once.
		if (renderer.glReady && (textureId == 0 || this.width != width || this.height != height)) {
			renderer.drawLock.lock();
			try {
				// Old permits are dropped first, so the wait below ends only on a permit released
				// after this post.
				renderer.frameReady.drainPermits();
				renderer.renderThread.post(new TextureResizeTask(this, width, height));
				// Uninterruptible, so an interrupt does not end the wait early.
				renderer.frameReady.acquireUninterruptibly();
			} finally {
				renderer.drawLock.unlock();
			}
		}
		return textureId;
	}

	/** As update(), and makes the canvas the view is drawn with; ready tells whether it can be drawn now. */
	int prepare(int width, int height) {
		int id = update(width, height);
		if (canvas == null && renderer.glReady) {
			try {
				canvas = renderer.gles20CanvasConstructor.newInstance(false);
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		}
		// ready needs all three: the UI shown or fading, a canvas, and a texture that has been
		// made.
		ready = (uiVisible || forceFade) && canvas != null && id != 0;
		return id;
	}

	/** The view no longer draws into the texture; its texture object is deleted on the render thread. */
	void release() {
		ready = false;
		canvas = null;
		if (textureId != 0 && renderer.renderThread != null)
			renderer.renderThread.post(new TextureDeleter(this));
	}
}
