/*
 * Links or unlinks the user's Facebook account on the server. When its view is created it asks
 * users/me/facebook whether a link exists, stores the answer in linked, and labels the single
 * button Link or Unlink to match. The button then takes one of two paths based on that flag.
 * Linking opens a fresh Facebook SDK session for read permissions and, once it is open, sends its
 * access token by PUT to users/me/facebook. Unlinking sends DELETE to the same path. Both paths
 * end with a toast and finish the activity, and onActivityResult must forward to the active
 * session for the login flow to complete.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selreto.api.Api;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;

import java.util.Arrays;

import okhttp3.FormBody;

public class AccountLinkFacebookFragment extends SelretoFragment
{
	private Button facebook;
	/**
	 * Link state from the last refresh; false until refresh returns, so a tap before then starts
	 * linking.
	 */
	private boolean linked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_account_link_facebook, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.facebook = (Button)view.findViewById(R.id.link_facebook);
		this.facebook.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onFacebookClick();
				}
			}
		);

		// The state is loaded once per view creation, not on resume.
		this.refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The SDK needs the login activity's result to finish opening the session started in
		// linkFacebookAccount; without it the status callback never sees an opened session.
		Session.getActiveSession().onActivityResult(this.getActivity(), requestCode, resultCode, data);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.getSelreto().getAnalyticsHelper().sendScreenView(this.getActivity(), "Account - Link Facebook");
	}

	private void refresh()
	{
		final ProgressDialog progressDialog = ProgressDialog.show
        (
			this.getContext(),
			null,
			this.getString(R.string.text_please_wait),
			true
		);

		Api.Call.Builder builder = this.getSelreto().getApi().newCallBuilder();

		builder.url()
			.addPathSegment("users")
			.addPathSegment("me")
			.addPathSegment("facebook");

		builder
			.tag(this)
			.expectedStatusCode(200)
			.build()
			.execute
			(
				new Api.Callback<ApiResult>()
				{
					protected void onResult(Api.Result<ApiResult> result)
					{
						progressDialog.dismiss();

						onApiResultRefresh(result);
					}
				}
			);
	}

	private void onApiResultRefresh(Api.Result<ApiResult> result)
	{
		if (!ApiErrorHelper.handle(this.getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(this.getActivity())))
		{
			// The flag decides which action the next button tap performs.
			this.linked = result.data.linked;
	        if (this.linked)
	        {
	        	this.facebook.setText(R.string.fragment_account_link_facebook_unlink);
	        }
	        else
	        {
	        	this.facebook.setText(R.string.fragment_account_link_facebook_link);
	        }
		}
	}

	private void onFacebookClick()
	{
		// The same event is sent for both link and unlink taps.
		this.getSelreto().getAnalyticsHelper().sendEvent
		(
			"Account - Link Facebook",
			"Facebook connect",
			"Account",
			"Link"
		);

        if (this.linked)
        {
        	this.unlinkFacebookAccount();
        }
        else
        {
        	this.linkFacebookAccount();
        }
	}

	private void linkFacebookAccount()
	{
		// Create the session
		Session session = new Session(this.getContext());
		// Assign it as the active session
        Session.setActiveSession(session);
        // Close the session and clear its token
        session.closeAndClearTokenInformation();

        // The session is not reopened after closing; a new one is created and made active, so the
        // login starts without the cleared token.
        session = new Session(this.getContext());
        Session.setActiveSession(session);
        // Binding the request to this fragment routes the login result back to this fragment's
        // onActivityResult.
        Session.OpenRequest request = new Session.OpenRequest(this);
        // Permissions come from a resource array.
        request.setPermissions(Arrays.asList(this.getResources().getStringArray(R.array.app_facebook_permissions)));
        request.setCallback
        (
			new Session.StatusCallback()
			{
				// callback when session changes state
				public void call(Session session, SessionState state, Exception exception)
				{
					// The callback fires on every state change; only an opened session continues,
					// so failed or closed states do nothing here.
					if (session.isOpened())
					{
						onFacebookSessionOpened(session);
					}
				}
			}
		);
        session.openForRead(request);
	}

	private void onFacebookSessionOpened(Session session)
	{
		final ProgressDialog progressDialog = ProgressDialog.show
    	(
			this.getContext(),
			null,
			this.getString(R.string.text_please_wait),
			true
		);

		Api.Call.Builder builder = this.getSelreto().getApi().newCallBuilder();

		builder.url()
			.addPathSegment("users")
			.addPathSegment("me")
			.addPathSegment("facebook");
		// The session's access token is sent as the form field token.
		builder.request()
        	.put(new FormBody.Builder().add("token", session.getAccessToken()).build());

		// Only 204 is declared as expected for the link call.
		builder
			.tag(this)
			.expectedStatusCode(204)
			.build()
			.execute
			(
				new Api.Callback<Void>()
				{
					protected void onResult(Api.Result<Void> result)
					{
						progressDialog.dismiss();

						onApiResultAddFacebook(result);
					}
				}
			);
	}

	private void onApiResultAddFacebook(Api.Result<Void> result)
	{
		if (!ApiErrorHelper.handle(this.getContext(), result))
		{
			Toast.makeText(this.getContext(), R.string.fragment_account_link_facebook_link_success, Toast.LENGTH_SHORT).show();

			this.getActivity().finish();
		}
	}

	private void unlinkFacebookAccount()
	{
		final ProgressDialog progressDialog = ProgressDialog.show
    	(
			this.getContext(),
			null,
			this.getString(R.string.text_please_wait),
			true
		);

		Api.Call.Builder builder = this.getSelreto().getApi().newCallBuilder();

		builder.url()
			.addPathSegment("users")
			.addPathSegment("me")
			.addPathSegment("facebook");
		builder.request()
        	.delete();

		builder
			.tag(this)
			.expectedStatusCode(204)
			.build()
			.execute
			(
				new Api.Callback<Void>()
				{
					protected void onResult(Api.Result<Void> result)
					{
						progressDialog.dismiss();

						onApiResultRemoveFacebook(result);
					}
				}
			);
	}

	private void onApiResultRemoveFacebook(Api.Result<Void> result)
	{
		if (!ApiErrorHelper.handle(this.getContext(), result))
		{
			Toast.makeText(this.getContext(), R.string.fragment_account_link_facebook_unlink_success, Toast.LENGTH_SHORT).show();

			this.getActivity().finish();
		}
	}

	/**
	 * Shape of the users/me/facebook response; linked is its only field.
	 */
	private static class ApiResult
	{
		public boolean linked;
	}
}
