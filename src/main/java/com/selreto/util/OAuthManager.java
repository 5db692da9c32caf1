/*
 * Stores the OAuth tokens from a login result in SharedPreferences and reads back the access
 * token.
 */
package com.selreto.util;

import android.content.SharedPreferences;

import com.selreto.api.model.OAuthResult;

public class OAuthManager
{
    private final SharedPreferences preferences;

    public OAuthManager(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    public void setOAuth(OAuthResult oauthResult)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("auth.oauth.access_token", oauthResult.accessToken);

        // expiresIn is stored as received, not turned into an absolute expiry time.
        editor.putLong("auth.oauth.expires_in", oauthResult.expiresIn);

        editor.putString("auth.oauth.refresh_token", oauthResult.refreshToken);

        editor.apply();
    }

    public String getAccessToken()
    {
        return preferences.getString("auth.oauth.access_token", null);
    }

    public boolean hasAccessToken()
    {
        // Any stored token counts as present, including an empty string.
        return (getAccessToken() != null);
    }
}
