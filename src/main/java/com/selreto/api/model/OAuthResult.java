package com.selreto.api.model;

import com.squareup.moshi.Json;

/**
 * The keys are the OAuth 2 token response's snake_case names, plus "user_id".
 */
public class OAuthResult {

    @Json(name = "access_token")
    public String accessToken;
    @Json(name = "expires_in")
    public long expiresIn;
    @Json(name = "refresh_token")
    public String refreshToken;
    @Json(name = "user_id")
    public String userId;

}
