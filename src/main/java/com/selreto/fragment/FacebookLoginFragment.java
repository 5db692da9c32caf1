/*
 * Signs the user in through a Facebook SDK session and then trades the Facebook token for an API
 * login. When the server knows no account for the token, the fragment links Facebook to the
 * current user instead. Login is started only on the first creation. Results from the SDK's login
 * screen come back through onActivityResult to the active session, which then calls the status
 * callback. Each branch ends by finishing the activity, with RESULT_OK on success.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selreto.api.Api;
import com.selreto.api.model.OAuthResult;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.AuthenticationResponseHelper;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;

public class FacebookLoginFragment extends SelretoFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only when the fragment is recreated, so a rotation does
        // not start a second login.
        if (savedInstanceState == null) {
            openFacebook();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK's login screen reports back through the activity result. Forwarding it lets the
        // session change state and run the status callback set in openFacebook.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    private void openFacebook() {
        Session session = new Session(getContext());
        Session.setActiveSession(session);
        // The first session exists only to close it and clear any stored token information. A
        // fresh session is then made active, so a cached token is not reused.
        session.closeAndClearTokenInformation();
        session = new Session(getContext());
        Session.setActiveSession(session);
        // The open request is built from this fragment, which is why the login result arrives in
        // this fragment's onActivityResult.
        Session.OpenRequest openRequest = new Session.OpenRequest(this);
        List<String> permissionList = Arrays.asList(getResources().getStringArray(R.array.app_facebook_permissions));
        openRequest.setPermissions(permissionList);
        openRequest.setCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Only two states are acted on, an opened session or a failed login. Any other
                // state is ignored.
                if (session.isOpened()) {
                    onFacebookSessionOpened(session);
                } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                    getActivity().finish();
                }
            }
        });
        session.openForRead(openRequest);
    }

    private void onFacebookSessionOpened(Session session) {
        final String facebookToken = session.getAccessToken();
        final ProgressDialog dialog = ProgressDialog.show(getContext(), getString(R.string.misc_connection), getString(R.string.text_please_wait), true);
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url().addPathSegment("oauth").addPathSegment("auth");
        builder.request().post(new FormBody.Builder().add("facebookToken", facebookToken).add("client_id", getString(R.string.app_selreto_api_oauth_client_id)).build());
        // Both 200 and 401 are listed as expected, so a 401 gets past ApiErrorHelper.handle and
        // reaches the account-linking branch in onApiResultLogin.
        Api.Call<OAuthResult> call = builder.authenticated(false).tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_UNAUTHORIZED).build();
        call.execute(new Api.Callback<OAuthResult>() {
            @Override
            protected void onResult(Api.Result<OAuthResult> result) {
                dialog.dismiss();
                onApiResultLogin(result, facebookToken);
            }
        });
    }

    private void onApiResultLogin(Api.Result<OAuthResult> result, String facebookToken) {
        if (ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            return;
        }
        if (result.response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // We login but we need to create the account
            final ProgressDialog dialog = ProgressDialog.show(getContext(), getString(R.string.misc_connection), getString(R.string.text_please_wait), true);
            Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
            builder.url().addPathSegment("users").addPathSegment("me").addPathSegment("facebook");
            // The same Facebook token is sent as the "token" form field. Unlike the login call,
            // this request is not built with authenticated(false), and it expects 204 No Content.
            builder.request().put(new FormBody.Builder().add("token", facebookToken).build());
            Api.Call<Void> call = builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_NO_CONTENT).build();
            call.execute(new Api.Callback<Void>() {
                @Override
                protected void onResult(Api.Result<Void> result) {
                    dialog.dismiss();
                    onApiResultFacebook(result);
                }
            });
            return;
        }
        // On a 200, the OAuth result is passed on with the flag true. RESULT_OK then tells the
        // caller that login succeeded before the activity closes.
        AuthenticationResponseHelper.handleAuthenticationResponse(getSelreto(), result.data, true);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void onApiResultFacebook(Api.Result<Void> result) {
        if (ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            return;
        }
        // The 204 marks the user as registered locally and is recorded as a Facebook account
        // creation event.
        getSelreto().getAuthenticationManager().setRegistered(true);
        getSelreto().getAnalyticsHelper().sendEvent("Facebook Connect", "Account", "Create", "Facebook");
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
