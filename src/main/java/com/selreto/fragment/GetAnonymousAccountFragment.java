/*
 * Requests an anonymous user account from the API as soon as it is created, showing a blocking
 * progress dialog until the reply arrives. The hosting context must implement the success
 * listener; this is checked in onAttach, which runs before onCreate starts the request. On
 * success, the returned credentials go to AuthenticationResponseHelper, the play store
 * notification is sent and the host is told. On an error, ApiErrorHelper handles it with a
 * configurator tied to the activity.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.selreto.api.Api;
import com.selreto.api.model.OAuthResult;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.AuthenticationResponseHelper;

public class GetAnonymousAccountFragment extends SelretoFragment {
    public interface OnGetAnonymousAccountSuccessListener {
        void onGetAnonymousAccountSuccess();
    }

    private OnGetAnonymousAccountSuccessListener onGetAnonymousAccountSuccessListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws on attach when the host lacks the listener, so onApiResult can call it without a
        // null check.
        if (context instanceof OnGetAnonymousAccountSuccessListener) {
            onGetAnonymousAccountSuccessListener = (OnGetAnonymousAccountSuccessListener) context;
        } else {
            throw new IllegalArgumentException("Context must implement OnGetAnonymousAccountSuccessListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getAnonymousAccount();
    }


    private void getAnonymousAccount() {
        // Indeterminate progress dialog, dismissed in the callback before the result is handled,
        // on success or on error.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null,
                getString(R.string.text_please_wait), true);
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();

        builder.url().addPathSegment("users").addPathSegment("anonymous")
                .setQueryParameter("clientId", getString(R.string.app_selreto_api_oauth_client_id));
        builder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<OAuthResult>() {
            @Override
            protected void onResult(Api.Result<OAuthResult> result) {
                progressDialog.dismiss();
                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<OAuthResult> result) {
        if (!ApiErrorHelper.handle(getContext(), result,
                new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            AuthenticationResponseHelper.handleAuthenticationResponse(getSelreto(),
                    result.data, false);
            getSelreto().getApiInitManager().notifyPlayStore();
            // Runs only after the authentication response has been stored and the play store
            // notification sent.
            onGetAnonymousAccountSuccessListener.onGetAnonymousAccountSuccess();
        }
    }
}
