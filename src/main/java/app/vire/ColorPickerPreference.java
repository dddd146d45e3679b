/*
 * Stores a colour setting as an int and edits it with BaseDialog. onClick() opens the dialog on
 * the current colour and registers this preference as its listener. Each colour picked must pass
 * callChangeListener() before it is kept, persisted and shown.
 */
package app.vire;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;

/**
 * A colour setting: a click shows the colour picker (alpha bar when alphaEnabled), and each picked
 * colour is stored as an int ARGB value.
 */
public final class ColorPickerPreference extends Preference implements BaseDialog.DialogListener {

	public boolean alphaEnabled = false;
	private int color = 0xFF000000;

	public ColorPickerPreference(Context context) {
		super(context);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			try {
				color = getPersistedInt(color);
			} catch (ClassCastException e) {
				// restored settings may hold the colour as text
				color = toColor(getPersistedString(null), color);
			}
		} else {
			color = toColor(defaultValue, color);
			// A default is written at once, so from then on the stored value is an int.
			persistInt(color);
		}
	}

	// a number, or text that is a number or a colour such as "#80FF0000"; anything else keeps fallback
	private static int toColor(Object value, int fallback) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String) {
			String text = ((String) value).trim();
			try {
				if (text.startsWith("#"))
					return Color.parseColor(text);
				// Long.decode accepts decimal, 0x and octal forms with a sign. Going through long
				// lets "0xFF000000" fit before it is cut to its low 32 bits, giving opaque black.
				return Long.decode(text).intValue();
			} catch (IllegalArgumentException e) {
				// Also catches Long.decode's NumberFormatException, including the one for an empty
				// string, since it extends IllegalArgumentException.
				return fallback;
			}
		}
		return fallback;
	}

	@Override
	protected void onClick() {
		BaseDialog dialog = new BaseDialog(getContext(), color);
		dialog.pickerView.setAlphaEnabled(alphaEnabled);
		dialog.listener = this;
		dialog.show();
	}

	@Override
	public void onColorChanged(int picked) {
		// When a change listener refuses the colour, it is neither stored nor shown.
		if (!callChangeListener(Integer.valueOf(picked))) return;
		color = picked;
		persistInt(picked);
		notifyChanged();
	}

	@Override
	public void onTitleChanged(String title) {
	}

	@Override
	public void onSubtitleChanged(String subtitle) {
	}
}
