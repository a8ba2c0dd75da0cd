/*
 * Checks RequestSigner against a fixed reference request. A fixed instant and two headers go into
 * an anonymous SignableRequest, and the Authorization header the signer builds from it must match
 * the expected credential scope, signed-header list and signature exactly.
 */
package com.allefen.insights.kinesis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RequestSignerTest
{
    /** The AWS Signature Version 4 test suite's "get-vanilla" case. */
    @Test
    public void signsTheReferenceRequest()
    {
        final Date date = new Date( 1440938160000L ); // 2015-08-30T12:36:00Z
        // The map is shared with the anonymous request, so the X-Amz-Date value put here is the
        // one the signer reads back through getHeaders.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put( "Host", "example.amazonaws.com" );
        headers.put( "X-Amz-Date", RequestSigner.formatAmzDate( date ) );
        SignableRequest request = new SignableRequest()
        {
            public Map<String, String> getHeaders() { return headers; }
            public String getMethod() { return "GET"; }
            public String getPayload() { return ""; }
            public String getRegion() { return "us-east-1"; }
            public String getServiceName() { return "service"; }
            public String getAccessKey() { return "AKIDEXAMPLE"; }
            public String getSecretKey() { return "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY"; }
            public Date getDate() { return date; }
        };
        // The credential scope in the expected header reuses the date part of this stamp, then the
        // region and service. The signed-header list holds the two header names lower-cased and
        // joined with a semicolon.
        assertEquals( "20150830T123600Z", headers.get( "X-Amz-Date" ) );
        assertEquals( "AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
                + "SignedHeaders=host;x-amz-date, "
                + "Signature=5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31",
                RequestSigner.authorizationHeader( request ) );
    }
}
