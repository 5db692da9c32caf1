/*
 * Asks the server to send a password recovery email for an address typed by the user or passed in
 * the arguments. createArguments stores the email, and update copies it into the field once the
 * view exists. validate posts the email and client id to users/lost_password without
 * authentication. A 204 answer shows a success dialog that finishes the activity, and a 400 answer
 * shows the same error as an empty field.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selreto.api.Api;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;

import okhttp3.FormBody;

public class LostPasswordFragment extends SelretoFragment {
	/**
	 * A null email gives an empty bundle, so update leaves the field blank.
	 */
	public static Bundle createArguments(String email) {
		Bundle result = new Bundle();

		if (email != null) {
			result.putString("email", email);
		}

		return result;
	}

	private EditText emailView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lost_password, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emailView = (EditText) view.findViewById(R.id.email);

		view.findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();
			}
		});

		// Must run after emailView is bound above, because update writes into it.
		update();
	}

	@Override
	public void onResume() {
		super.onResume();

		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Connection - Lost password");
	}

	private void update() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			String email = arguments.getString("email");
			if(email != null) {
				emailView.setText(email);
			}
		}
	}

	private void validate() {
		String email = emailView.getText().toString();
		// Only emptiness is checked here; a malformed address is reported by the server as a 400.
		if (email.length() == 0) {
			showError();
		} else {
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);
			Api.Call.Builder builder = getSelreto()
					.getApi()
					.newCallBuilder();
			builder.url()
					.addPathSegment("users")
					.addPathSegment("lost_password");
			builder.request()
					.post(new FormBody.Builder()
							.add("email", email)
							.add("clientId", getString(R.string.app_selreto_api_oauth_client_id))
							.build());
			// 204 means the mail was accepted and 400 means the email was refused. Both are
			// expected codes, so onApiResult can tell them apart by the response code.
			Api.Call<Void> call = builder.tag(this)
					.authenticated(false)
					.expectedStatusCode(204, 400)
					.build();
			call.execute(new Api.Callback<Void>() {
				@Override
				protected void onResult(Api.Result<Void> result) {
					progressDialog.dismiss();
					onApiResult(result);
				}
			});
		}
	}

	private void onApiResult(Api.Result<Void> result) {
		if (!ApiErrorHelper.handle(getContext(), result)) {
			// Every handled code other than 400 is treated as success.
			if(result.response.code() != 400) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.fragment_lost_password_success_title);
				builder.setMessage(R.string.fragment_lost_password_success_message);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
				// The dialog cannot be cancelled, so the user must press OK, which closes the
				// activity.
				builder.setCancelable(false);
				builder.show();
			} else {
				showError();
			}
		}
	}

	private void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.text_error);
		builder.setMessage(R.string.fragment_lost_password_form_error);
		builder.setPositiveButton(R.string.dialog_ok, null);
		builder.show();
	}
}
