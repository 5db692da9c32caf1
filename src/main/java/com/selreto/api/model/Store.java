/*
 * Moshi data model for a store, with nested types for its address, phone contact, fuel extras and
 * per-category store counts. The two list wrappers carry the arrays that arrive under the stores
 * and categories keys.
 */
package com.selreto.api.model;

import com.squareup.moshi.Json;

import java.util.List;

public class Store {

    public String id;
    public String name;
    @Json(name = "descriptionFormatted")
    public String description;
    public Location location;
    public Address address;
    public Contact contact;
    /**
     * Read from the JSON key _extras, which holds the store's fuel list.
     */
    @Json(name = "_extras")
    public Extras extras;

    public Sign sign;
    public Image imagePicture;

    /**
     * Adds the stores array to whatever ObjectListResult already declares.
     */
    public static class ListResult extends ObjectListResult {
        public List<Store> stores;
    }

    public static class CategoryListResult {
        public List<Category> categories;
    }

    public static class Category {
        public String id;
        public String name;
        public int storeCount;
    }

    public static class Extras {
        public List<Fuel> fuels;
    }

    public static class Address {
        public String street;
        public String postalCode;
        public String city;
    }

    public static class Contact {
        public String phone;
    }

}
