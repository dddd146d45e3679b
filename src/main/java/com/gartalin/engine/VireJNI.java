/*
 * Declares the static native entry points into the engine library, with no Java bodies. The native
 * library must already be loaded before any of them is called, or the call fails with
 * UnsatisfiedLinkError. VireGLWindow uses onCreate, eventConfigurationChange, onResume and
 * onDestroy across its window lifecycle, and VireGLWindow's applyConfig sends config pairs through
 * eventConfigurationChange.
 */
package com.gartalin.engine;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.vire.BaseConfigHolder;
import app.vire.ConnectivityMonitor;
import app.vire.ContactsHelper;
import app.vire.DataPaths;
import app.vire.EngineState;
import app.vire.EventBus;
import app.vire.IconPackManager;
import app.vire.ImageLoader;
import app.vire.LauncherReceiver;
import app.vire.MissedCallCounter;
import app.vire.ProfileManager;
import app.vire.WeatherManager;
import app.vire.WifiStatus;

public class VireJNI 
{
	/**
	 * Texture objects are named by int ids, which are then passed to resizeTextureObject,
	 * deleteTexture and uploadBitmapToTexture.
	 */
	public static native int createTextureObject(int type, int flags);
	public static native void resizeTextureObject(int id, int w, int h);
	public static native void deleteTexture(int id);
	
	/**
	 * Gives native code reflected Method objects with their classes plus the Java helper objects.
	 * Any argument may be whatever the caller holds, including null.
	 */
	public static native void passMethods ( java.lang.reflect.Method[] m, Class[] classes, EngineState s, LauncherReceiver r,
			ContactsHelper c, EventBus b, DataPaths d, BaseConfigHolder baseConfigHolder, MissedCallCounter mc, WifiStatus w, ConnectivityMonitor con, ImageLoader i, ProfileManager pm, IconPackManager im, WeatherManager wm );

	public static native void render();
	public static native void onCreate( boolean restored );
	/**
	 * Takes the engine config as a string array and reports success as a boolean.
	 */
	public static native boolean init ( String[] config );
	public static native void onPause();
	public static native void onResume();
	public static native void onDestroy();
	
	public static native void deinit();
	public static native void restartEngine(String[] config);
	
	public static native void resize( int width, int height );
	/**
	 * This variant takes a long texture handle, while uploadBitmapToTexture takes an int texture
	 * object id.
	 */
	public static native void bitmapToTexture( long texture, Bitmap texData );
	public static native void uploadBitmapToTexture(int textureObject, Bitmap texData );
	public static native void onScreenState( int state );
	
	public static native boolean widgetTextureFromBMP( int instanceID, Bitmap bmpData, int[] pixels, int[] bounds, String name, int tex, int cb );
	public static native void textureUpdated( int id );
	
	public static native void registerListener( String name );
	public static native void unregisterListener( String name );
	
	/**
	 * Passes the pixel position as ints, two float values, the timestamp and an action flag
	 * alongside the original MotionEvent.
	 */
	public static native void eventTouchInput( int x, int y, float xr, float yr, long time, int actionFlag, MotionEvent event );
	public static native void eventConfigurationChange( String key, String value );
	public static native void eventSensors( int type, long    timestamp, float[] values );
	
	public static native void bindToTarget( int id );
	
	public static native void updateInfo( int type, String text, int value, float valueF );
	
	public static native void sendEvent( String name, int paramType, byte[] data);
	
	//Set data.
	public static native void setContactData( int count, String[] data );
	/**
	 * Each set call passes an explicit count with its string array.
	 */
	public static native void setApplicationData( int count, String[] data );
	public static native void setShortcutData( int count, String[] data );
	
	public static native void setWidgetData( int count, String[] data );
	
	/**
	 * Longitude comes before latitude, which is easy to swap at call sites.
	 */
	public static native void locationSensor(double longitude, double latitude);
	public static native void wallPaperUpdated();
	
	public static native void setRedColor(Bitmap bmp);
}
