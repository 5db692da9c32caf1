/*
 * Wraps a string so Retrofit can send and receive raw text bodies. The nested factory, once
 * registered with a Retrofit instance, is asked for converters per declared type and supplies them
 * only for PlainText. Responses are read whole into text, and requests are encoded with the fixed
 * media type.
 */
package com.pelsanex.b4s.android.sdk.server;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

class PlainText {

    /**
     * Parsed once and attached to every outgoing PlainText request body.
     */
    private static final MediaType mediaType = MediaType.parse("application/plain; charset=UTF-8");
    public String text;

    public PlainText(String text) {
        this.text = text;
    }

    static class PlainTextConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(
                Type type,
                Annotation[] annotations,
                Retrofit retrofit
        ) {
            // Exact class match only, so a subclass or generic wrapper of PlainText gets no
            // converter here.
            if (PlainText.class.equals(type)) {
                return new Converter<ResponseBody, PlainText>() {
                    @Override
                    public PlainText convert(ResponseBody body) throws IOException {
                        // Reads the whole body into memory as one string.
                        return new PlainText( body.string() );
                    }
                };
            } else {
                // Returning null tells Retrofit this factory does not handle the type, so it tries
                // the next registered factory.
                return null;
            }
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(
                Type type,
                Annotation[] annotations,
                Retrofit retrofit
        ) {
            if (PlainText.class.equals(type)) {
                return new Converter<PlainText, RequestBody>() {
                    @Override
                    public RequestBody convert(PlainText plainText) throws IOException {
                        return RequestBody.create(mediaType, plainText.text );
                    }
                };
            } else {
                return null;
            }
        }
    }


}
