/*
 * Edits an existing loyalty card. The card arrives as Moshi JSON in the fragment arguments and is
 * decoded in onCreate. Once the view exists, its name, barcode data and format are copied into the
 * form views. On validation the form is checked for empty fields and then sent as a form-encoded
 * PATCH to loyalty/cards/<id>. A progress dialog stays up until the callback, and if
 * ApiErrorHelper.handle reports no error the host activity finishes with RESULT_OK.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.selreto.api.Api;
import com.selreto.api.model.Barcode;
import com.selreto.api.model.LoyaltyCard;
import com.selreto.client.R;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.Selreto;

import java.io.IOException;

import okhttp3.FormBody;

public class LoyaltyCardEditFragment extends AbstractLoyaltyCardEditFragment {

	private LoyaltyCard card;

	/**
	 * Stores the card under the "card" key, the same key onCreate reads back, so the two must stay
	 * in step.
	 */
	public static Bundle createArguments(Context context, LoyaltyCard card) {
		Bundle args = new Bundle();
		args.putString("card", Selreto.get(context).getMoshi().adapter(LoyaltyCard.class).toJson(card));
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		String cardJson = args.getString("card");

		// A missing "card" string or a parse failure throws, so update and onValidateClick can use
		// card without checking for it.
		if (cardJson != null)
			try {
				this.card = getSelreto().getMoshi().adapter(LoyaltyCard.class).fromJson(cardJson);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		else
			throw new RuntimeException("Loyalty card is null");
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		// update writes into the form views, so it runs here, once the fragment has a view, and
		// not in onCreate.
		update();
	}

	@Override
	public void onResume() {
		super.onResume();

		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Loyalty card - Edit");
	}

	private void update() {
		nameView.setText(card.name);
		barcodeDataView.setText(card.barcode.data);
		setBarcodeFormat(card.barcode.format);
	}

	@Override
	protected void onValidateClick() {
		final String name = nameView.getText().toString();
		final String data = barcodeDataView.getText().toString();
		final Barcode.Format format = getBarcodeFormat();

		// Both name and barcode data must be non-empty; if either is empty, an error dialog is
		// shown and nothing is sent. The format is not checked.
		if (name.length() == 0 || data.length() == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle(R.string.text_error);
			alert.setMessage(R.string.fragment_loyalty_card_edit_form_error);
			alert.setPositiveButton(R.string.dialog_ok, null);
			alert.show();

			return;
		}

		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);

		// A null format is sent as an empty barcodeFormat value rather than left out of the form.
		FormBody.Builder content = new FormBody.Builder()
				.add("name", name)
				.add("barcodeData", data)
				.add("barcodeFormat", format != null? format.toString() : "");

		Api.Call.Builder requestBuilder = getSelreto().getApi().newCallBuilder();
		// The decoded card's id picks the card to patch; an id of "42" gives the path
		// loyalty/cards/42.
		requestBuilder.url().addPathSegment("loyalty").addPathSegment("cards").addPathSegment(card.id);
		requestBuilder.request().patch(content.build());

		// Only status 200 counts as success, and the call is tagged with this fragment.
		Api.Call call = requestBuilder
				.tag(this)
				.expectedStatusCode(200)
				.build();

		call.execute(new Api.Callback<LoyaltyCard>() {

			@Override
			protected void onResult(Api.Result<LoyaltyCard> result) {
				// The dialog is dismissed before the result is looked at, so it closes on success
				// and on error alike.
				progressDialog.dismiss();
				onApiResult(result);
			}
		});
	}

	private void onApiResult(Api.Result<LoyaltyCard> result) {
		// handle returns false when it had no error to report. Only then is the activity closed
		// with RESULT_OK; on an error the form stays open for another try.
		if (!ApiErrorHelper.handle(getContext(), result)) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
}
