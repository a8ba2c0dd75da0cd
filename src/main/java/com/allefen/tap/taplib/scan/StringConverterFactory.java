/*
 * Retrofit converter factory that treats every request and response body as plain text, whatever
 * the declared type. Requests are sent as the value's toString() encoded as UTF-8 text/plain;
 * responses are read fully into a String using the charset from Content-Type, or UTF-8 when none
 * is given, then cast to the expected type.
 */
package com.allefen.tap.taplib.scan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * A {@linkplain Converter.Factory converter} which uses a {@link String} for text bodies.
 */
public final class StringConverterFactory extends Converter.Factory {

    /**
     * Shared instance; the factory holds only a fixed charset.
     */
    public static final StringConverterFactory INSTANCE = new StringConverterFactory();

    private final Charset charset = Charset.forName("UTF-8");

    /**
     * Returns a converter for every type, so Retrofit stops at this factory for any type it
     * reaches it with.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        return new StringResponseConverter();
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return new StringRequestConverter();
    }

    /**
     * Static nested class, since it uses only its own constants.
     */
    private static final class StringRequestConverter<T> implements Converter<T, RequestBody> {

        private static final MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=UTF-8");
        private static final Charset charset = Charset.forName("UTF-8");

        @Override
        public RequestBody convert(T value) throws IOException {
            return writeBody(value);
        }

        public RequestBody writeBody(T value) throws IOException {
            Buffer out = null;
            try {
                out = new Buffer();
                // The flush pushes the writer's buffered characters into the Buffer before it is
                // read back.
                new OutputStreamWriter(out.outputStream(), charset).append(value.toString()).flush();
                // readByteString drains the buffer, so the close below frees an empty buffer.
                return RequestBody.create(MEDIA_TYPE, out.readByteString());
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Non-static inner class so it can read the factory's default charset.
     */
    private final class StringResponseConverter<T> implements Converter<ResponseBody, T> {

        @Override
        public T convert(ResponseBody value) throws IOException {
            return readBody(value);
        }

        /**
         * The unchecked cast only succeeds for a String or a supertype of it; any other declared
         * type fails with ClassCastException where the result is used.
         */
        public T readBody(ResponseBody body) throws IOException {

            Charset charset = StringConverterFactory.this.charset;
            // A charset declared in the response's Content-Type overrides the UTF-8 default.
            if (body.contentType() != null && body.contentType().charset() != null) {
                charset = body.contentType().charset();
            }
            final StringWriter writer = new StringWriter();
            final char[] buffer = new char[1024];
            BufferedReader reader = null;
            try {
                int count;

                reader = new BufferedReader(new InputStreamReader(body.byteStream(), charset));

                // Copies in 1024-character chunks until the stream ends.
                while ((count = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, count);
                }
                writer.close();

                //noinspection unchecked
                return (T) writer.toString();

            } finally {
                // Closing the reader also closes the body's byte stream; a close failure is
                // ignored so it cannot hide the result or an earlier exception.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
