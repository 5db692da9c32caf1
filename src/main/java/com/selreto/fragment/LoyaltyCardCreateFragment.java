/*
 * Creates a loyalty card, optionally from a template, using the edit form of its parent class. The
 * template travels to the fragment as JSON in the arguments and is parsed in onCreate; its name
 * pre-fills the name field. On first creation a dialog offers to scan the barcode. Validating
 * posts the name, barcode data, format and template id to loyalty/cards, and a 200 answer finishes
 * the activity with RESULT_OK.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.selreto.api.Api;
import com.selreto.api.model.Barcode;
import com.selreto.api.model.LoyaltyCard;
import com.selreto.api.model.LoyaltyTemplate;
import com.selreto.client.R;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.Selreto;

import java.io.IOException;

import okhttp3.FormBody;

public class LoyaltyCardCreateFragment extends AbstractLoyaltyCardEditFragment {
	/**
	 * The template is written to JSON because a Bundle cannot hold the model object directly; with
	 * a null template no key is written.
	 */
	public static Bundle createArguments(Context context, LoyaltyTemplate template) {
		Bundle result = new Bundle();

		if (template != null) {
			result.putString("template", Selreto.get(context).getMoshi().adapter(LoyaltyTemplate.class)
					.toJson(template));
		}

		return result;
	}

	private LoyaltyTemplate template;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing key leaves template null, so the card is created without a template.
		String templateString = getArguments().getString("template");
		if (templateString != null) {
			try {
				template = getSelreto().getMoshi().adapter(LoyaltyTemplate.class).fromJson(
						templateString);
			} catch (IOException ex) {
				// The JSON was written by createArguments, so a parse failure is not recovered
				// from and the error is rethrown unchecked.
				throw new RuntimeException(ex);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		update();

		// The scan prompt appears only on first creation, not after a restore, so the user is not
		// asked again after a rotation.
		if (savedInstanceState == null) {
			showScanDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		getSelreto().getAnalyticsHelper()
				.sendScreenView(getActivity(), "Loyalty card - Create");
	}

	private void update() {
		if (template != null) {
			// Pre-fills only the name; the barcode fields stay empty until the user scans or types
			// them.
			nameView.setText(template.name);
		}
	}

	private void showScanDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.fragment_loyalty_card_edit_scan_message);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				scan();
			}
		});
		builder.setNeutralButton(R.string.dialog_cancel, null);
		builder.show();
	}

	@Override
	protected void onValidateClick() {
		String fName = nameView.getText().toString();
		String fCode = barcodeDataView.getText().toString();
		Barcode.Format fFormat = getBarcodeFormat();

		// The name and the barcode data are both required; a missing format is allowed and is sent
		// as an empty string.
		if (fName.length() == 0 || fCode.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.text_error);
			builder.setMessage(R.string.fragment_loyalty_card_edit_form_error);
			builder.setPositiveButton(R.string.dialog_ok, null);
			builder.show();
		} else {
			final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null,
					getString(R.string.text_please_wait), true);
			FormBody.Builder formBodyBuilder = new FormBody.Builder()
					.add("name", fName)
					.add("barcodeData", fCode)
					.add("barcodeFormat", fFormat != null ? fFormat.toString() : "");

			// The template id is added only when a template exists, so a card without a template
			// posts no template field.
			if (template != null) {
				formBodyBuilder.add("template", template.id);
			}

			Api.Call.Builder builder = getSelreto()
					.getApi()
					.newCallBuilder();
			builder.url()
					.addPathSegment("loyalty")
					.addPathSegment("cards");
			builder.request()
					.post(formBodyBuilder.build());
			// This call is authenticated by default, unlike the login ones, and only 200 is
			// expected.
			Api.Call<LoyaltyCard> call = builder.tag(this)
					.expectedStatusCode(200)
					.build();
			call.execute(new Api.Callback<LoyaltyCard>() {
				@Override
				protected void onResult(Api.Result<LoyaltyCard> result) {
					progressDialog.dismiss();
					onApiResult(result);
				}
			});
		}
	}

	private void onApiResult(Api.Result<LoyaltyCard> result) {
		// Any result that ApiErrorHelper.handle does not report as handled is treated as success.
		if (!ApiErrorHelper.handle(getContext(), result)) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
}
