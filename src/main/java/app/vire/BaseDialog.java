/*
 * Shows a colour picker dialog built from a layout whose placeholder view is swapped for a
 * PickerView that draws itself in code. The picker keeps hue, saturation and value in hsv and
 * alpha separately, rebuilds its ARGB colour on each touch and reports it through colorChanged().
 * colorChanged() paints the two panels and tells the listener. The constructor must find both
 * panels before calling setColor(), because setColor() reports through colorChanged(), which
 * writes to them.
 */
package app.vire;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The colour picker dialog (layout dialog_color_picker): the picker view takes the place of
 * color_picker_view, old_color_panel shows the colour the dialog was given, new_color_panel the
 * colour picked last. Every pick goes to the listener; pressing the new colour closes the dialog.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

    /**
     * onColorChanged hears the colour the dialog is given and each one picked; the colour dialog
     * keeps its title and has no subtitle, so it calls neither of the other two.
     */
    public interface DialogListener {
        void onTitleChanged(String title);

        void onSubtitleChanged(String subtitle);

        void onColorChanged(int color);
    }

    public DialogListener listener = null;
    public final PickerView pickerView;
    private View oldColorPanel;
    private View newColorPanel;

    public BaseDialog(Context context, int color) {
        super(context);
        pickerView = new PickerView(context);
        setTitle(StringIds.dialog_color_picker);
        setContentView(ShortcutsListener.dialog_color_picker);
        // The layout holds a plain view where the picker goes; the picker takes its place, size and id.
        View placeholder = findViewById(ApplicationsListener.color_picker_view);
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        int index = parent.indexOfChild(placeholder);
        pickerView.setId(placeholder.getId());
        // The placeholder is removed before the picker is added at the same index, so the picker
        // keeps the placeholder's place among its siblings.
        parent.removeViewAt(index);
        parent.addView(pickerView, index, placeholder.getLayoutParams());
        oldColorPanel = findViewById(ApplicationsListener.old_color_panel);
        newColorPanel = findViewById(ApplicationsListener.new_color_panel);
        newColorPanel.setOnClickListener(this);
        // This runs last because its report writes to both panels. listener is still null during
        // construction, so only the panels get this first colour.
        pickerView.setColor(color);
    }

    /** Pressing the new colour applies it: the dialog closes. */
    @Override
    public void onClick(View view) {
        dismiss();
    }

    // the picker's colour changed; a colour that was set (not picked) also becomes the old one
    void colorChanged(int color, boolean picked) {
        if (!picked)
            oldColorPanel.setBackgroundColor(color);
        newColorPanel.setBackgroundColor(color);
        if (listener != null)
            listener.onColorChanged(color);
    }

    /**
     * Picks a colour by touch: saturation (left to right) and brightness (top to bottom) in the
     * square, hue in the bar on the right, and, when alpha is enabled, opacity in the bar below.
     */
    public final class PickerView extends View {
        /**
         * Hue in degrees from 0 to just under 360, saturation and value from 0 to 1. Alpha is kept
         * apart because Color.colorToHSV drops it.
         */
        private final float[] hsv = new float[]{0f, 0f, 0f};
        private int alpha = 0xff;
        /**
         * The last ARGB colour set or picked; onDraw also tints the alpha bar with it.
         */
        int color = 0xFF000000;
        private boolean alphaEnabled = false;
        // 0 none, 1 square, 2 hue bar, 3 alpha bar: the area the current touch started in
        private int tracking = 0;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

        PickerView(Context context) {
            super(context);
            marker.setStyle(Paint.Style.STROKE);
            marker.setStrokeWidth(3f);
            marker.setColor(Color.WHITE);
        }

        /** Shows the given colour as both the old and the new one and reports it. */
        public void setColor(int argb) {
            color = argb;
            alpha = Color.alpha(argb);
            Color.colorToHSV(argb, hsv);
            invalidate();
            colorChanged(argb, false);
        }

        public int getColor() {
            return color;
        }

        public void setAlphaEnabled(boolean enabled) {
            alphaEnabled = enabled;
            invalidate();
        }

        private float gap() {
            return getWidth() * 0.04f;
        }

        private float barSize() {
            return getWidth() * 0.1f;
        }

        /**
         * The square ends a bar and a gap short of the right edge. On a 500-pixel-wide view: 500 −
         * 50 − 20 = 430, and the hue bar starts at 450.
         */
        private float squareRight() {
            return getWidth() - barSize() - gap();
        }

        /**
         * Without the alpha bar the square takes the full height. With it, a bar and a gap are
         * taken off the bottom, both sized from the width, not the height.
         */
        private float squareBottom() {
            return alphaEnabled ? getHeight() - barSize() - gap() : getHeight();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float right = squareRight();
            float bottom = squareBottom();
            int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
            // White-to-black top to bottom is multiplied by white-to-hue left to right, so the
            // point (s × right, (1 − v) × bottom) shows that saturation and value; the marker
            // circle uses the same mapping.
            Shader brightness = new LinearGradient(0, 0, 0, bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            Shader saturation = new LinearGradient(0, 0, right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
            paint.setShader(new ComposeShader(brightness, saturation, PorterDuff.Mode.MULTIPLY));
            canvas.drawRect(0, 0, right, bottom, paint);
            canvas.drawCircle(hsv[1] * right, (1f - hsv[2]) * bottom, gap(), marker);

            // Seven stops from red round to red again, spread evenly over the bar's height, so a y
            // at fraction f of the bar shows hue f × 360. onTouchEvent inverts this mapping.
            int[] hues = new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
            float left = right + gap();
            paint.setShader(new LinearGradient(0, 0, 0, bottom, hues, null, Shader.TileMode.CLAMP));
            canvas.drawRect(left, 0, getWidth(), bottom, paint);
            float hueY = hsv[0] / 360f * bottom;
            canvas.drawRect(left, hueY - 2, getWidth(), hueY + 2, marker);

            if (alphaEnabled) {
                float top = bottom + gap();
                // The bar fades from the colour at zero alpha to the same colour fully opaque, so
                // it looks the same whatever the current alpha; its marker sits at alpha/255 of
                // the square's width.
                int opaque = color | 0xFF000000;
                paint.setShader(new LinearGradient(0, 0, right, 0, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
                canvas.drawRect(0, top, right, getHeight(), paint);
                float alphaX = alpha / 255f * right;
                canvas.drawRect(alphaX - 2, top, alphaX + 2, getHeight(), marker);
            }
            paint.setShader(null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // nothing to pick on before the view has a size
            if (getWidth() == 0 || getHeight() == 0)
                return false;
            float x = event.getX();
            float y = event.getY();
            int action = event.getAction();
            // Only ACTION_DOWN chooses the area. Later moves stay with it even when the finger
            // leaves it, so a drag past an edge clamps to the edge and never switches areas.
            if (action == MotionEvent.ACTION_DOWN) {
                // Touches in the gaps between areas, or on the bottom strip while alpha is off,
                // start no tracking and are not consumed.
                if (x <= squareRight() && y <= squareBottom())
                    tracking = 1;
                else if (x >= squareRight() + gap() && y <= squareBottom())
                    tracking = 2;
                else if (alphaEnabled && x <= squareRight() && y >= squareBottom() + gap())
                    tracking = 3;
                else
                    tracking = 0;
            }
            if (tracking == 0)
                return false;
            // Other actions, such as cancel, are still consumed while tracking but change nothing;
            // only ACTION_UP or the next ACTION_DOWN clears tracking.
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
                return true;
            // Both fractions are clamped to 0..1 against the square's size. The hue bar reuses fy
            // and the alpha bar reuses fx, since they share those extents. E.g. x = 215 on a
            // 430-pixel square gives fx = 0.5.
            float fx = Math.max(0f, Math.min(1f, x / squareRight()));
            float fy = Math.max(0f, Math.min(1f, y / squareBottom()));
            if (tracking == 1) {
                hsv[1] = fx;
                hsv[2] = 1f - fy;
            } else if (tracking == 2) {
                // The cap keeps hue inside [0, 360), the range Color.HSVToColor takes, so the
                // bottom of the bar gives red as 359.9.
                hsv[0] = Math.min(fy * 360f, 359.9f);
            } else {
                // E.g. fx = 0.5 gives 127.5, which rounds to alpha 128.
                alpha = Math.round(fx * 255f);
            }
            color = Color.HSVToColor(alpha, hsv);
            invalidate();
            colorChanged(color, true);
            // Cleared only after the final report, so the position where the finger lifts is still
            // applied.
            if (action == MotionEvent.ACTION_UP)
                tracking = 0;
            return true;
        }
    }
}
