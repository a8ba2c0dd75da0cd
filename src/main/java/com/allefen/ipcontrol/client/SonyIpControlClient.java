/*
 * Sends remote-control requests over HTTP to a networked display device, either registering this
 * controller as a client or posting an IRCC code wrapped in a SOAP envelope. Each public method
 * builds a fresh Retrofit service from a copy of the injected OkHttp client and returns a Call
 * that does nothing until the caller executes or enqueues it. The copy carries an interceptor that
 * sets Basic authentication from the key and password given to that call. Command names become
 * codes through a static map that is built once when the class loads and is only read afterwards.
 */
package com.allefen.ipcontrol.client;

import com.allefen.common.client.PlainTextRetrofit2ConverterFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class SonyIpControlClient {

    private final OkHttpClient okClient;
    private final String        sonyDeviceBaseUrl;
    /**
     * Filled once during class initialization by buildSonyIpCmdMap; the shown code only reads it,
     * in sendCommand.
     */
    private static final Map<String, String> sonyIpCmdMap = buildSonyIpCmdMap();

    /**
     * The client is used as a template: each call derives its own builder from it, so the
     * interceptors added here never reach the caller's instance.
     */
    public SonyIpControlClient(OkHttpClient okClient, String sonyDeviceBaseUrl) {
        this.okClient = okClient;
        this.sonyDeviceBaseUrl = sonyDeviceBaseUrl;
    }

    /**
     * Posts a fixed JSON request with id 13 and method actRegister, whose params carry a fixed
     * client id and nickname plus a second element that sets the WOL function to yes; the
     * credentials travel only in the Authorization header.
     */
    public Call<String> registerClientDevice(final String preSharedKey, final String password) {
        // Because the media type names utf-8, OkHttp encodes the string body below in that
        // charset.
        final MediaType contentType = MediaType.parse("application/json; charset=utf-8");
        final RequestBody body = RequestBody.create(contentType, "{" +
                        "\"id\" : 13," +
                        " \"method\" : \"actRegister\"," +
                        " \"version\" : \"1.0\"," +
                        " \"params\":[{\"clientid\" : \"Acme Controller:1\", \"nickname\" : \"Acme Controller\"}," +
                          "[{\"clientid\":\"Acme Controller:1\",\"value\":\"yes\",\"nickname\":\"Acme Controller\",\"function\":\"WOL\"}]" +
                        "]" +
                     "}");
        // A new Retrofit service is built on every call, so credentials are bound per request
        // rather than stored in this object.
        final SonyIpControl client = buildClient(preSharedKey, password);
        return client.registerClientDevice(body);
    }

    public Call<String> sendCommand(final String preSharedKey, final String password, final String cmdKey) {
        // The single %s is the only placeholder and receives the code looked up below.
        final String template =
                "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap" +
                        "/encoding/\"><s:Body><u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>%s" +
                        "</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>";

        // The lookup is case-sensitive, so "enter" finds nothing while "Enter" does; a missing key
        // yields null, which String.format writes as the text null inside IRCCCode.
        final String code = sonyIpCmdMap.get(cmdKey);
        final String cmd = String.format(template, code);
        // Only the body type is set here; the SOAPAction header comes from the annotation on
        // SonyIpControl.sendCommand.
        final MediaType contentType = MediaType.parse("application/xml; charset=utf-8");

        final RequestBody body = RequestBody.create(contentType, cmd);
        final SonyIpControl client = buildClient(preSharedKey, password);
        return client.sendCommand(body);
    }

    /**
     * Retrofit turns this interface into a proxy in buildClient; each method posts the body
     * unchanged and returns the response as plain text.
     */
    interface SonyIpControl {

        /**
         * The SOAPAction value is fixed, so every call through this method invokes the same
         * X_SendIRCC action.
         */
        @Headers("SOAPAction: urn:schemas-sony-com:service:IRCC:1#X_SendIRCC")
        @POST("/sony/IRCC")
        Call<String> sendCommand(@Body final RequestBody body);

        /**
         * The leading slash makes Retrofit resolve the path from the host root, so any path inside
         * the base URL is dropped.
         */
        @POST("/sony/accessControl")
        Call<String> registerClientDevice(@Body final RequestBody body);
    }

    private SonyIpControl buildClient(final String preSharedKey, final String password) {
        // newBuilder copies the template's settings; the interceptor below is added only to this
        // copy.
        final OkHttpClient.Builder builder = okClient.newBuilder();
        // Replaces any existing Authorization header with Basic auth when credentials are given
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(final Chain chain) throws IOException {
                // The header is removed before the credential check, so when either value is null
                // the request goes out with no Authorization header at all.
                final Request.Builder builder = chain.request().newBuilder().removeHeader("Authorization");
                if (preSharedKey != null && password != null) {
                    // For key "k" and password "p" the token is "k:p", which Base64 encodes to
                    // "azpw", giving the header "Basic azpw".
                    final String token = preSharedKey + ":" + password;
                    // getBytes and new String use the platform default charset, so keys or
                    // passwords with non-ASCII characters encode according to the host's default.
                    final byte[] encoded = Base64.encodeBase64(token.getBytes());
                    builder.addHeader("Authorization", "Basic " + new String(encoded));
                }
                return chain.proceed(builder.build());
            }
        });
        // Retrofit validates the base URL here, not in the constructor; a URL whose path does not
        // end in a slash makes build throw IllegalArgumentException.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(sonyDeviceBaseUrl)
                .client(builder.build())
                .addConverterFactory(new PlainTextRetrofit2ConverterFactory())
                .build();
        return retrofit.create(SonyIpControl.class);
    }

    // Maps command names to their IRCC codes
    private static Map<String, String> buildSonyIpCmdMap() {
        Map<String, String> ipCmdCodeMap = new HashMap<>();

        // Each value is inserted verbatim into the IRCCCode element by sendCommand; keys are
        // matched exactly, including case and punctuation such as ".".
        ipCmdCodeMap.put("Enter", "AAAAAQAAAAEAAABlAw==");
        ipCmdCodeMap.put("Navigate_Up", "AAAAAQAAAAEAAAB0Aw==");
        ipCmdCodeMap.put("Navigate_Down", "AAAAAQAAAAEAAAB1Aw==");
        ipCmdCodeMap.put("Navigate_Right", "AAAAAQAAAAEAAAAzAw==");
        ipCmdCodeMap.put("Navigate_Left", "AAAAAQAAAAEAAAA0Aw==");
        ipCmdCodeMap.put("Home", "AAAAAQAAAAEAAABgAw==");
        ipCmdCodeMap.put("Options", "AAAAAgAAAJcAAAA2Aw==");
        ipCmdCodeMap.put("Return", "AAAAAgAAAJcAAAAjAw==");
        ipCmdCodeMap.put("0", "AAAAAQAAAAEAAAAJAw==");
        ipCmdCodeMap.put("1", "AAAAAQAAAAEAAAAAAw==");
        ipCmdCodeMap.put("2", "AAAAAQAAAAEAAAABAw==");
        ipCmdCodeMap.put("3", "AAAAAQAAAAEAAAACAw==");
        ipCmdCodeMap.put("4", "AAAAAQAAAAEAAAADAw==");
        ipCmdCodeMap.put("5", "AAAAAQAAAAEAAAAEAw==");
        ipCmdCodeMap.put("6", "AAAAAQAAAAEAAAAFAw==");
        ipCmdCodeMap.put("7", "AAAAAQAAAAEAAAAGAw==");
        ipCmdCodeMap.put("8", "AAAAAQAAAAEAAAAHAw==");
        ipCmdCodeMap.put("9", "AAAAAQAAAAEAAAAIAw==");
        ipCmdCodeMap.put("11", "AAAAAQAAAAEAAAAKAw==");
        ipCmdCodeMap.put("12", "AAAAAQAAAAEAAAALAw==");
        ipCmdCodeMap.put("Power", "AAAAAQAAAAEAAAAVAw==");
        ipCmdCodeMap.put("Display", "AAAAAQAAAAEAAAA6Aw==");
        ipCmdCodeMap.put("Volume_Up", "AAAAAQAAAAEAAAASAw==");
        ipCmdCodeMap.put("Volume_Down", "AAAAAQAAAAEAAAATAw==");
        ipCmdCodeMap.put("Mute", "AAAAAQAAAAEAAAAUAw==");
        ipCmdCodeMap.put("AUDIO", "AAAAAQAAAAEAAAAXAw==");
        ipCmdCodeMap.put("SubTitle", "AAAAAgAAAJcAAAAoAw==");
        ipCmdCodeMap.put("Yellow", "AAAAAgAAAJcAAAAnAw==");
        ipCmdCodeMap.put("Blue", "AAAAAgAAAJcAAAAkAw==");
        ipCmdCodeMap.put("Red", "AAAAAgAAAJcAAAAlAw==");
        ipCmdCodeMap.put("Green", "AAAAAgAAAJcAAAAmAw==");
        ipCmdCodeMap.put("Play", "AAAAAgAAAJcAAAAaAw==");
        ipCmdCodeMap.put("Stop", "AAAAAgAAAJcAAAAYAw==");
        ipCmdCodeMap.put("Pause", "AAAAAgAAAJcAAAAZAw==");
        ipCmdCodeMap.put("Rewind", "AAAAAgAAAJcAAAAbAw==");
        ipCmdCodeMap.put("Fast_Forward", "AAAAAgAAAJcAAAAcAw==");
        ipCmdCodeMap.put("Previous", "AAAAAgAAAJcAAAA8Aw==");
        ipCmdCodeMap.put("Next", "AAAAAgAAAJcAAAA9Aw==");
        ipCmdCodeMap.put("replay", "AAAAAgAAAJcAAAB5Aw==");
        ipCmdCodeMap.put("Advance", "AAAAAgAAAJcAAAB4Aw==");
        ipCmdCodeMap.put("Menu", "AAAAAgAAABoAAABgAw==");
        ipCmdCodeMap.put("PopMenu", "AAAAAgAAABoAAABhAw==");
        ipCmdCodeMap.put("Eject", "AAAAAgAAAJcAAABIAw==");
        ipCmdCodeMap.put("Record", "AAAAAgAAAJcAAAAgAw==");
        ipCmdCodeMap.put("SyncMenu", "AAAAAgAAABoAAABYAw==");
        ipCmdCodeMap.put("ClosedCaption", "AAAAAgAAAKQAAAAQAw==");
        ipCmdCodeMap.put("Teletext", "AAAAAQAAAAEAAAA/Aw==");
        ipCmdCodeMap.put("Channel_Down", "AAAAAQAAAAEAAAARAw==");
        ipCmdCodeMap.put("Input", "AAAAAQAAAAEAAAAlAw==");
        ipCmdCodeMap.put("Guide", "AAAAAQAAAAEAAAAOAw==");
        ipCmdCodeMap.put("Epg", "AAAAAgAAAKQAAABbAw==");
        ipCmdCodeMap.put(".", "AAAAAgAAAJcAAAAdAw==");
        ipCmdCodeMap.put("Analog", "AAAAAgAAAHcAAAANAw==");
        ipCmdCodeMap.put("Exit", "AAAAAQAAAAEAAABjAw==");
        ipCmdCodeMap.put("Digital", "AAAAAgAAAJcAAAAyAw==");
        ipCmdCodeMap.put("BS", "AAAAAgAAAJcAAAAsAw==");
        ipCmdCodeMap.put("CS", "AAAAAgAAAJcAAAArAw==");
        ipCmdCodeMap.put("BSCS", "AAAAAgAAAJcAAAAQAw==");
        ipCmdCodeMap.put("Ddata", "AAAAAgAAAJcAAAAVAw==");
        ipCmdCodeMap.put("InternetWidgets", "AAAAAgAAABoAAAB6Aw==");
        ipCmdCodeMap.put("InternetVideo", "AAAAAgAAABoAAAB5Aw==");
        ipCmdCodeMap.put("SceneSelect", "AAAAAgAAABoAAAB4Aw==");
        ipCmdCodeMap.put("Mode3D", "AAAAAgAAAHcAAABNAw==");
        ipCmdCodeMap.put("iManual", "AAAAAgAAABoAAAB7Aw==");
        ipCmdCodeMap.put("Wide", "AAAAAgAAAKQAAAA9Aw==");
        ipCmdCodeMap.put("Jump", "AAAAAQAAAAEAAAA7Aw==");
        ipCmdCodeMap.put("Pap", "AAAAAgAAAKQAAAB3Aw==");
        ipCmdCodeMap.put("MyEPG", "AAAAAgAAAHcAAABrAw==");
        ipCmdCodeMap.put("ProgramDescription", "AAAAAgAAAJcAAAAWAw==");
        ipCmdCodeMap.put("WriteChapter", "AAAAAgAAAHcAAABsAw==");
        ipCmdCodeMap.put("TrackID", "AAAAAgAAABoAAAB+Aw==");
        ipCmdCodeMap.put("TenKey", "AAAAAgAAAJcAAAAMAw==");
        ipCmdCodeMap.put("AppliCast", "AAAAAgAAABoAAABvAw==");
        ipCmdCodeMap.put("acTVila", "AAAAAgAAABoAAAByAw==");
        ipCmdCodeMap.put("DeleteVideo", "AAAAAgAAAHcAAAAfAw==");
        ipCmdCodeMap.put("EasyStartUp", "AAAAAgAAAHcAAABqAw==");
        ipCmdCodeMap.put("OneTouchTimeRec", "AAAAAgAAABoAAABkAw==");
        ipCmdCodeMap.put("OneTouchView", "AAAAAgAAABoAAABlAw==");
        ipCmdCodeMap.put("OneTouchRec", "AAAAAgAAABoAAABiAw==");
        ipCmdCodeMap.put("OneTouchRecStop", "AAAAAgAAABoAAABjAw==");

        // The map is a mutable HashMap, but it is held only in the private static final field and
        // is never written after this returns.
        return ipCmdCodeMap;
    }
}
