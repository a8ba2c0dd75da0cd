/*
 * Shrinks an activity's root content view to the visible window height while the soft keyboard
 * covers a large part of the screen, and restores full height once it hides. attach registers a
 * global layout listener; on every layout pass it measures the visible display frame and resizes
 * only when that height has changed.
 */
package com.allefen.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {

    private View contentView;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentLayoutParams;

    /**
     * The listener holds the instance, so no reference needs to be kept; call this after
     * setContentView, since the constructor reads the content frame's first child and casts its
     * layout params to FrameLayout.LayoutParams.
     */
    public static void attach(Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeContent();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void resizeContent() {
        int visibleHeight = getVisibleFrameHeight();
        // lastVisibleHeight starts at 0, so the first pass always resizes. requestLayout triggers
        // another global layout, and this check stops that pass from resizing again when the
        // height has not changed.
        if (visibleHeight != lastVisibleHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = screenHeight - visibleHeight;
            // a difference of more than a quarter of the screen is taken as the soft keyboard being shown
            if (heightDifference > screenHeight / 4) {
                // Example: with a 1920 screen and a visible height of 1100, the difference 820
                // exceeds 480, so the height becomes 1100; with a visible height of 1850, the
                // difference of 70 restores 1920.
                contentLayoutParams.height = screenHeight - heightDifference;
            } else {
                contentLayoutParams.height = screenHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int getVisibleFrameHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

}
