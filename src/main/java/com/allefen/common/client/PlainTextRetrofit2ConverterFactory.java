package com.allefen.common.client;

import okio.Buffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 *
 * Plain text retrofit 2 converter, which will adapt a {@link ResponseBody} to plain text {@link String}.
 */

public final class PlainTextRetrofit2ConverterFactory extends Converter.Factory {

    /**
     * Fallback charset, used when the response does not declare one.
     */
    private final Charset charset = Charset.forName("UTF-8");

    /** Return a plain-text response converter */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Accepts any declared type, but convert always produces a String, so a non-String return
        // type fails where the caller uses the result.
        return new PlainTextResponseBodyConverter<>();
    }


    /**
     * Return a plain-text request converter
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Accepts any value and sends its toString() text.
        return new PlainTextRequestBodyConverter<>();
    }

    /**
     * Plain text {@link Converter} which will write the {@link String} of respond body content
     */
    private final class PlainTextResponseBodyConverter<T> implements Converter<ResponseBody, T> {

        private PlainTextResponseBodyConverter() {
        }

        /**
         * Load the string
         */
        @Override
        public T convert(ResponseBody value) throws IOException {
            // A charset in the response's Content-Type header takes precedence. For example,
            // "text/plain; charset=ISO-8859-1" is decoded as Latin-1.
            Charset charsetFinal = charset;
            if (null != value.contentType() && null != value.contentType().charset()) {
                // use the custom charset
                charsetFinal = value.contentType().charset();
            }

            StringWriter writer = new StringWriter();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(value.byteStream(), charsetFinal));

                // Reads in 1024-char chunks. Only the first n chars of each read are valid.
                char[] cbuf = new char[1024];
                int n;
                while((n = reader.read(cbuf)) != -1) {
                    writer.write(cbuf, 0, n);
                }
                writer.close();

                return (T) (writer.toString());
            } finally {
                // reader is null only if building it threw. Close errors are swallowed so they
                // cannot replace the returned string or an exception already in flight.
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Plain text {@link Converter} which will write the {@link String} of request body content
     */
    private final static class PlainTextRequestBodyConverter<T> implements Converter<T, RequestBody> {

        private static final MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=UTF-8");
        private static final Charset UTF_8 = Charset.forName("UTF-8");

        /**
         * Save the string
         */
        @Override
        public RequestBody convert(T value) throws IOException {
            Buffer buffer = null;
            Writer writer;
            try {
                buffer = new Buffer();
                // Encodes as UTF-8 to match the charset declared in MEDIA_TYPE.
                writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
                writer.append(value.toString());
                // push the encoded characters into the buffer before reading it
                writer.flush();
                return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
            } finally {
                // Runs whether or not building the body throws.
                if (null != buffer) {
                    buffer.close();
                }
            }
        }
    }

    /** Singleton. */
    public static final PlainTextRetrofit2ConverterFactory INSTANCE = new PlainTextRetrofit2ConverterFactory();
}
