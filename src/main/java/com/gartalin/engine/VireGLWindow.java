/*
 * Hosts the engine's GL surface inside a RelativeLayout and drives the native engine through its
 * lifecycle. The constructor applies a whitespace-separated key/value config, forwarding each pair
 * to native code, and then calls initGLWindow. initGLWindow builds the engine object by
 * reflection, spins until the Module callback start sets ready, initializes native and Java
 * helpers, and creates the surface and render thread. onAttachedToWindow starts the engine and the
 * render thread, while onDetachedFromWindow and destroyGLWindow tear them down. One ReentrantLock
 * and the initialized flag keep init and destroy from repeating within one cycle. The EventBus in
 * engine is set only through attach and is read during initGLWindow.
 */
package com.gartalin.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.vire.ScreenLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

import app.vire.ConnectivityMonitor;
import app.vire.DataPaths;
import app.vire.DateTimeReporter;
import app.vire.EngineState;
import app.vire.EngineSurfaceView;
import app.vire.EventBus;
import app.vire.EventDispatcher;
import app.vire.ImageLoader;
import app.vire.Module;
import app.vire.NativeBridge;
import app.vire.EngineRenderThread;
import app.vire.VireActivity;
import app.vire.ReflectionHelper;

/**
 * Layout that hosts the engine's GL surface and its render thread.
 */
public class VireGLWindow extends RelativeLayout implements Module
{
	private final String tag="VireGLWindow";

	private EngineRenderThread renderThread = null;

	public EventBus engine = null;

	public EngineSurfaceView glSurface = null;

	public EngineState engineState = null;

	private boolean translucent = true;
	
	private boolean depthEnabled = true;

	/**
	 * Polled in initGLWindow's spin loop. Being volatile makes a write by start from another
	 * thread visible to that loop.
	 */
	private volatile boolean ready = false;
	/**
	 * Read and written only while lock is held.
	 */
	private boolean initialized = false;
	
	private Runnable nativeEngine = null; 

	private final ReentrantLock lock = new ReentrantLock();
	
	private ScreenLayout screenLayout = null;
	private String layoutName = null;
	
	private final Context context;
	
	private void applyConfig( String str )
	{
		// A null config leaves the defaults untouched.
		if ( str != null )
		{
			int i = 0;
			
			StringTokenizer t = new StringTokenizer( str );
			
			// Tokens split on whitespace and are taken in pairs, so an odd trailing token is
			// ignored. For example, "gl_window_translucent false a 1 x" gives 5 tokens and 2
			// pairs, sets translucent to false, forwards ("a","1"), and drops "x".
			final int pairCount = (t.countTokens()/2);
			
			if ( pairCount > 0 )
			{
				while( i < pairCount )
				{
					String key = t.nextToken();
	
					String value = t.nextToken();
					
					if ( key.contentEquals("gl_window_translucent") )
					{
						// Any value other than the exact text "false" turns translucency on.
						if ( value.contentEquals("false") )
						{
							translucent = false;
						}
						else
						{
							translucent = true;
						}
					}
					
					i++;
			
					// Every pair is forwarded to native code, including the translucency one.
					VireJNI.eventConfigurationChange( key , value );
				}
			}
		}
	}
	
	private void initGLWindow() throws Throwable
	{
		// Held until the end. A second call finds initialized set and returns, so building the
		// window and then attaching it initializes only once.
		lock.lock();
		
		if ( initialized == true )
			{ lock.unlock(); return; }
		
		final Context context = this.context;
		
		HashMap<String, String> config = new HashMap<String, String>();
		Runnable runnable;
		// The native engine class is loaded by name and constructed reflectively.
		try
		{
			// The constructor gets this window as its Module and the config map, which is empty
			// here. Reflection wraps the constructor's exception, and getCause rethrows the
			// original.
			runnable = (Runnable) ReflectionHelper.loadClass("o.\u5ec5")
					.getDeclaredConstructor(Context.class, Module.class, Map.class).newInstance(context, this, config);
		}
		catch( Throwable t ) { throw t.getCause(); }
		nativeEngine = runnable;
		
		// Busy-waits, yielding the CPU and still holding lock, until start sets ready.
		while( ready == false )
		{
			Thread.yield();
		}
		
		VireJNI.onCreate( false );

		// Sends the default locale string, for example "en_US".
		VireJNI.eventConfigurationChange( "language_region", Locale.getDefault().toString() );        
        DataPaths.initialize( context );
        engineState = new EngineState();

		engineState.context = context;

        engineState.enabled = false;

        //Helpers the engine calls back: connectivity monitor and image loader.
        ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor();
        connectivityMonitor.register(context);
        
        VireActivity vireActivity = VireActivity.getInstance();
        // With no VireActivity instance, null is registered in place of the image loader.
        ImageLoader imageLoader = vireActivity != null ? vireActivity.imageLoader : null;

        NativeBridge.registerNativeMethods( engineState, null, null, engine, null, null, null, null, connectivityMonitor, imageLoader, null, null, null );
		
		// translucent comes from the applied config, while depthEnabled stays true in this class.
		glSurface = new EngineSurfaceView ( context, engine, translucent, depthEnabled, null );
        
		renderThread = new EngineRenderThread ( glSurface, null );
		// The bus keeps a reference to the render thread created here.
		engine.renderThread = renderThread;
        
        final LayoutParams a = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		
        addView( glSurface, a );
        
        glSurface.setZOrderOnTop(true);

        //Binds screenLayout to the EventBus under layoutName.
        if ( screenLayout != null )
	        if ( layoutName != null )
			{
				engine.bindLayout(layoutName, screenLayout);
			}

        // Registered here and unregistered in destroyGLWindow, which keeps the pairing balanced
        // per cycle.
        dateTimeReporter.register(context);
        
        initialized = true;
        
        lock.unlock();
	}
	

