/*
 * Ties Android's SurfaceHolder callbacks, which run on the UI thread, to EGL work on the render
 * thread. The callbacks only record state (hasSurface, size, sizeChanged) and wake the render
 * thread through ChangeCallback; isValid and makeCurrent turn that state into an EGL context and
 * window surface. surfaceLock orders the two sides so the holder's surface is not destroyed
 * mid-frame, and drawLock lets a detached view stop drawing. makeCurrent drives the renderer:
 * onSurfaceCreated for each new context, and onSurfaceChanged after each new window surface or
 * size change.
 */
package app.vire;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.gartalin.engine.VireJNI;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL surface. Its frames are drawn by EngineRenderThread, not by GLSurfaceView's own
 * thread: on that thread isValid() makes the EGL context and window surface current once Android
 * has made the surface, swapBuffers() shows a frame and terminate() releases EGL. No EGL call is
 * made before the surface exists.
 */
public class EngineSurfaceView extends GLSurfaceView {
	/**
	 * Context attribute key, passed with the value 2 in makeCurrent to ask for an OpenGL ES 2
	 * context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	/** Hands this surface to the render thread and wakes it. */
	public final ChangeCallback callback = new ChangeCallback();
	/** Held by the UI thread while the view is detached (lockHeld): nothing is drawn meanwhile. */
	public final ReentrantLock drawLock = new ReentrantLock();
	/**
	 * Lets onDetachedFromWindow take drawLock only once; a second detach would otherwise raise the
	 * reentrant hold count again.
	 */
	public volatile boolean lockHeld = false;
	/** Held by the render thread from a successful isValid() until the frame is shown. */
	public final ReentrantLock surfaceLock = new ReentrantLock();
	/** The GL of the current context on the render thread; null until made. */
	public GL10 gl = null;
	public final GLSurfaceView.Renderer renderer;
	/** Frames are cleared instead of drawn, while the engine could not start on this surface. */
	public volatile boolean skipDraw = false;

	private final EventBus eventBus;
	private final boolean translucent;
	private final boolean depth;
	/**
	 * Set and cleared by the holder callbacks on the UI thread and read by isValid on the render
	 * thread; it is cleared under surfaceLock.
	 */
	private volatile boolean hasSurface = false;
	/**
	 * Makes the next makeCurrent call onSurfaceChanged with surfaceWidth x surfaceHeight. It is
	 * set by surfaceChanged and by every new window surface.
	 */
	private volatile boolean sizeChanged = false;
	private volatile int surfaceWidth = 0;
	private volatile int surfaceHeight = 0;
	private EGL10 egl = null;
	private EGLDisplay eglDisplay = null;
	private EGLConfig eglConfig = null;
	private EGLContext eglContext = null;
	private EGLSurface eglSurface = null;

