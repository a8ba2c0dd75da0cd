/*
 * Declares what a request hands over for signing: its headers, method, body, region, service name,
 * access and secret keys, and signing time.
 */
package com.allefen.insights.kinesis;

import java.util.Date;
import java.util.Map;

/** What RequestSigner signs: an AWS request with its credentials. */
public interface SignableRequest
{
    Map<String, String> getHeaders();

    String getMethod();

    String getPayload();

    String getRegion();

    String getServiceName();

    String getAccessKey();

    String getSecretKey();

    Date getDate();
}
