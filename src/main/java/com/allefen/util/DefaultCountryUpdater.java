/*
 * Replaces the client configuration in ConfigStore with one built from the current API
 * environment, then reports success to the callback at once on the calling thread.
 */
package com.allefen.util;

import android.content.Context;

import com.allefen.common.client.ClientConfig;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

import java.util.concurrent.atomic.AtomicReference;

/** Applies a new default country to the app: the service clients are built afresh for it. */
public final class DefaultCountryUpdater
{
    private DefaultCountryUpdater()
    {
    }

    public static void update( Context context, TaskRunner.ResultCallback<Void> callback )
    {
        // A new AtomicReference is stored, not the old one updated, so anyone holding the old
        // reference keeps the old config.
        ConfigStore.set( AppKeys.CLIENT_CONFIG, new AtomicReference<ClientConfig>( new ClientConfig( ApiEnvironment.getCurrent() ) ) );
        callback.execute( true, null, null );
    }
}
