/*
 * Moshi data model for a reward with its amount, update and expiry dates, favor flag and linked
 * offer. Reward and Offer point at each other through their offer and reward fields. Status uses
 * integer codes 1 through 13, converted by the adapter that newAdapter returns. ListResult wraps
 * the rewards array.
 */
package com.selreto.api.model.cwallet;

import com.selreto.api.model.ShortDate;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Reward {

    public long id;
    public Status status;
    public double amount;
    public Date updatedAt;
    public ShortDate expiredAt;
    public boolean isFavor;

    public Offer offer;

    public static class ListResult {
        public List<Reward> rewards;
    }

    public enum Status {
        /**
         * The codes run contiguously from 1 to 13, and get returns null for anything else, such as
         * 0 or 14.
         */
        ACTIVATED(1),
        VALIDATED(2),
        TO_BE_PAID(3),
        PAID(4),
        PENDING_VALIDATION(5),
        REFUSED(6),
        PENDING_SUBMISSION(7),
        EXPIRED(8),
        CANCELED(9),
        ARCHIVED(10),
        REJECTED(11),
        CLEARING_EXPIRED(12),
        REMOVED(13);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Scans the constants linearly, so lookup cost grows with the thirteen constants, and a
         * miss yields null.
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
            // The nullSafe wrapper makes a JSON null read as a null Status and a null Status write
            // as JSON null.
            return new JsonAdapter<Status>() {
                @Override
                public Status fromJson(JsonReader reader) throws IOException {
                    int value = reader.nextInt();
                    return get(value);
                }

                @Override
                public void toJson(JsonWriter writer, Status value) throws IOException {
                    writer.value(value.value);
                }
            }.nullSafe();
        }
    }

}
