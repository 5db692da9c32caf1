/*
 * Data model of one fuel's price at an update time. Type maps each fuel to its lowercase wire
 * string through toString, get and a null-safe Moshi adapter. Price holds the amount as a
 * fixed-point long.
 */
package com.selreto.api.model;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class Fuel {

    public Type type;
    public Price price;
    public Date updatedAt;

    /**
     * A value of 1859 stands for 1.859 currency units; as a long it keeps sums and comparisons
     * exact.
     */
    public static class Price {
        /**
         * In thousandths of the currency unit.
         */
        public long value;
    }

    public enum Type {
        TYPE_SP95("sp95"),
        TYPE_SP98("sp98"),
        TYPE_E10("e10"),
        TYPE_E85("e85"),
        TYPE_GPL("gpl"),
        TYPE_GAZOLE("gazole");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * toString() is the wire value: it is also the "fuels" query value and what preferences keep.
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * Unknown or null input returns null.
         */
        public static Type get(String value) {
            // Case-sensitive scan of the six constants: "gazole" gives TYPE_GAZOLE, while "GAZOLE"
            // or null give null.
            for (Type type : values()) {
                if (type.toString().equals(value)) {
                    return type;
                }
            }
            return null;
        }

        public static JsonAdapter<Type> newAdapter() {
            // nullSafe passes JSON null through in both directions; any other unlisted string
            // still decodes to null via get.
            return new JsonAdapter<Type>() {
                @Override
                public Type fromJson(JsonReader reader) throws IOException {
                    return get(reader.nextString());
                }

                @Override
                public void toJson(JsonWriter writer, Type value) throws IOException {
                    writer.value(value.toString());
                }
            }.nullSafe();
        }
    }

}
