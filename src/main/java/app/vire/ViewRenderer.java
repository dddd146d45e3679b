/*
 * Provides an offscreen OpenGL ES 2.0 context, shared with the UI's context, in which views are
 * drawn into textures. getInstance builds one renderer under a lock. When the UI shares its
 * context, the constructor starts a RenderThread and posts an EglInitializer, which creates the
 * context, a small pbuffer surface and reflective handles to the hidden GLES20Canvas, then waits
 * up to 500 ms for it to finish. drawToTexture uses those handles to draw a ViewDrawer into a
 * texture's framebuffer, textures lists live GlTexture objects by id, and shutdown stops the
 * thread and releases every texture.
 */
package app.vire;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.gartalin.engine.VireJNI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class ViewRenderer
{
	/**
	 * Guards the creation of INSTANCE in getInstance.
	 */
	private static ReentrantLock LOCK = new ReentrantLock();
	
	private static ViewRenderer INSTANCE = null;
	
	/**
	 * Maps texture id to texture; registerTexture adds entries and TextureDeleter removes them.
	 * volatile only makes a replaced map reference visible across threads.
	 */
	static volatile SparseArray<GlTexture> textures = new SparseArray<GlTexture>();
	
	/**
	 * EGL attribute name used in contextAttribs to ask for a client version 2 context.
	 */
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	
	static String TAG = "VireViewRenderer";
	
	/**
	 * Set only after EGL is current and every GLES20Canvas lookup has succeeded; it stays false if
	 * a lookup throws or initialization has not finished.
	 */
	boolean glReady = false;
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLConfig eglConfig;
	private EGLSurface eglSurface;
	private EGLContext eglContext;
	
	/**
	 * Target bit depths for config matching, filled in by EglInitializer.
	 */
	private int redSize;
	private int greenSize;
	private int blueSize;
	private int alphaSize;
	private int depthSize;
	private int stencilSize;
	
	private Class<?> gles20CanvasClass = null;
	/**
	 * Reflective handles filled in by EglInitializer; drawToTexture calls all three methods.
	 */
	Constructor<?> gles20CanvasConstructor = null;
	Method onPreDrawMethod = null;
	Method onPostDrawMethod = null;
	Method setViewportMethod = null;
	/**
	 * shutdown holds this lock while it releases textures.
	 */
	final ReentrantLock drawLock = new ReentrantLock();
	/**
	 * TextureUploader releases one permit here after each upload or clear, and TextureResizeTask
	 * after each resize.
	 */
	final Semaphore frameReady = new Semaphore(0);
	/**
	 * Null when the UI does not share its context; then no offscreen GL is set up.
	 */
	final RenderThread renderThread;
	/**
	 * Released by SemaphoreReleaser, which the constructor queues behind EglInitializer.
	 */
	final Semaphore initDone = new Semaphore(0);
	
	// EGL Attributes
	private final int[] configAttribs = {
			EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
	};
	private final int[] contextAttribs = {
			EGL_CONTEXT_CLIENT_VERSION, 2,// Requesting OpenGL ES 2.0
			EGL10.EGL_NONE
	};
	/**
	 * The 32x32 pbuffer gives the context something to be current on; drawing goes to the texture
	 * framebuffers bound in drawToTexture.
	 */
	int[] pbufferAttribs = {
			EGL10.EGL_WIDTH, 32,
			EGL10.EGL_HEIGHT, 32,
			EGL10.EGL_NONE
	};
	
	/**
	 * Without a shared UI context the renderer gets no thread. Otherwise the thread runs at
	 * maximum priority, EglInitializer is queued, and a SemaphoreReleaser queued after it signals
	 * that the tasks before it have run.
	 */
	private ViewRenderer(boolean use565)
	{
		if (EngineSurfaceView.isSharedContextFromUi())
		{
			renderThread = new RenderThread(Thread.MAX_PRIORITY - 5);
			renderThread.setPriority(Thread.MAX_PRIORITY);
			renderThread.start();
			// initialize EGL for this process
			renderThread.post(new EglInitializer(use565));
			// waiting for GL to finish initialization
			initDone.drainPermits();
			renderThread.post(new SemaphoreReleaser(this));
			try
			{
				// The wait is bounded: after 500 ms, or on interrupt, construction returns whether
				// or not EGL is ready, and glReady tells which.
				initDone.tryAcquire(500, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e1)
			{
			}
		}
		else
		{
			renderThread = null;
		}
	}
	
	/**
	 * Registers a newly made texture object under its id, so the render loop reports its updates
	 * and shutdown releases it. Runs on the render thread.
	 */
	static void registerTexture(GlTexture texture)
	{
		textures.put(texture.textureId, texture);
	}
	
	/**
	 * Wrapper over GlTexture.release that does nothing for null.
	 */
	public static void release(GlTexture texture)
	{
		if (texture != null) {
			texture.release();
		}
	}
	
	/**
	 * The lock makes concurrent first calls build a single renderer; false selects the 8-bit RGBA
	 * targets over RGB565.
	 */
	public static ViewRenderer getInstance() {
		LOCK.lock();
		if (INSTANCE == null) {
			INSTANCE = new ViewRenderer(false);
		}
		LOCK.unlock();
		return INSTANCE;
	}
	
	/**
	 * Stops the render thread, if there is one (clears the flag, then adds a permit to wake it).
	 * Textures are released under drawLock so no draw is in progress. Clearing INSTANCE makes the
	 * next getInstance build a new renderer.
	 */
	public static void shutdown() {
		if (INSTANCE != null) {
			if (INSTANCE.renderThread != null) {
				// Clearing the flag and then releasing a permit lets the thread wake and see that
				// it must stop.
				INSTANCE.renderThread.running = false;
				INSTANCE.renderThread.semaphore.release();
			}
			// Holding drawLock keeps the releases from running while another holder of the lock
			// draws.
			INSTANCE.drawLock.lock();
			int size = textures.size();
			for (int i = 0; i < size; i++) {
				GlTexture texture = textures.valueAt(i);
				if (texture != null) {
					texture.release();
				}
			}
			INSTANCE.drawLock.unlock();
			INSTANCE = null;
		}
	}
	
	static void visitTextures() {
		int size = textures.size();
		for (int i = 0; i < size; i++) {
			textures.valueAt(i);
		}
	}
	
	// Renders through the hidden GLES20Canvas into the framebuffer of the given texture
	static void drawToTexture(ViewRenderer renderer, int width, int height, int textureId,
			Object canvasObject, ViewDrawer drawer)
	{
		// The order matters: bind target, canvas viewport, onPreDraw, clear to transparent, draw,
		// onPostDraw, finish, then unbind to framebuffer 0. Reflection errors are printed and
		// swallowed; the target is unbound either way.
		Canvas canvas = (Canvas) canvasObject;
		try
		{
			// Binds the texture's framebuffer as the render target through native code.
			VireJNI.bindToTarget(textureId);
			renderer.setViewportMethod.invoke(canvas, width, height);
			// onPreDraw gets a null dirty rect.
			renderer.onPreDrawMethod.invoke(canvas, new Object[] {null});
			// Scissor and viewport cover the whole width by height target, so the clear reaches
			// every pixel of the texture.
			GLES20.glScissor(0, 0, width, height);
			GLES20.glViewport(0, 0, width, height);
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			drawer.draw(canvas);
			renderer.onPostDrawMethod.invoke(canvas);
			GLES20.glFinish();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
	}
	
	/**
	 * Runs on the render thread: creates the offscreen context, makes it current, then looks up
	 * the GLES20Canvas members. A surface that cannot be created or made current throws a
	 * RuntimeException on that thread; lookup failures are printed and leave glReady false.
	 */
	final class EglInitializer implements Runnable
	{
		private ViewRenderer renderer = ViewRenderer.this;
		
		private boolean rgb565 = true;
		
		EglInitializer(boolean use565)
		{
			rgb565 = use565;
		}
		
		@Override
		public final void run()
		{
			// Get an EGL instance
			renderer.egl = (EGL10) EGLContext.getEGL();
			// Get an EGL display
			renderer.eglDisplay = renderer.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// Initialize EGL version
			renderer.egl.eglInitialize(renderer.eglDisplay, null);
			
			// Choosing correct config
			if (rgb565)
			{
				renderer.redSize = 5;
				renderer.greenSize = 6;
				renderer.blueSize = 5;
				renderer.alphaSize = 0;
				renderer.depthSize = 16;
				renderer.stencilSize = 0;
			}
			else
			{
				renderer.redSize = 8;
				renderer.greenSize = 8;
				renderer.blueSize = 8;
				renderer.alphaSize = 8;
				renderer.depthSize = 24;
				renderer.stencilSize = 8;
			}
			int[] configNumArray = new int[1];
			// The first call only counts the matching configs; the second fills an array of that
			// size.
			renderer.egl.eglChooseConfig(renderer.eglDisplay, renderer.configAttribs, null, 0, configNumArray);
			EGLConfig[] configsAvail = new EGLConfig[configNumArray[0]];
			renderer.egl.eglChooseConfig(renderer.eglDisplay, renderer.configAttribs, configsAvail, configNumArray[0], configNumArray);
			// Pick the best config out of list of available configs
			int bestMatch = Integer.MAX_VALUE;
			int[] outValue = new int[1];
			for (EGLConfig config : configsAvail)
			{
				int totalDiff = 0;
				renderer.egl.eglGetConfigAttrib(renderer.eglDisplay, config, EGL10.EGL_RED_SIZE, outValue);
				totalDiff += Math.abs(renderer.redSize - outValue[0]);
				renderer.egl.eglGetConfigAttrib(renderer.eglDisplay, config, EGL10.EGL_GREEN_SIZE, outValue);
				totalDiff += Math.abs(renderer.greenSize - outValue[0]);
				renderer.egl.eglGetConfigAttrib(renderer.eglDisplay, config, EGL10.EGL_BLUE_SIZE, outValue);
				totalDiff += Math.abs(renderer.blueSize - outValue[0]);
				renderer.egl.eglGetConfigAttrib(renderer.eglDisplay, config, EGL10.EGL_ALPHA_SIZE, outValue);
				totalDiff += Math.abs(renderer.alphaSize - outValue[0]) * 10;
				renderer.egl.eglGetConfigAttrib(renderer.eglDisplay, config, EGL10.EGL_DEPTH_SIZE, outValue);
				totalDiff += Math.abs(renderer.depthSize - outValue[0]);
				if (outValue[0] == 0) {
					totalDiff = 1000000;
				}
				renderer.egl.eglGetConfigAttrib(renderer.eglDisplay, config, EGL10.EGL_STENCIL_SIZE, outValue);
				totalDiff += Math.abs(renderer.stencilSize - outValue[0]);
				if (totalDiff < bestMatch)
				{
					bestMatch = totalDiff;
					renderer.eglConfig = config;
				}
			}
			
			// Sharing with the UI's EGL context makes textures made here usable there.
			renderer.eglContext = renderer.egl.eglCreateContext(
					renderer.eglDisplay,
					renderer.eglConfig,
					EngineSurfaceView.getSharedEglContext(),
					renderer.contextAttribs
			);
			renderer.eglSurface = renderer.egl.eglCreatePbufferSurface(renderer.eglDisplay,
					renderer.eglConfig, renderer.pbufferAttribs);
			// Any failure here leaves glReady false.
			if (renderer.eglSurface == null || renderer.eglSurface == EGL10.EGL_NO_SURFACE)
			{
				throw new RuntimeException("Unable to create EGL surface");
			}
			if (!renderer.egl.eglMakeCurrent(renderer.eglDisplay, renderer.eglSurface,
					renderer.eglSurface, renderer.eglContext))
			{
				throw new RuntimeException("Unable to make EGL current");
			}
			// finding reflected methods
			try
			{
				
				// GLES20Canvas is hidden, so it is reached by name; its boolean constructor,
				// onPreDraw(Rect), onPostDraw() and setViewport(int, int) are found with
				// getDeclared* and opened with setAccessible.
				renderer.gles20CanvasClass = Class.forName("android.view.GLES20Canvas");
				
				if (renderer.gles20CanvasClass != null)
				{
					renderer.gles20CanvasConstructor = renderer.gles20CanvasClass.getDeclaredConstructor(boolean.class);
				}
				if (renderer.gles20CanvasConstructor != null)
				{
					renderer.gles20CanvasConstructor.setAccessible(true);
				}
				
				if (renderer.gles20CanvasClass != null)
				{
					renderer.onPreDrawMethod = renderer.gles20CanvasClass.getDeclaredMethod(
							"onPreDraw", new Class[] {Rect.class}
					);
					renderer.onPostDrawMethod = renderer.gles20CanvasClass.getDeclaredMethod(
							"onPostDraw", null
					);
					renderer.onPreDrawMethod.setAccessible(true);
					renderer.onPostDrawMethod.setAccessible(true);
					renderer.setViewportMethod = renderer.gles20CanvasClass.getDeclaredMethod(
							"setViewport", new Class[] {int.class, int.class}
					);
					renderer.setViewportMethod.setAccessible(true);
				}
				renderer.glReady = true;
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
		}
	}
}
