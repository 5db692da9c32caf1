/*
 * Applies a successful sign-in. It wipes the stored preferences, saves the new OAuth result, user
 * ID and registration flag, and tags the engagement agent with the user ID. It then re-registers
 * the device with the backend and clears geofencing and loyalty card state.
 */
package com.selreto.util;

import android.os.Bundle;

import com.selreto.api.model.OAuthResult;

public final class AuthenticationResponseHelper {

    public static void handleAuthenticationResponse(Selreto selreto, OAuthResult authResult, boolean registered) {
        // Runs first and with a synchronous commit, so data left by a previous user is gone before
        // the new values below are written.
        selreto.getPreferences().edit().clear().commit();
        selreto.getOAuthManager().setOAuth(authResult);
        selreto.getAuthenticationManager().setUserId(authResult.userId);
        selreto.getAuthenticationManager().setRegistered(registered);

        Bundle customAppBundle = new Bundle();
        customAppBundle.putString("userid", authResult.userId);
        selreto.getAzureEngagementAgent().sendAppInfo(customAppBundle);

        selreto.getApiInitManager().notifyDevice();
        selreto.getGeofencingManager().clear();
        selreto.getLoyaltyCardManager().clear();
    }

}
