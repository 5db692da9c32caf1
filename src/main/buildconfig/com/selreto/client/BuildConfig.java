package com.selreto.client;

/**
 * Template: Maven resource filtering fills the URLs from the pom properties api.url.*.
 */
public final class BuildConfig {

    public static final String API_URL_PROD = "${api.url.prod}";
    public static final String API_URL_DEV = "${api.url.dev}";

}
