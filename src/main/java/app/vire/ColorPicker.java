/*
 * Receives a color-picker request as a JSON event, shows a dialog on the UI thread, and keeps the
 * color the user last chose. ColorPickerCallback.onEvent reads default_color and id from the
 * message, then posts a ShowColorPickerTask to the activity's UI thread. That task builds the
 * dialog once per picker and attaches this callback as its listener. onColorChanged writes each
 * change into the outer selectedColor, which the dialog reads when it is dismissed, and pickerId
 * is kept so the reply can name its request.
 */
package app.vire;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges color picker messages to ColorPickerDialog. selectedColor holds the latest selection, and
 * the dialog reports it on dismiss.
 */
public final class ColorPicker
{
	private final boolean ownsCallback;
	/**
	 * One callback per picker, made in the constructor; it serves as both the message listener and
	 * the dialog listener.
	 */
	final ColorPickerCallback callback;
	/**
	 * Created lazily by ShowColorPickerTask on the first show and reused for later requests.
	 */
	ColorPickerDialog dialog = null;
	
	// Holds the latest selected color
	int selectedColor = 0xFF000000;
	
	public ColorPicker()
	{
		ownsCallback = false;
		callback = new ColorPickerCallback();
	}
	
	public final class ColorPickerCallback implements BaseDialog.DialogListener, MessageListener
	{
		/**
		 * Set from the id of the most recent request and echoed back in the dialog's reply.
		 */
		String pickerId;
		public static int screenWidth = 0;
		public static int screenHeight = 0;
		/**
		 * Step table read by decodeString.
		 */
		private static byte[] classNameBytes = new byte[] {
			21, -2, 22, 5, 2, 3, -46, 61, 20, 7,
			14, -7, 17, 14, -62, 29, 52, 7, 14, -7,
			27, 4
		};
		public ColorPickerCallback()
		{
		}
		@Override
		public final void onTitleChanged(String title)
		{
			
		}
		
		@Override
		public final void onSubtitleChanged(String title)
		{
			
		}
		
		@Override
		public final void onRegistered(String event)
		{
		}

		@Override
		public final void onUnregistered(String event)
		{
		}

		@Override
		public final void onColorChanged(int color)
		{
			ColorPicker.this.selectedColor = color;
		}
		
		@Override
		public final void onEvent(EventMessage event)
		{
			// Opaque black is the fallback when the message has no default_color.
			int argb = 0xFF000000;
			try
			{
				// get the JSON message
				String json = new String(event.data);
				JSONObject jObject = new JSONObject(json);
				argb = jObject.optInt("default_color", 0xFF000000);
				// getString throws when id is absent, which takes the early return, so no dialog
				// is shown for a request without an id.
				pickerId = jObject.getString("id");
			}
			catch (JSONException e)
			{
				return;
			}
			// show the dialog box
			final VireActivity activity = VireActivity.getInstance();
			// Dialog work has to happen on the UI thread, so it is posted rather than done here.
			activity.runOnUiThread(new ShowColorPickerTask(ColorPicker.this, this, activity, argb));
		}
		
		/**
		 * Fills screenSize with the default display's size, and does nothing for a null argument.
		 * The window service is fetched by invoking getSystemService reflectively on ctx, using
		 * the class name from decodeString. A reflection failure is rethrown as its cause, so an
		 * InvocationTargetException surfaces as the exception the call itself threw. From API 13
		 * Display.getSize is used; older levels fall back to getWidth and getHeight.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		@SuppressWarnings("deprecation")
		public static void getScreenSize(Context ctx, Point screenSize) throws Throwable {
			if (screenSize != null) {
				Object service;
				try {
					service = Class.forName(decodeString(0, 0)).getMethod("getSystemService", String.class)
							.invoke(ctx, new Object[] {"window"});
				} catch (Throwable e) {
					throw e.getCause();
				}
				WindowManager wm = (WindowManager) service;
				Display display = wm.getDefaultDisplay();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					display.getSize(screenSize);
				} else {
					screenSize.x = display.getWidth();
					screenSize.y = display.getHeight();
				}
			}
		}
		
		/**
		 * Builds a 23-character string one byte at a time: the first is delta + 97, and each next
		 * one adds the next table entry minus 8, reading from index start. It reads 22 entries, so
		 * with this 22-entry table only start 0 stays in range. String(byte[], 0) turns each byte
		 * into the char of its unsigned value.
		 */
		public static String decodeString(int start, int delta) {
			int pos = 0;
			int value = delta + 97;
			byte[] encrypted = classNameBytes;
			byte[] decrypted = new byte[23];
			if (encrypted == null) {
				start++;
				value = 23 + 0 - 8;
			}
			while (true) {
				decrypted[pos] = (byte) value;
				if (++pos >= 23) {
					return new String(decrypted, 0);
				}
				byte step = encrypted[start];
				start++;
				value = value + step - 8;
			}
		}
	}
}
