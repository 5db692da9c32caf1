/*
 * Moshi data model for a receipt's review outcome, with its comment, update time and linked
 * reward. Status is exchanged as integer codes 1 through 4 through the adapter from newAdapter.
 * ListResult wraps the receipts array.
 */
package com.selreto.api.model.cwallet;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Receipt {

    public long id;
    public Status status;
    public String comment;
    public Date updatedAt;

    public Reward reward;

    public enum Status {
        PENDING(1),
        VALIDATED(2),
        REJECTED(3),
        REJECTED_SUBMITTABLE(4);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Scans the codes linearly and returns null for anything outside 1 to 4, such as 0 or 5.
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
            // The nullSafe wrapper maps JSON null to a null Status and back, so neither nextInt
            // nor value.value is reached for null.
            return new JsonAdapter<Status>() {
                @Override
                public Status fromJson(JsonReader reader) throws IOException {
                    int value = reader.nextInt();
                    return get(value);
                }

                @Override
                public void toJson(JsonWriter writer, Status value) throws IOException {
                    // Writes the integer code, so REJECTED_SUBMITTABLE becomes 4.
                    writer.value(value.value);
                }
            }.nullSafe();
        }
    }

    public static class ListResult {
        public List<Receipt> receipts;
    }
}
