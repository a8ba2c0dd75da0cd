/*
 * Shows the full remote in an activity by inflating the RemoteViews that WidgetController builds.
 * The activity is attached to RemoteWidgetRenderer for its whole life, and its static visible flag
 * is true only between resume and pause.
 */
package tv.peel.widget.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import tv.peel.widget.WidgetController;
import tv.peel.widget.WidgetState;

/** The full-screen remote that the notification's and widgets' Remote button opens. */
public class ExpandedViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before attach and rendering, because the activity can be the first thing started in
        // a fresh process.
        WidgetState.start(this);
        RemoteWidgetRenderer.getInstance().attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RemoteWidgetRenderer.visible = true;
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The remote is rebuilt on every resume, so it reflects the activity that is current now.
        // Clearing first keeps an earlier copy from staying underneath.
        content.removeAllViews();
        content.addView(WidgetController.buildRemoteViews().apply(this, content));
    }

    @Override
    protected void onPause() {
        RemoteWidgetRenderer.visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the attach made in onCreate.
        RemoteWidgetRenderer.getInstance().attach(null);
        super.onDestroy();
    }
}