	/**
	 * translucent asks for an alpha channel, depth for a depth buffer; a null renderer draws the
	 * engine (VireJNI.init, resize, render).
	 */
	public EngineSurfaceView(Context context, EventBus eventBus, boolean translucent, boolean depth,
			GLSurfaceView.Renderer renderer) {
		super(context);
		this.eventBus = eventBus;
		this.translucent = translucent;
		this.depth = depth;
		this.renderer = renderer != null ? renderer : new EngineRenderer();
		if (translucent)
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	/** The UI's EGL context that offscreen contexts share textures with (ContextCaptureTask keeps it). */
	public static EGLContext getSharedEglContext() {
		EGLContext shared = VireActivity.eglContext;
		return shared != null ? shared : EGL10.EGL_NO_CONTEXT;
	}

	/** Whether the UI's EGL context has been captured, so that textures can be shared with it. */
	public static boolean isSharedContextFromUi() {
		return VireActivity.eglContext != null;
	}

	/**
	 * On the render thread: makes EGL current on this surface when it exists and may be drawn.
	 * True leaves surfaceLock held for the frame.
	 */
	public boolean isValid() {
		// tryLock rather than lock, so the render thread skips the pass instead of blocking while
		// the UI thread holds drawLock for a detached view.
		if (!drawLock.tryLock())
			return false;
		try {
			// Blocks while surfaceDestroyed holds the lock, so hasSurface cannot turn false
			// between this check and the end of the frame.
			surfaceLock.lock();
			if (hasSurface && makeCurrent())
				return true;
			// With the holder's surface gone, the EGL window surface is dropped. If the surface
			// still exists but makeCurrent failed, it is kept and tried again next pass.
			if (!hasSurface)
				destroySurface();
			surfaceLock.unlock();
			return false;
		} finally {
			drawLock.unlock();
		}
	}

	/** On the render thread: shows the frame; a surface that failed is made anew next time. */
	public void swapBuffers() {
		// A failed swap drops only the window surface. The next makeCurrent makes a new one and
		// calls onSurfaceChanged again, but keeps the context, so onSurfaceCreated is not
		// repeated.
		if (egl != null && eglSurface != null && !egl.eglSwapBuffers(eglDisplay, eglSurface))
			destroySurface();
	}

	/** On the render thread: releases the surface and the context. */
	public void terminate() {
		if (egl != null) {
			destroySurface();
			if (eglContext != null) {
				// The shared context is cleared before it is destroyed, so getSharedEglContext
				// then returns EGL_NO_CONTEXT instead of a dead context.
				if (VireActivity.eglContext == eglContext)
					VireActivity.eglContext = null;
				egl.eglDestroyContext(eglDisplay, eglContext);
			}
		}
		// Clearing egl and gl makes the next makeCurrent build a new display, config and context,
		// and call onSurfaceCreated again.
		egl = null;
		eglDisplay = null;
		eglConfig = null;
		eglContext = null;
		gl = null;
	}

	private boolean makeCurrent() {
		// Runs on the first pass after construction or terminate and sets up the display, config
		// and context; later passes skip it.
		if (egl == null) {
			egl = (EGL10) EGLContext.getEGL();
			eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(eglDisplay, new int[2]);
			// With translucent true and depth false, for instance, this asks for 8 bits for each
			// colour and for alpha, and no depth buffer; only the first matching config is taken.
			int[] attribs = {
					EGL10.EGL_RED_SIZE, 8,
					EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_ALPHA_SIZE, translucent ? 8 : 0,
					EGL10.EGL_DEPTH_SIZE, depth ? 16 : 0,
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			if (egl.eglChooseConfig(eglDisplay, attribs, configs, 1, count) && count[0] > 0) {
				eglConfig = configs[0];
				eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT,
						new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
			}
			// With no config or no context, terminate resets egl, so the whole setup is tried
			// again on the next pass.
			if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
				terminate();
				return false;
			}
		}
		if (eglSurface == null) {
			EGLSurface made = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
			// A failed window surface keeps the context; eglSurface stays null, so the next pass
			// tries again.
			if (made == null || made == EGL10.EGL_NO_SURFACE)
				return false;
			eglSurface = made;
			if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
				destroySurface();
				return false;
			}
			// gl is null only after construction or terminate, so ContextCaptureTask and
			// onSurfaceCreated run once per context, not once per window surface.
			boolean newContext = gl == null;
			gl = (GL10) eglContext.getGL();
			if (newContext) {
				new ContextCaptureTask().run();
				renderer.onSurfaceCreated(gl, eglConfig);
			}
			// Every new window surface gets a resize call, even when its size has not changed.
			sizeChanged = true;
		}
		if (sizeChanged) {
			sizeChanged = false;
			renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
		}
		return true;
	}

	private void destroySurface() {
		if (egl != null && eglSurface != null) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}
		eglSurface = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		callback.notifyChanged();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		sizeChanged = true;
		callback.notifyChanged();
	}

	/** Waits for the frame being drawn; the render thread then releases its EGL surface. */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Waits for the render thread to release surfaceLock after swapBuffers, so a frame in
		// progress completes before hasSurface turns false.
		surfaceLock.lock();
		hasSurface = false;
		surfaceLock.unlock();
		callback.notifyChanged();
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		callback.notifyChanged();
	}

	@Override
	public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
		callback.notifyChanged();
		// finishDrawing runs at once, so Android does not wait for the queued frame to be drawn.
		finishDrawing.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (!lockHeld) {
			// While the UI thread holds this lock, isValid fails its tryLock and nothing is drawn
			// on this surface.
			drawLock.lock();
			lockHeld = true;
		}
		super.onDetachedFromWindow();
	}

	/** Wakes the render thread of this surface's EventBus for it. */
	public final class ChangeCallback {
		public void notifyChanged() {
			// Without a render thread, the call does nothing beyond the fields the holder
			// callbacks have already set.
			EngineRenderThread thread = eventBus != null ? eventBus.renderThread : null;
			if (thread != null)
				thread.queueSurface(EngineSurfaceView.this);
		}
	}

	/** Draws the engine: started with the launcher's configuration, sized to the surface. */
	private final class EngineRenderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// A false init makes skipDraw true, so the render thread clears each frame instead of
			// calling render.
			skipDraw = !VireJNI.init(VireActivity.currentConfig());
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			VireJNI.resize(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			VireJNI.render();
		}
	}
}
