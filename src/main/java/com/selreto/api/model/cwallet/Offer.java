/*
 * Moshi data model for an offer and its reward, plus a list wrapper and a Status enum. Status is
 * exchanged as an integer code rather than a name. The adapter returned by newAdapter converts
 * between codes and constants, using get to look a code up.
 */
package com.selreto.api.model.cwallet;

import com.selreto.api.model.ObjectListResult;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;

public class Offer {

    public long id;
    public String title;
    public String overview;
    public String disclaimer;
    public HttpUrl pictureUrl;
    public HttpUrl pictureIntUrlIphone;
    public double discountValue;
    public Reward reward;

    public static class ListResult extends ObjectListResult {
        public List<Offer> offers;
    }

    public enum Status {
        /**
         * The codes are not contiguous: no constant has 3, so get(3) returns null.
         */
        INACTIVE(1),
        ACTIVE(2),
        EXPIRED(4),
        CANCELED(5),
        QUOTA_REACHED(6);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Scans the constants linearly, so an unknown code such as 3 or 7 yields null rather than
         * an exception.
         */
        public static Status get(int value) {
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }

        public static JsonAdapter<Status> newAdapter() {
            // The nullSafe wrapper passes JSON null through as null in both directions, so toJson
            // never dereferences a null Status.
            return new JsonAdapter<Status>() {
                @Override
                public Status fromJson(JsonReader reader) throws IOException {
                    int value = reader.nextInt();
                    return get(value);
                }

                @Override
                public void toJson(JsonWriter writer, Status value) throws IOException {
                    // Writes the numeric code, so EXPIRED is written as 4.
                    writer.value(value.value);
                }
            }.nullSafe();
        }
    }

}
