// Stand-in for the Facebook SDK: a login session, signing in as one stand-in Facebook user.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Opening asks no one: the stand-in user accepts (later on the main thread, as the login screen's
 * answer would come), unless declineNextLogin() has the user cancel the next login.
 */
public class Session {
    /** The access token of the stand-in user, the same on every login. */
    public static final String STAND_IN_ACCESS_TOKEN = "stand-in-facebook-user-access-token";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        /**
         * The fragment would host the login screen, which the stand-in doesn't show.
         */
        public OpenRequest(Fragment fragment) {
        }

        /**
         * The stand-in user grants whatever is asked.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private static boolean declineNextLogin;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private StatusCallback callback;

    public Session(Context context) {
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void declineNextLogin() {
        declineNextLogin = true;
    }

    public void openForRead(OpenRequest request) {
        callback = request.callback;
        setState(SessionState.OPENING, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state != SessionState.OPENING) {
                    return;
                }
                if (declineNextLogin) {
                    declineNextLogin = false;
                    setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
                } else {
                    accessToken = STAND_IN_ACCESS_TOKEN;
                    setState(SessionState.OPENED, null);
                }
            }
        });
    }

    /**
     * The login answers without a login activity, so there is no result of one to take.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED, null);
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, exception);
        }
    }
}
