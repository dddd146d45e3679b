/*
 * Runs on the UI thread to show a picker's dialog at the requested color. The first run creates
 * the dialog and attaches the picker's callback as its listener; later runs reuse it and reset the
 * color before showing, so it opens at this request's color.
 */
package app.vire;

final class ShowColorPickerTask implements java.lang.Runnable
{
	final ColorPicker picker;
	final ColorPicker.ColorPickerCallback owner;
	private VireActivity dialogHost;
	private int color;
	
	ShowColorPickerTask(ColorPicker colorPicker,
			ColorPicker.ColorPickerCallback callback,
			VireActivity activity, int argb)
	{
		picker = colorPicker;
		owner = callback;
		dialogHost = activity;
		color = argb;
	}
	
	@Override
	public final void run()
	{
		if (picker.dialog == null)
		{
			picker.dialog = new ColorPickerDialog(this, dialogHost, 0xFF000000);
			picker.dialog.listener = picker.callback;
		}
		picker.dialog.pickerView.setColor(color);
		picker.dialog.show();
	}
}
