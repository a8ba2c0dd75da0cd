/*
 * Robolectric shadow of AppWidgetManager that applies a provider-wide update to each widget id the
 * provider currently has.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Robolectric's widget host, which also takes an update for all of a provider's widgets. */
@Implements(AppWidgetManager.class)
public class ProviderWidgetManagerShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Turns the provider into its placed ids and reuses the per-id update, so views pushed for
        // a ComponentName reach every placed widget.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
