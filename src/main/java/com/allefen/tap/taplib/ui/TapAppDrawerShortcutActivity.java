/*
 * Opens TapLiteActivity with any extras this launch carried, then finishes at once so this
 * activity does not stay in the back stack.
 */
package com.allefen.tap.taplib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The Tap Lite icon of the app drawer, switched on at run time: it opens TapLiteActivity. */
public class TapAppDrawerShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, TapLiteActivity.class);
        // getExtras() is null when the launch carried no extras, so they are copied only when
        // present.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
