/*
 * Moshi data model for a user profile, including nested bank details and a Gender enum. Gender
 * travels as a lowercase JSON string, and newAdapter supplies the JsonAdapter that reads and
 * writes those strings.
 */
package com.selreto.api.model;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public class User {

    public String firstname;
    public String lastname;
    public Gender gender;
    public ShortDate birthdate;
    public String email;
    public BankDetails bankDetails;

    public enum Gender {
        MALE("male"),
        FEMALE("female");

        private final String value;

        Gender(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // This wire value is used both for JSON output and for the lookup in get.
            return value;
        }

        /**
         * Matches by linear scan over the constants and is case-sensitive, so "Male" or any
         * unknown string returns null instead of throwing.
         */
        public static Gender get(String value) {
            for (Gender gender : values()) {
                if (gender.toString().equals(value)) {
                    return gender;
                }
            }
            return null;
        }

        public static JsonAdapter<Gender> newAdapter() {
            // The nullSafe wrapper lets JSON null read as a null Gender and write back as null.
            // Without it, nextString or value.toString() would be reached on null.
            return new JsonAdapter<Gender>() {
                @Override
                public Gender fromJson(JsonReader reader) throws IOException {
                    String value = reader.nextString();
                    return get(value);
                }

                @Override
                public void toJson(JsonWriter writer, Gender value) throws IOException {
                    writer.value(value.toString());
                }
            }.nullSafe();
        }
    }

    public static class BankDetails {
        public String iban;
        public String bic;
    }
}
