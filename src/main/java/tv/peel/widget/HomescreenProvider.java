/*
 * On each update it calls WidgetState.start with the context, then renders each given widget id as
 * a home-screen widget. An empty id array only starts the state.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** The home-screen remote widget: each instance shows the current room's remote. */
public class HomescreenProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetState.start(context);
        for (int id : appWidgetIds)
            WidgetController.renderWidgets(id, WidgetController.WidgetScreen.HOMESCREEN);
    }
}
