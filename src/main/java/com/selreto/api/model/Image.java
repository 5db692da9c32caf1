/*
 * Data model of an image that the API gives by its URL, held as an OkHttp HttpUrl.
 */
package com.selreto.api.model;

import okhttp3.HttpUrl;

public class Image {

    public HttpUrl url;

}
