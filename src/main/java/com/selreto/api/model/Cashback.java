/*
 * Plain data model for a cashback claim as the API sends it: its id, review status, proof type,
 * amount, last update time, a comment and its offer. Status and Type each map their constants to
 * lowercase wire strings. Each has three parts that work together: toString gives the string
 * written, get finds the constant for a string read, and a null-safe Moshi adapter uses both.
 * ListResult wraps the list payload, and Receipt carries only an id.
 */
package com.selreto.api.model;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Cashback {

    public String id;
    /**
     * Through Status.newAdapter, a wire string that matches no constant decodes to null here
     * rather than failing the read.
     */
    public Status status;
    public Type type;
    /**
     * Null until the cashback is validated.
     */
    public Amount amount;
    public Date updatedAt;
    public String comment;
    public Offer offer;

    public static class Amount {
        /**
         * In cents.
         */
        public long value;
    }

    public static class Receipt {
        public String id;
    }

    public static class ListResult {
        public List<Cashback> cashbacks;
    }

    public enum Status {
        PENDING("pending"),
        VALIDATED("validated"),
        REJECTED("rejected");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        /**
         * toString() is the wire value.
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * Unknown or null input returns null.
         */
        public static Status get(String value) {
            // Linear scan of the three constants comparing wire strings; equals with a null
            // argument is false, so null input falls through to the final null.
            for (Status status : values()) {
                if (status.toString().equals(value)) {
                    return status;
                }
            }
            return null;
        }

        public static JsonAdapter<Status> newAdapter() {
            // nullSafe makes a JSON null read as null and a null value write as JSON null without
            // reaching fromJson or toJson; an unlisted string such as "expired" still reads as
            // null through get.
            return new JsonAdapter<Status>() {
                @Override
                public Status fromJson(JsonReader reader) throws IOException {
                    return get(reader.nextString());
                }

                @Override
                public void toJson(JsonWriter writer, Status value) throws IOException {
                    writer.value(value.toString());
                }
            }.nullSafe();
        }
    }

    /**
     * How the purchase was proven: a receipt photo or a till ticket.
     */
    public enum Type {
        RECEIPT("receipt"),
        TICKET("ticket");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * toString() is the wire value.
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * Unknown or null input returns null.
         */
        public static Type get(String value) {
            // Same scan as Status.get, and case-sensitive: "ticket" gives TICKET, while "Ticket"
            // gives null.
            for (Type type : values()) {
                if (type.toString().equals(value)) {
                    return type;
                }
            }
            return null;
        }

        public static JsonAdapter<Type> newAdapter() {
            // Null-safe in the same way as Status.newAdapter, so a JSON null never reaches get or
            // toString.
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
