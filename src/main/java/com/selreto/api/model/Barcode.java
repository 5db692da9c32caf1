/*
 * Models a barcode's content and symbology. The Format enum maps each symbology to its lowercase
 * wire name, and a Moshi adapter converts between the two.
 */
package com.selreto.api.model;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public class Barcode {

    /**
     * The content to encode, kept exactly as received.
     */
    public String data;
    public Format format;

    public enum Format {
        AZTEC("aztec"),
        CODABAR("codabar"),
        CODE39("code39"),
        CODE93("code93"),
        CODE128("code128"),
        DATAMATRIX("datamatrix"),
        EAN8("ean8"),
        EAN13("ean13"),
        INTERLEAVED2OF5("interleaved2of5"),
        ITF14("itf14"),
        PDF417("pdf417"),
        QRCODE("qrcode"),
        RSS14("rss14"),
        UPCA("upca"),
        UPCE("upce");

        private final String value;

        Format(String value) {
            this.value = value;
        }

        /**
         * toString() is the wire value: it is also sent as the form field "barcodeFormat".
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * Unknown or null input returns null.
         */
        public static Format get(String value) {
            // Scans the fifteen constants and compares with equals, so matching is case-sensitive:
            // "QRCODE" returns null.
            for (Format format : values()) {
                if (format.toString().equals(value)) {
                    return format;
                }
            }
            return null;
        }

        public static JsonAdapter<Format> newAdapter() {
            return new JsonAdapter<Format>() {
                @Override
                public Format fromJson(JsonReader reader) throws IOException {
                    // An unrecognised name yields a null format instead of an error.
                    return get(reader.nextString());
                }

                @Override
                public void toJson(JsonWriter writer, Format value) throws IOException {
                    // nullSafe wraps this adapter, so null JSON values and null formats never
                    // reach these methods.
                    writer.value(value.toString());
                }
            }.nullSafe();
        }
    }

}
