/*
 * Data model of a coupon the API returns, with its offer, barcode, end and expiry dates, and
 * extras listing nearby stores; ListResult wraps the list payload.
 */
package com.selreto.api.model;

import com.squareup.moshi.Json;

import java.util.Date;
import java.util.List;

public class Coupon {

    public String id;
    public Offer offer;
    public Barcode barcode;
    public Date endAt;
    public Date expiresAt;
    /**
     * Mapped from the "_extras" key, as Store.extras is.
     */
    @Json(name = "_extras")
    public Extras extras;

    public static class ListResult {
        public List<Coupon> coupons;
    }

    public static class Extras {
        public List<Store> nearestStores;
    }

}
