package com.allefen;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.standin.CloudServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** A test's rule: the stand-in cloud on loopback, the context bound and the service-URL setting pointing at it. */
public class CloudHost extends ExternalResource
{
    public CloudServer cloud;

    @Override
    protected void before() throws Throwable
    {
        cloud = CloudServer.start();
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        ConfigStore.set( AppKeys.API_URL, cloud.getUrl() );
    }

    @Override
    protected void after()
    {
        cloud.stop();
    }
}
