/*
 * Same flow as the home-screen provider: WidgetState.start runs first, then each given id is
 * rendered as a lock-screen widget.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** The lock-screen (keyguard) remote widget. */
public class LockscreenProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetState.start(context);
        for (int id : appWidgetIds)
            WidgetController.renderWidgets(id, WidgetController.WidgetScreen.LOCKSCREEN);
    }
}