	/**
	 * Field initializers run before the constructor body, so this exists when the constructor
	 * calls initGLWindow.
	 */
	private final DateTimeReporter dateTimeReporter = new DateTimeReporter();

	public VireGLWindow(Context context) throws Throwable {
		this( context, (AttributeSet)null );
	}

	public VireGLWindow(Context context, AttributeSet attr) throws Throwable {
		// attr is replaced by null before the next constructor.
		this(context, (AttributeSet)null, 0);
	}

	/**
	 * attr and defStyleAttr are dropped. These constructors pass no config and no layout, so no
	 * layout is bound.
	 */
	public VireGLWindow(Context context, AttributeSet attr, int defStyleAttr) throws Throwable
	{
		this(context, (String)null, (ScreenLayout)null, (String)null);
	}

	public VireGLWindow(Context context, String initialConfig, ScreenLayout screenLayout, String layoutName) throws Throwable
	{
		super(context);
		this.context = context;
		
		this.screenLayout = screenLayout;
		this.layoutName = layoutName;
		
		applyConfig(initialConfig);
        
		// Construction blocks until the engine object calls start.
		initGLWindow();
	}
	
	
	@Override
	protected void onAttachedToWindow()
	{
		try
		{
			// Does nothing if the constructor already initialized. After a detach has reset
			// initialized, this rebuilds the surface and render thread.
			initGLWindow();

			Runnable runnable = nativeEngine;
			try
			{
				// Invokes a no-argument method on the engine object before the render thread
				// starts. getCause unwraps the reflection wrapper.
				ReflectionHelper.loadClass("o.\u5ec5").getMethod("\u9ded", null).invoke(runnable, null);
			}
			catch( Throwable t ) { throw t.getCause(); }
			
	        // initGLWindow builds a new render thread each cycle, so this starts a fresh object
	        // after every re-initialization.
	        renderThread.start();
	        
	        VireJNI.onResume();
			
			final EngineSurfaceView surface = glSurface;
			// Releases the draw lock if it is still held and clears the flag before notifying the
			// surface callback, so drawing is not left blocked.
			if ( surface.lockHeld )
			{
				surface.lockHeld = false;
				surface.drawLock.unlock();
			}
			surface.callback.notifyChanged();
			
			engine.start();
			
			DateTimeReporter.sendDateTime( context );
		}
		catch( Throwable t ) { throw sneakyThrow(t); }
	}

	@Override
	protected void onDetachedFromWindow ()
	{
		try
		{
			Runnable runnable = nativeEngine;
			try
			{
				// Calls the engine object's teardown method, which destroyGLWindow invokes again
				// whenever it proceeds past its initialized check.
				ReflectionHelper.loadClass("o.\u5ec5").getMethod("\u6aef", null).invoke(runnable, null);
			}
			catch( Throwable t ) { throw t.getCause(); }
			
			destroyGLWindow();
		}
		catch( Throwable t ) { throw sneakyThrow(t); }
	}

	public final void destroyGLWindow() throws Throwable
	{
		lock.lock();
		
		// Returns early on an uninitialized window, so a second destroy is harmless.
		if ( initialized == false )
			{ lock.unlock(); return; }
		
		Runnable runnable = nativeEngine;
		try
		{
			ReflectionHelper.loadClass("o.\u5ec5").getMethod("\u6aef", null).invoke(runnable, null);
		}
		catch( Throwable t ) { throw t.getCause(); }
		
		dateTimeReporter.unregister(context);
		
		if ( glSurface != null )
		{
			final EngineSurfaceView surface = glSurface;
			if ( surface.lockHeld )
			{
				surface.lockHeld = false;
				surface.drawLock.unlock();
			}
			surface.callback.notifyChanged();
			removeView(surface);
			glSurface = null;
		}
        
        // Stops the thread in steps: clear running, release one semaphore permit so a wait for a
        // frame wakes, interrupt the inner thread, then join.
        renderThread.running = false;

        renderThread.frameSemaphore.release();

        if ( renderThread.renderThread != null ) renderThread.renderThread.interrupt();

        try 
        {
        	// join gives up after 10 seconds even if the thread is still running, and the
        	// reference is dropped either way.
        	renderThread.join(10000); 
        }
        catch ( InterruptedException e ) { }

        renderThread = null;
        
		if ( screenLayout != null )
			if ( layoutName != null )
			{
				engine.unbindLayout(layoutName, screenLayout);
			}
		
		VireJNI.onDestroy();
		
		EventDispatcher.clearAll();
		
		// Cleared so the next initGLWindow builds everything again.
		initialized = false;
		
		lock.unlock();
	}

	@Override
	public final void start() 
	{
		// Module callback that releases the spin loop in initGLWindow.
		ready = true;
	}

	@Override
	public final boolean isReady() 
	{
		return ready;
	}

	@Override
	public final void attach(EventBus eventBus) 
	{
		engine = eventBus;
	}
	
	public final boolean isEmbedded(){
		return true;
	}

	// Rethrows a checked throwable from methods that cannot declare it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so thrown is rethrown unchanged. The RuntimeException return
		// type only lets callers write "throw".
		throw (T) thrown;
	}
}
