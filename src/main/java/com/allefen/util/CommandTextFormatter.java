package com.allefen.util;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** Helpers for the texts and kinds of the commands the app sends. */
public final class CommandTextFormatter
{
    private CommandTextFormatter()
    {
    }

    /** True when the phone has an IR blaster to send commands with. */
    public static boolean isIrSupported()
    {
        ConsumerIrManager ir = ( ConsumerIrManager ) ConfigStore.get( AppKeys.CONTEXT ).getSystemService( Context.CONSUMER_IR_SERVICE );
        return ir != null && ir.hasIrEmitter();
    }
}
