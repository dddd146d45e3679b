/*
 * Runs the engine's draw loop on its own thread, one pass per permit of frameSemaphore. Each pass
 * picks up the pending surface, makes it current through isValid, reports the textures the UI drew
 * into, then draws or clears and swaps. Frame requests come from releasePermits, which tops
 * permits up, and queueSurface, which always adds one, so the loop sleeps in acquire while nobody
 * asks. When the loop ends, because running turned false or an exception was thrown, the surface
 * is terminated, RenderContext is detached and the resumed activity is asked to finish.
 */
package app.vire;

import com.gartalin.engine.VireJNI;

import javax.microedition.khronos.opengles.GL10;

/**
 * Render loop that passes through once per semaphore permit. A surface given to queueSurface
 * replaces the current one at the next pass.
 */
public final class EngineRenderThread extends Thread {
    /**
     * Read and replaced only inside run, so it takes no lock.
     */
    private EngineSurfaceView currentSurface = null;
    /**
     * Written from other threads by queueSurface and read by the loop through the synchronized
     * getPendingSurface.
     */
    private volatile EngineSurfaceView pendingSurface = null;
    /**
     * Checked only at the top of each pass, so clearing it ends the loop once a blocked acquire
     * gets its next permit.
     */
    public volatile boolean running = true;
    public Thread renderThread = null;
    private boolean awaitingFirstFrame = true;
    public final java.util.concurrent.Semaphore frameSemaphore;
private final IdleWatchdog host;

    public EngineRenderThread(EngineSurfaceView surface, IdleWatchdog host) {
        pendingSurface = surface;
        // One permit at the start, so the first pass runs and picks up the constructor's surface
        // without any request.
        frameSemaphore = new java.util.concurrent.Semaphore(1);
        this.host = null;
        awaitingFirstFrame = true;
    }

    @Override
public final void run() {
        try {
            renderThread = Thread.currentThread();
            // Paired with RenderContext.detach in finally, which runs however the loop ends.
            RenderContext.attach(this);
            while (running) {
                TouchInputHandler.resetPressed();
                // Garbage collection runs only when no permit is waiting, nothing is pressed and
                // the first frame has been drawn.
                if (!isFrameReady()) {
                    if (!TouchInputHandler.hasPressed()) {
                        if (!this.awaitingFirstFrame) {
                            System.gc();
                        }
                    }
                }
                // Blocks until queueSurface or releasePermits grants a permit.
                this.frameSemaphore.acquire();
                if (currentSurface != null) {
                    // The old surface is terminated before switching. A null pending surface
                    // leaves nothing to draw.
                    if (!currentSurface.equals(getPendingSurface())) {
                        currentSurface.terminate();
                        currentSurface = getPendingSurface();
                    }
                } else {
                    currentSurface = getPendingSurface();
                }
                // A true isValid leaves this surface's surfaceLock held until the end of this
                // block. A false one leaves nothing held, and the permit is spent without drawing.
                if (currentSurface != null && currentSurface.isValid()) {
                    if (VireActivity.isActive()) {
                        ViewRenderer viewRenderer = ViewRenderer.getInstance();
                        // Each texture flagged dirty is reported to the engine once and its flag
                        // is cleared, with drawLock held for the scan.
                        viewRenderer.drawLock.lock();
                        int n = ViewRenderer.textures.size();
                        for (int i = 0; i < n; ++i) {
                            GlTexture texture = ViewRenderer.textures.valueAt(i);
                            boolean updated = false;
                            if (texture.dirty) {
                                updated = true;
                                texture.dirty = false;
                            }
                            if (updated) {
                                VireJNI.textureUpdated(texture.textureId);
                            }
                        }
                        viewRenderer.drawLock.unlock();
                    }
                    if (currentSurface.gl != null) {
                        if (!currentSurface.skipDraw) {
                            currentSurface.renderer.onDrawFrame(currentSurface.gl);
                        } else {
                            currentSurface.gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                            // The frame is cleared to transparent black instead of drawn.
                            currentSurface.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                        }
                    }
                    // Cleared after the first pass with a valid surface, drawn or not; from then
                    // on idle passes may run gc.
                    awaitingFirstFrame = false;
                    if (currentSurface.gl != null) {
                        currentSurface.swapBuffers();
                    }
                    // Releasing the lock only here means a waiting surfaceDestroyed goes on after
                    // the frame has been swapped, not during it.
                    currentSurface.surfaceLock.unlock();
                }
            }
        } catch (Exception thr) {
            // Exception includes the InterruptedException that acquire throws, so interrupting the
            // thread while it waits ends the loop.
            android.util.Log.e("VireRenderThread", "render loop stopped", thr);
            return;
        } finally {
            RenderContext.detach(this);
            // Also runs after the catch returns. The unlock can throw if the lock isn't held, and
            // that is swallowed.
            if (currentSurface != null) {
                // terminate releases EGL on this thread, which is the thread that made the context
                // current.
                currentSurface.terminate();
                try {
                    currentSurface.surfaceLock.unlock();
                }
                catch (Exception illegalMonitorStateException) {
                    // empty catch block
                }
            }
            VireActivity activity = VireActivity.getInstance();
            // Finishing is posted to the UI thread only while the activity is still resumed.
            if (activity != null && activity.resumed) {
                activity.runOnUiThread(new FinishActivityTask(this, activity));
            }
        }
    }

    /**
     * True when a frame request is already waiting; the loop uses this to skip gc before a frame
     * it is about to draw.
     */
    public final synchronized boolean isFrameReady() {
        return frameSemaphore.availablePermits() > 0;
    }

    /**
     * Tops permits up to n without going past it. With n=1, 0 available releases 1 and 1 available
     * releases none.
     */
    public final synchronized void releasePermits(int n) {
        int available = this.frameSemaphore.availablePermits();
        if (available < n) {
            this.frameSemaphore.release(n - available);
        }
    }

    /**
     * The release wakes the loop so the switch doesn't wait for a frame request.
     */
    public final synchronized void queueSurface(EngineSurfaceView surface) {
        // Unlike releasePermits, this always adds a permit, so two quick calls queue two passes.
        // The second pass finds the same pending surface and simply draws again.
        pendingSurface = surface;
        frameSemaphore.release();
    }

    private synchronized EngineSurfaceView getPendingSurface() {
        return pendingSurface;
    }
}
