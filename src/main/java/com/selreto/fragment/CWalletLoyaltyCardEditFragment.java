/*
 * Lets the user enter or scan a loyalty card number for one retailer and save it to the server.
 * The retailer arrives as a JSON string under "retailer" in the arguments, written by
 * createArguments and parsed back in onCreate, so both sides must use that key and the same Moshi
 * adapter. onViewCreated binds the views and fills them from the retailer. The scan button starts
 * a scanner with request code 0, and its result overwrites the text field; the save button posts
 * the field's text. A nonzero loyaltyCardRef marks an existing card, which switches the analytics
 * names and the success message between edit and create.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.selreto.activity.BarcodeScannerActivity;
import com.selreto.activity.PhotoActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.AsyncImageView;
import com.selreto.util.CWalletApiErrorHelper;
import com.selreto.util.Selreto;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import okhttp3.FormBody;

public class CWalletLoyaltyCardEditFragment extends SelretoFragment {

    /**
     * Assigned only in onCreate; every view and click method reads it, so they all depend on
     * onCreate having run first.
     */
    private Retailer retailer;
    private AsyncImageView retailerPictureView;
    private EditText refView;

    /**
     * Serializes the retailer to JSON so it can travel in a Bundle; onCreate expects exactly this
     * "retailer" entry.
     */
    public static Bundle createArguments(final Context context, final Retailer aRetailer) {
        final Bundle args = new Bundle();
        final Moshi moshi = Selreto.get(context).getMoshi();
        args.putString("retailer", moshi.adapter(Retailer.class).toJson(aRetailer));
        return args;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String json = getArguments().getString("retailer");

        // A missing entry means the fragment was built without createArguments, so it fails here
        // rather than later on a null retailer.
        if (json == null) {
            throw new RuntimeException("Retailer is null");
        }

        try {
            retailer = getSelreto().getMoshi().adapter(Retailer.class).fromJson(json);

        } catch (final IOException e) {
            // JSON that Moshi cannot parse is rethrown unchecked, so a bad argument stops fragment
            // creation.
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cwallet_loyalty_card_edit, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        retailerPictureView = (AsyncImageView) view.findViewById(R.id.retailer_picture);
        retailerPictureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                onRetailerPictureClick();
            }

        });

        refView = (EditText) view.findViewById(R.id.ref);

        view.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                onScanClick();
            }

        });

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                onSaveClick();
            }

        });

        // Runs only after retailerPictureView and refView are assigned, because update writes to
        // both.
        update();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        // Request code 0 is the one onScanClick passes to the scanner; any other code goes to the
        // superclass.
        case 0:
            // barcode scanner
            onScanResult(resultCode, data);
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), getAnalyticsName());
    }

    private void update() {
        // Without a picture URL the view is given null and set to GONE, so it takes no space.
        final String pictureUrl = (retailer.pictureUrl != null) ? retailer.pictureUrl.toString() :
                null;

        retailerPictureView.setImageAsync(pictureUrl);
        retailerPictureView.setVisibility((pictureUrl != null) ? View.VISIBLE : View.GONE);

        // A ref of 0 counts as no card: 0 leaves the field empty, while 12345 fills it with
        // "12345".
        final String ref = (retailer.loyaltyCardRef != 0) ? Long.toString(retailer.loyaltyCardRef) :
                null;

        refView.setText(ref);
    }

    private void onRetailerPictureClick() {
        final String pictureUrl = (retailer.pictureUrl != null) ? retailer.pictureUrl.toString() :
                null;

        // Can pass null when the retailer has no picture, though update hides the view in that
        // case, so it cannot be tapped.
        startActivity(PhotoActivity.createIntent(getContext(), pictureUrl));
    }

    private void onScanClick() {
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "C-wallet - Loyalty card " +
                "scan barcode");

        // Request code 0 routes the scanner's result back through onActivityResult to
        // onScanResult.
        startActivityForResult(new Intent(getContext(), BarcodeScannerActivity.class), 0);
    }

    private void onScanResult(final int resultCode, final Intent data) {
        // A cancelled scan or a missing intent leaves the typed text alone; otherwise the "data"
        // extra replaces it.
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            refView.setText(data.getStringExtra("data"));
        }
    }

    private void onSaveClick() {
        final String ref = refView.getText().toString();

        // An empty field does nothing: no analytics event, no request and no message.
        if (!ref.isEmpty()) {
            getSelreto().getAnalyticsHelper()
                    .sendEvent(getAnalyticsName(), "C-wallet loyalty", (retailer.loyaltyCardRef != 0) ?
                            "Edit" : "Create");

            // Indeterminate dialog; it is dismissed in the callback whatever the result.
            final ProgressDialog progress = ProgressDialog.show(getContext(), null,
                    getString(R.string.text_please_wait), true);

            final Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();

            // Appends cwallet/retailers/<retailer id>/loyaltyCard to the call's URL; the same
            // endpoint serves both create and edit.
            callBuilder.url().addPathSegment("cwallet").addPathSegment("retailers")
                    .addPathSegment(Long.toString(retailer.id)).addPathSegment("loyaltyCard");

            callBuilder.request().post(new FormBody.Builder().add("ref", ref).build());

            // Tagged with this fragment, and 204 is declared as the expected status for a
            // successful save.
            callBuilder.tag(this).expectedStatusCode(204).build().execute(new Api.Callback<Void>() {

                @Override
                protected void onResult(final Api.Result<Void> result) {
                    progress.dismiss();
                    onApiResultSave(result);
                }

            });
        }
    }

    private void onApiResultSave(final Api.Result<Void> result) {
        if (!CWalletApiErrorHelper.handle(getContext(), result)) {
            // The message reflects the state before saving: a retailer that already had a ref gets
            // the edit message, and one with 0 gets the create message.
            final int messageRes = (retailer.loyaltyCardRef != 0) ?
                    R.string.fragment_cwallet_loyalty_card_edit_success :
                    R.string.fragment_cwallet_loyalty_card_edit_create_success;

            Toast.makeText(getContext(), messageRes, Toast.LENGTH_LONG).show();

            final Activity activity = getActivity();

            // RESULT_OK is what the loyalty card detail screen waits for before finishing itself.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * Zero means create and nonzero means edit, the same test used for the analytics event and the
     * success message.
     */
    private String getAnalyticsName() {
        return (retailer.loyaltyCardRef != 0) ? "C-wallet - Loyalty card edit" :
                "C-wallet - Loyalty card create";
    }

}
