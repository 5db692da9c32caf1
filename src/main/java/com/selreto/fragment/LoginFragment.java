/*
 * Signs in with email and password on one screen. onLoginClick checks the form, then posts the
 * credentials to the oauth/auth endpoint with the client id, without an auth token. A progress
 * dialog is shown until onApiResultLogin receives the result. A 401 shows the same error dialog as
 * an empty form; a success stores the authentication response and finishes the activity with
 * RESULT_OK. The lost-password link passes the typed email to the recovery screen.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selreto.activity.LostPasswordActivity;
import com.selreto.api.Api;
import com.selreto.api.model.OAuthResult;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.AuthenticationResponseHelper;

import okhttp3.FormBody;

public class LoginFragment extends SelretoFragment {
	private EditText emailView;
	private EditText passwordView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emailView = (EditText) view.findViewById(R.id.email);
		passwordView = (EditText) view.findViewById(R.id.password);

		Button loginView = (Button) view.findViewById(R.id.login);
		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginClick();
			}
		});

		TextView lostPasswordView = (TextView) view.findViewById(R.id.lost_password);
		lostPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLostPasswordClick();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Connection - Login with email");
	}

	private void onLoginClick() {
		// The event is sent before validation, so taps on an incomplete form are counted too.
		getSelreto().getAnalyticsHelper()
				.sendEvent("Connection - Login with email", "Account", "Login with email");

		// The request is built only when both fields are non-empty; otherwise checkForm has
		// already shown the error dialog.
		if (checkForm()) {
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(),
					getString(R.string.misc_connection), getString(R.string.text_please_wait), true);
			FormBody.Builder formBodyBuilder = new FormBody.Builder()
					.add("username", emailView.getText().toString())
					.add("password", passwordView.getText().toString());

			Api.Call.Builder builder = getSelreto()
					.getApi()
					.newCallBuilder();

			// The client id goes in the query string, while the username and password go in the
			// form body.
			builder.url()
					.addPathSegment("oauth")
					.addPathSegment("auth")
					.addQueryParameter("client_id", getString(R.string.app_selreto_api_oauth_client_id));

			builder.request().post(formBodyBuilder.build());

			// The call is not authenticated because the user has no token yet. Both 200 and 401
			// are listed as expected codes, and onApiResultLogin tells them apart by the response
			// code.
			Api.Call<OAuthResult> call = builder.authenticated(false)
					.tag(this)
					.expectedStatusCode(200, 401)
					.build();
			call.execute(new Api.Callback<OAuthResult>() {
				@Override
				protected void onResult(Api.Result<OAuthResult> result) {
					// The dialog is dismissed before the result is handled, so it closes whatever
					// the outcome is.
					progressDialog.dismiss();
					onApiResultLogin(result);
				}
			});
		}
	}

	/**
	 * Only checks that neither field is empty; the server checks whether the credentials are
	 * correct.
	 */
	private boolean checkForm() {
		boolean result = false;

		if (emailView.getText().toString().length() != 0
				&& passwordView.getText().toString().length() != 0) {
			result = true;
		} else {
			showError();
		}

		return result;
	}

	private void onLostPasswordClick() {
		// Passes the email typed so far, which may be empty, so the recovery form can be
		// pre-filled.
		startActivity(LostPasswordActivity.createIntent(getContext(), emailView.getText().toString()));
	}

	private void onApiResultLogin(Api.Result<OAuthResult> result) {
		// The code is read only when ApiErrorHelper.handle returns false; when it returns true,
		// this method does nothing more.
		if (!ApiErrorHelper.handle(getContext(), result)) {
			if(result.response.code() == 401) {
				showError();
			} else {
				// The true flag and the stored result go to the shared helper before the activity
				// closes.
				AuthenticationResponseHelper.handleAuthenticationResponse(getSelreto(), result.data, true);

				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}
	}

	private void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.text_error);
		builder.setMessage(R.string.fragment_login_error);
		builder.setPositiveButton(R.string.dialog_ok, null);
		builder.show();
	}
}
