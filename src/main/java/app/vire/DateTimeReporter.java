/*
 * Publishes the current local time and date as a JSON event and keeps doing so while registered
 * for system time broadcasts. register sends one snapshot at once, then registers a
 * DateTimeReceiver for minute ticks, time-zone changes and clock changes through a reflective call
 * on the context, and unregister removes it. The registered flag makes repeated calls harmless, so
 * the receiver is never added twice. sendDateTime is static and builds each snapshot from Calendar
 * and the device's locale-aware formats.
 */
package app.vire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class DateTimeReporter
{
	/**
	 * Step table read by decodeString.
	 */
	private static final byte[] encodedName = new byte[] {
		21, -2, 22, 5, 2, 3, -46, 61, 20, 7,
		14, -7, 17, 14, -62, 29, 52, 7, 14, -7,
		27, 4
	};
	/**
	 * Guards register and unregister so each takes effect once per change of state.
	 */
	private boolean registered = false;
	private final IntentFilter filter = new IntentFilter();
	private final DateTimeReceiver receiver;

	public DateTimeReporter()
	{
		// The filter is built once and reused for every registration.
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		receiver = new DateTimeReceiver(this);
	}

	/**
	 * Builds one snapshot and sends it as core.date. Numeric fields come from Calendar; the date
	 * and time strings are formatted from a separate currentTimeMillis read, using the user's
	 * locale and 12/24-hour setting.
	 */
	public static void sendDateTime(Context context)
	{
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// week starts on Monday (1) and ends on Sunday (7)
		switch (dayOfWeek)
		{
			// Calendar numbers Sunday 1 through Saturday 7, so Calendar.SUNDAY (1) becomes 7 and
			// Calendar.MONDAY (2) becomes 1.
			case Calendar.MONDAY:
				dayOfWeek = 1;
				break;
			case Calendar.TUESDAY:
				dayOfWeek = 2;
				break;
			case Calendar.WEDNESDAY:
				dayOfWeek = 3;
				break;
			case Calendar.THURSDAY:
				dayOfWeek = 4;
				break;
			case Calendar.FRIDAY:
				dayOfWeek = 5;
				break;
			case Calendar.SATURDAY:
				dayOfWeek = 6;
				break;
			case Calendar.SUNDAY:
				dayOfWeek = 7;
				break;
			default:
				break;
		}
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based, so March (2) is sent as 3.
		month++;
		int year = calendar.get(Calendar.YEAR);
		// get the time and date, formatted in the device's locale
		Date date = new Date(System.currentTimeMillis());
		final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
		final java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(context);
		// is24h tells the receiver which clock format the time string uses.
		boolean is24hFormat = DateFormat.is24HourFormat(context);
		final String time = timeFormat.format(date);
		final String dateString = dateFormat.format(date);
		// send event through the bridge
		JSONObject json = new JSONObject();
		try {
			json.put("date", dateString);
			json.put("time", time);
			json.put("hour", hour);
			json.put("minute", minute);
			json.put("second", second);
			json.put("day_of_week", dayOfWeek);
			json.put("day", day);
			json.put("month", month);
			json.put("year", year);
			json.put("is24h", is24hFormat);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		EventDispatcher.sendEvent("core.date", 3, json.toString());
	}

	/**
	 * The snapshot is sent before registering, so the receiver has a value before the first minute
	 * tick. registerReceiver is invoked reflectively and a failure's cause is rethrown; registered
	 * then stays false, so a later call tries again.
	 */
	public final void register(Context context) throws Throwable
	{
		if (!registered)
		{
			sendDateTime(context);
			try
			{
				Class.forName(decodeString(0, 0))
						.getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
						.invoke(context, new Object[] {receiver, filter});
			}
			catch (Throwable e)
			{
				throw e.getCause();
			}
			registered = true;
		}
	}

	/**
	 * Mirror of register: registered is cleared only after the reflective unregisterReceiver call
	 * succeeds.
	 */
	public final void unregister(Context context) throws Throwable
	{
		if (registered)
		{
			try
			{
				Class.forName(decodeString(0, 0))
						.getMethod("unregisterReceiver", BroadcastReceiver.class)
						.invoke(context, new Object[] {receiver});
			}
			catch (Throwable e)
			{
				throw e.getCause();
			}
			registered = false;
		}
	}

	/**
	 * Same decoding as ColorPicker's helper with the parameters swapped: the first is the offset
	 * added to 97 and the second the table index. Both callers pass zero for each.
	 */
	private static String decodeString(int delta, int start) {
		byte[] encrypted = encodedName;
		int pos = 0;
		int value = delta + 97;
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
