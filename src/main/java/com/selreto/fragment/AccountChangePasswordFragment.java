/*
 * Lets the signed-in user change their password. Both fields must be non-empty before a PUT to
 * users/me/password is sent with the current and new password as form fields. A modal progress
 * dialog covers the request. A 204 shows a success toast and closes the activity, a 400 shows an
 * error dialog, and other failures go to the shared error helper.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.selreto.api.Api;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;

import okhttp3.FormBody;

public class AccountChangePasswordFragment extends SelretoFragment {
    private EditText currentPasswordView;
    private EditText newPasswordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        currentPasswordView = (EditText) view.findViewById(R.id.current_password);
        newPasswordView = (EditText) view.findViewById(R.id.new_password);
        view.findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidateClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is recorded on every resume, not only the first time.
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Account - Edit password");
    }

    private void onValidateClick() {
        // For example, filling in only the new password shows the error dialog and sends nothing.
        if ((currentPasswordView.getText() == null || currentPasswordView.getText().toString().length() == 0)
                || (newPasswordView.getText() == null || newPasswordView.getText().toString().length() == 0)
                ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.text_error);
            builder.setMessage(R.string.fragment_account_change_password_form_error);
            builder.setPositiveButton(R.string.dialog_ok, null);
            builder.show();
            return;
        }

        // The final true makes the dialog indeterminate, and it stays up until the callback
        // dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(
                getContext(),
                getString(R.string.fragment_account_change_password_progress_message),
                getString(R.string.text_please_wait),
                true);

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        // The segments are appended to the API's base URL, giving users/me/password.
        builder.url().addPathSegment("users").addPathSegment("me").addPathSegment("password");
        builder.request().put(new FormBody.Builder()
                .add("currentPassword", currentPasswordView.getText().toString())
                .add("password", newPasswordView.getText().toString())
                .build());
        builder
                .tag(this)
                .expectedStatusCode(204, 400)
                .build()
                .execute(new Api.Callback<Void>() {
                    @Override
                    protected void onResult(Api.Result<Void> result) {
                        // The dialog is dismissed before the result is examined, so it closes on
                        // every outcome.
                        progressDialog.dismiss();
                        onApiResult(result);
                    }
                });
    }

    private void onApiResult(Api.Result<Void> result) {
        // When the helper reports that it handled the result, no further message is shown.
        if (ApiErrorHelper.handle(getContext(), result)) {
            return;
        }

        // A 400 means the server refused the change, and the user stays on the form to try again.
        if (result.response.code() == 400) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.text_error);
            builder.setMessage(R.string.fragment_account_change_password_error);
            builder.setPositiveButton(R.string.dialog_ok, null);
            builder.show();
            return;
        }

        Toast.makeText(getContext(), R.string.fragment_account_change_password_success, Toast.LENGTH_SHORT).show();
        // On success the hosting activity is finished, which leaves the form.
        getActivity().finish();
    }
}
