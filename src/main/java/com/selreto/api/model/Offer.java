/*
 * Data model of an offer as the API returns it: its texts, end date, picture, publisher and an
 * extras block. Publisher reads its name, description and image from its sign, and returns null
 * for each when the sign is missing. Extras holds details such as the nearest store, store count,
 * result type, usability flags, use button text and URL, a ribbon and cashback pictures.
 * ListResult adds the offer list to the paged total, and ListResultWithTags adds tags with their
 * own counts. Publisher.Type and Extras.ResultType map to wire strings through toString, get and a
 * null-safe Moshi adapter.
 */
package com.selreto.api.model;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;

public class Offer {

    public String id;
    public String shortDescription;
    public String baseline;
    public String longDescription;
    public String howToUse;
    public String termOfUse;
    public Date endAt;
    /**
     * Boxed: null means the offer does not say.
     */
    public Boolean ageRestricted;
    public Image imagePicture;
    public Publisher publisher;
    /**
     * Mapped from the "_extras" key, as Store.extras is.
     */
    @Json(name = "_extras")
    public Extras extras;

    /**
     * Inherits totalCount, so offers may hold only one page of a longer list.
     */
    public static class ListResult extends ObjectListResult {
        public List<Offer> offers;
    }

    /**
     * Through ListResult it carries totalCount, offers and tags in one payload.
     */
    public static class ListResultWithTags extends ListResult {
        public List<Tag> tags;
    }

    public static class Tag {
        public String id;
        public String name;
        /**
         * Mapped from the "_extras" key, as Store.extras is.
         */
        @Json(name = "_extras")
        public Extras extras;

        /**
         * count is a primitive int, so with Moshi's class adapter an absent key leaves it at 0.
         */
        public static class Extras {
            public int count;
        }
    }

    /**
     * Who publishes the offer. Its name, description and picture are those of its sign.
     */
    public static class Publisher {
        public Type type;
        public Sign sign;

        /**
         * Each getter checks for a null sign and then reads one sign field, so a publisher without
         * a sign yields null name, description and image.
         */
        public String getName() {
            return sign != null ? sign.name : null;
        }

        public String getDescription() {
            return sign != null ? sign.description : null;
        }

        public Image getImage() {
            return sign != null ? sign.imageOfferPublisher : null;
        }

        /**
         * SIGN is the only constant, so any other wire value reads as null.
         */
        public enum Type {
            SIGN("sign");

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
                // Matching is exact and case-sensitive: "sign" gives SIGN, while "SIGN" gives
                // null.
                for (Type type : values()) {
                    if (type.toString().equals(value)) {
                        return type;
                    }
                }
                return null;
            }

            public static JsonAdapter<Type> newAdapter() {
                // nullSafe handles JSON null in both directions before get or toString would run.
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

    public static class Extras {
        /**
         * The store nearest to the position the offer was requested for.
         */
        public Store nearestStore;
        /**
         * The primitive int and booleans here stay 0 and false when their keys are absent from the
         * payload.
         */
        public int storeCount;
        public ResultType resultType;
        public boolean isUsable;
        public boolean usageRegistrationRequired;
        public boolean hasInterstitial;
        public String useButtonText;
        public HttpUrl url;
        public Ribbon ribbon;
        public CashbackPictures cashback;

        public static class Ribbon {
            public String text;
            /**
             * When read through Color.newAdapter, a "#RRGGBB" or "#AARRGGBB" string becomes an
             * ARGB int, and a malformed string fails the whole read.
             */
            public Color color;
            public HttpUrl imageUrl;
        }

        public static class CashbackPictures {
            public List<Image> imagePictures;
        }

        /**
         * Unknown wire values decode to null, which hides the offer's type and use button.
         */
        public enum ResultType {
            BASIC("basic"),
            URL("url"),
            CASHBACK_RECEIPT("cashback_receipt"),
            COUPON("coupon"),
            CASHBACK_TICKET("cashback_ticket");

            private final String value;

            ResultType(String value) {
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
            public static ResultType get(String value) {
                // Scans the five constants with exact string equality: "coupon" gives COUPON, and
                // an unlisted value or null gives null.
                for (ResultType type : values()) {
                    if (type.toString().equals(value)) {
                        return type;
                    }
                }
                return null;
            }

            public static JsonAdapter<ResultType> newAdapter() {
                // Null-safe adapter; unlisted strings still yield null via get.
                return new JsonAdapter<ResultType>() {
                    @Override
                    public ResultType fromJson(JsonReader reader) throws IOException {
                        return get(reader.nextString());
                    }

                    @Override
                    public void toJson(JsonWriter writer, ResultType value) throws IOException {
                        writer.value(value.toString());
                    }
                }.nullSafe();
            }
        }
    }

}
