/*
 * Edits the user's BIC and IBAN. It loads users/me to prefill both fields from bankDetails, and
 * the validate button PATCHes them back as bankDetailsBic and bankDetailsIban. The refreshed flag
 * limits the load to once per fragment instance: onResume loads only if onViewCreated has not,
 * which covers recreation from saved state. A successful save sets RESULT_OK on the activity
 * before finishing, so the caller can tell the details were stored. An empty field and a 400 reply
 * show the same error dialog.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selreto.api.Api;
import com.selreto.api.model.User;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;

import okhttp3.FormBody;

public class BankDetailsFragment extends SelretoFragment
{
	private EditText bicView;
	private EditText ibanView;
	/**
	 * Set at the start of refresh, before the reply arrives, so a resume during loading does not
	 * start a second load.
	 */
	private boolean refreshed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_bank_details, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.bicView = (EditText)view.findViewById(R.id.bic);
		// AllCaps converts letters as they enter the field, so both codes are shown and sent in
		// upper case.
		this.bicView.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		this.ibanView = (EditText)view.findViewById(R.id.iban);
		this.ibanView.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		view.findViewById(R.id.validate).setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onValidateClick();
				}
			}
		);

		// On first creation this runs before onResume, which then does not refresh again.
		if (savedInstanceState == null)
		{
			this.refresh();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.getSelreto().getAnalyticsHelper().sendScreenView(this.getActivity(), "Cashback - Fill in IBAN");

		if (!this.refreshed)
		{
			this.refresh();
		}
	}

	private void refresh()
	{
		this.refreshed = true;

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
			.addPathSegment("me");

		builder
			.tag(this)
			.expectedStatusCode(200)
			.build()
			.execute
			(
				new Api.Callback<User>()
				{
					protected void onResult(Api.Result<User> result)
					{
						progressDialog.dismiss();

						onApiResultRefresh(result);
					}
				}
			);
	}

	private void onApiResultRefresh(Api.Result<User> result)
	{
		if (!ApiErrorHelper.handle(this.getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(this.getActivity())))
		{
			// bankDetails is null when none are stored; setText(null) then leaves both fields
			// empty.
			this.bicView.setText(result.data.bankDetails != null ? result.data.bankDetails.bic : null);
			this.ibanView.setText(result.data.bankDetails != null ? result.data.bankDetails.iban : null);
		}
	}

	private void onValidateClick()
	{
		String bic = this.bicView.getText().toString();
		String iban = this.ibanView.getText().toString();

		// Both codes are required before any request is sent; text of only spaces is not empty and
		// passes this check.
		if (bic.isEmpty() || iban.isEmpty())
		{
			this.showErrorDialog();

			return;
		}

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
			.addPathSegment("me");
		builder.request()
			.patch(new FormBody.Builder().add("bankDetailsBic", bic).add("bankDetailsIban", iban).build());

		// 400 is accepted next to 204 so onApiResultUpdate can show the form error dialog for it.
		builder
			.tag(this)
			.expectedStatusCode(204, 400)
			.build()
			.execute
			(
				new Api.Callback<Void>()
				{
					protected void onResult(Api.Result<Void> result)
					{
						progressDialog.dismiss();

						onApiResultUpdate(result);
					}
				}
			);
	}

	private void showErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

		builder.setTitle(R.string.text_error);
		builder.setMessage(R.string.fragment_bank_details_error);

		builder.setPositiveButton(R.string.dialog_ok, null);

		builder.show();
	}

	private void onApiResultUpdate(Api.Result<Void> result)
	{
		if (!ApiErrorHelper.handle(this.getContext(), result))
		{
			// A 400 reuses the dialog shown for empty fields.
			if (result.response.code() == 400)
			{
				this.showErrorDialog();
			}
			else
			{
				Activity activity = this.getActivity();

				// RESULT_OK lets the starting activity tell a saved update from a back press.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		}
	}
}
