/*
 * Adds verbose logging to the inherited logger. String.valueOf turns a null message into the text
 * "null" before it reaches Log.v.
 */
package com.allefen.tap.taplib.util;

import android.util.Log;

/** The tap library's log: the app's log, plus verbose. */
public class Logger2 extends com.allefen.util.Logger2 {

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
