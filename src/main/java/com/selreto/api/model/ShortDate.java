/*
 * Date subclass that the API exchanges as a day string. Its Moshi adapter parses and formats
 * through the shared Api.DATE_SHORT_FORMAT, and nullSafe lets JSON null pass through unchanged.
 */
package com.selreto.api.model;

import com.selreto.api.Api;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * A day without a time, read and written in Api.DATE_SHORT_FORMAT (e.g. "1990-03-07").
 */
public class ShortDate extends Date {

    public ShortDate(long time) {
        super(time);
    }

    public static JsonAdapter<ShortDate> newAdapter() {
        return new JsonAdapter<ShortDate>() {
            @Override
            public ShortDate fromJson(JsonReader reader) throws IOException {
                String value = reader.nextString();
                try {
                    // The parsed Date's millisecond time seeds the ShortDate, so the format's time
                    // zone decides which instant a day maps to.
                    return new ShortDate(Api.DATE_SHORT_FORMAT.parse(value).getTime());
                } catch (ParseException exception) {
                    // A string the format rejects becomes an IOException that names the value and
                    // its JSON path, as Color's adapter does.
                    throw new IOException(String.format("Invalid date \"%s\" at %s", value, reader.getPath()), exception);
                }
            }

            @Override
            public void toJson(JsonWriter writer, ShortDate value) throws IOException {
                writer.value(Api.DATE_SHORT_FORMAT.format(value));
            }
        }.nullSafe();
    }

}
