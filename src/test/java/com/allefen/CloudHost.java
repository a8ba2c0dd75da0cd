/*
 * JUnit rule that starts a CloudServer before each test and points the app's configuration at it:
 * the Robolectric application as context, the server's API URL, and the insights URL, region,
 * access key and secret. The secret is a random UUID given to both the server and ConfigStore so
 * the two agree on it. After the test only the server is stopped.
 */
package com.allefen;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.standin.CloudServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * A test's rule: the stand-in cloud on loopback, the context bound and the service-URL setting
 * pointing at it; the insights settings point at its analytics stream, with a fresh secret key.
 */
public class CloudHost extends ExternalResource
{
    public CloudServer cloud;

    @Override
    protected void before() throws Throwable
    {
        cloud = CloudServer.start();
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        ConfigStore.set( AppKeys.API_URL, cloud.getUrl() );
        String secret = UUID.randomUUID().toString();
        cloud.setInsightsSecret( secret );
        ConfigStore.set( AppKeys.INSIGHTS_URL, cloud.getInsightsUrl() );
        ConfigStore.set( AppKeys.INSIGHTS_REGION, "us-west-2" );
        ConfigStore.set( AppKeys.INSIGHTS_ACCESS_KEY, "insights-test" );
        ConfigStore.set( AppKeys.INSIGHTS_SECRET_KEY, secret );
    }

    @Override
    protected void after()
    {
        // ConfigStore keeps the values set in before; the next test's before overwrites them.
        cloud.stop();
    }
}
