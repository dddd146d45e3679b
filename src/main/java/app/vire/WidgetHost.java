/*
 * AppWidgetHost subclass whose onCreateView ignores the widget id and provider info and always
 * returns a new WidgetView built on the given context.
 */
package app.vire;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * The launcher's AppWidgetHost; the views it makes for widgets are WidgetViews.
 */
public final class WidgetHost extends AppWidgetHost {
	public WidgetHost(Context context, int hostId) {
		super(context, hostId);
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
		return new WidgetView(context);
	}
}
