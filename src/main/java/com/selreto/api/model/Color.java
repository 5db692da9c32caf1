package com.selreto.api.model;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public class Color {

    /**
     * ARGB, as android.graphics.Color uses it.
     */
    public int integer;

    /**
     * On the wire a colour is a "#RRGGBB" or "#AARRGGBB" string; it is written back as "#AARRGGBB".
     * Any other string fails the read with an IOException, as an invalid URL does.
     */
    public static JsonAdapter<Color> newAdapter() {
        return new JsonAdapter<Color>() {
            @Override
            public Color fromJson(JsonReader reader) throws IOException {
                String value = reader.nextString();
                Color color = new Color();
                try {
                    color.integer = android.graphics.Color.parseColor(value);
                } catch (IllegalArgumentException exception) {
                    throw new IOException(String.format("Invalid color \"%s\" at %s", value, reader.getPath()), exception);
                }
                return color;
            }

            @Override
            public void toJson(JsonWriter writer, Color value) throws IOException {
                writer.value(String.format("#%08X", value.integer));
            }
        }.nullSafe();
    }

}
