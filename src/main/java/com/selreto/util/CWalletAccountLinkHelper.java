/*
 * Makes sure the user's account is linked to a CWallet account before a CWallet feature runs.
 * check() calls back at once if this instance already confirmed a link, and sends unregistered
 * users to authentication. Otherwise it asks the server whether the account is linked. If it is
 * not, a password prompt posts the password: a 400 reply re-prompts, and a 204 marks the link as
 * done and calls back. The callback fires only on success; cancelling, errors and the
 * authentication path end without it.
 */
package com.selreto.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selreto.activity.AuthenticationActivity;
import com.selreto.api.Api;
import com.selreto.client.R;

import okhttp3.FormBody;

public class CWalletAccountLinkHelper {
    private final Context context;
    /**
     * Cached per instance: once true, later check calls skip the network entirely. Nothing in this
     * class sets it back to false.
     */
    private boolean hasAccount;

    public CWalletAccountLinkHelper(Context context) {
        this.context = context;
        this.hasAccount = false;
    }

    public void check(final Callback callback) {
        if (this.hasAccount) {
            callback.onCWalletAccountLinked();
        } else if (!Selreto.get(context).getAuthenticationManager().isRegistered()) {
            // Shows the sign-up prompt but does not call back, even after authentication finishes.
            authentication();
        } else {
            sendApiRequestGet(callback);
        }
    }

    private void authentication() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.cwallet_account_link_helper_authentication_title);
        builder.setMessage(context.getString(R.string.cwallet_account_link_helper_authentication_message, context.getString(R.string.app_name_full)));
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(AuthenticationActivity.createIntent(context, false));
            }
        });
        builder.show();
    }

    private void sendApiRequestGet(final Callback callback) {
        // An indeterminate progress dialog that the API callback dismisses whatever the outcome.
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.text_please_wait), true);
        Selreto selreto = Selreto.get(context);
        Api api = selreto.getApi();
        Api.Call.Builder builder = api.newCallBuilder();
        builder.url()
                .addPathSegment("cwallet")
                .addPathSegment("account")
                .addPathSegment("link");
        // No body is set, so this is a plain GET on cwallet/account/link, and only status 200
        // counts as success.
        builder
                .tag(this)
                .expectedStatusCode(200)
                .build()
                .execute(new Api.Callback<ApiResult>() {
                    @Override
                    protected void onResult(Api.Result<ApiResult> result) {
                        progressDialog.dismiss();
                        onApiResultGet(result, callback);
                    }
                });
    }

    private void onApiResultGet(Api.Result<ApiResult> result, Callback callback) {
        // On error, CWalletApiErrorHelper shows the dialog and nothing more happens; the callback
        // is not invoked.
        if (!CWalletApiErrorHelper.handle(context, result)) {
            if (result.data.linked) {
                this.hasAccount = true;
                callback.onCWalletAccountLinked();
            } else {
                askPassword(callback);
            }
        }
    }

    private void askPassword(final Callback callback) {
        final EditText passwordView = new EditText(context);
        LinearLayout.LayoutParams passwordLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        passwordView.setLayoutParams(passwordLayout);
        // Combining the text class with the password variation masks the typed characters.
        passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordView.setHint(R.string.form_password);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.cwallet_account_link_helper_ask_password_title);
        builder.setMessage(context.getString(R.string.cwallet_account_link_helper_ask_password_message, context.getString(R.string.app_name_full)));
        builder.setView(passwordView);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The password is sent exactly as typed, empty input included.
                String password = passwordView.getText().toString();
                sendRequestPost(password, callback);
            }
        });
        builder.show();
    }

    private void sendRequestPost(String password, final Callback callback) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.text_please_wait), true);
        final Selreto selreto = Selreto.get(context);
        Api api = selreto.getApi();
        Api.Call.Builder builder = api.newCallBuilder();
        builder.url()
                .addPathSegment("cwallet")
                .addPathSegment("account")
                .addPathSegment("link");
        // The password is sent as a form field in a POST to the same path used by the GET check.
        builder.request().post(new FormBody.Builder()
                .add("password", password)
                .build());
        builder
                .tag(this)
                .expectedStatusCode(204, 400)
                .build()
                .execute(new Api.Callback<Void>() {
                    @Override
                    protected void onResult(Api.Result<Void> result) {
                        progressDialog.dismiss();
                        onApiResultPost(result, callback);
                    }
                });
    }

    private void onApiResultPost(Api.Result<Void> result, Callback callback) {
        if (!CWalletApiErrorHelper.handle(context, result)) {
            // The status here is either 204 or 400, the only codes accepted for this request.
            if (result.response.code() == 400) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.cwallet_account_link_helper_error_password_title);
                builder.setMessage(R.string.cwallet_account_link_helper_error_password_message);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the wrong-password dialog reopens the prompt, so the user can
                        // retry any number of times.
                        askPassword(callback);
                    }
                });
                builder.show();
            } else {
                // Only a 204 reply caches the link and calls back.
                this.hasAccount = true;
                callback.onCWalletAccountLinked();
            }
        }
    }

    /**
     * Moshi target for the GET reply; only the linked flag is read.
     */
    private static class ApiResult {
        public boolean linked;
    }

    public interface Callback {
        void onCWalletAccountLinked();
    }
}
