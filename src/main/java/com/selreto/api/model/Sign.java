/*
 * Moshi data holder for a sign, reading its description from the JSON key descriptionFormatted.
 */
package com.selreto.api.model;

import com.squareup.moshi.Json;

import okhttp3.HttpUrl;

public class Sign {

    public String name;
    @Json(name = "descriptionFormatted")
    public String description;
    public Image imageOfferPublisher;
    public HttpUrl websiteUrl;

}
