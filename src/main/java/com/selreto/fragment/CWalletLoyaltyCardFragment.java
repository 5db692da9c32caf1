/*
 * Shows one retailer's loyalty card as a CODE_128 barcode in a child fragment, with the retailer
 * picture above it in portrait, and offers edit and delete from the options menu. The retailer is
 * passed as JSON under "retailer", written by createArguments and parsed in onCreate. Editing
 * opens the edit screen with request code 0, and when that screen returns RESULT_OK this one
 * finishes too. Deleting first asks for confirmation, then sends a DELETE to the retailer's
 * loyaltyCard endpoint and finishes on success.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.selreto.activity.CWalletLoyaltyCardEditActivity;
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

public class CWalletLoyaltyCardFragment extends SelretoFragment {

    private Retailer retailer;
    private AsyncImageView retailerPictureView;
    /**
     * Child fragment declared in this fragment's layout under R.id.card; it is looked up in
     * onViewCreated and filled by update.
     */
    private LoyaltyCardBaseFragment cardFragment;

    /**
     * Produces the arguments onCreate reads; the "retailer" key must match.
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

        // Fails at once if the fragment was created without createArguments.
        if (json == null) {
            throw new RuntimeException("Retailer is null");
        }

        try {
            retailer = getSelreto().getMoshi().adapter(Retailer.class).fromJson(json);

        } catch (final IOException e) {
            // Unparseable JSON is rethrown unchecked and stops fragment creation.
            throw new RuntimeException(e);
        }

        // Required for onCreateOptionsMenu to be called, so the edit and delete items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cwallet_loyalty_card, container, false);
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

        // The layout must hold a LoyaltyCardBaseFragment with id card, because update calls it
        // without a null check.
        cardFragment = (LoyaltyCardBaseFragment) getChildFragmentManager().
                findFragmentById(R.id.card);

        update();
    }

    private void update() {
        final String pictureUrl =
                (retailer.pictureUrl != null) ? retailer.pictureUrl.toString() : null;

        // The image is still requested when it will be hidden in landscape.
        retailerPictureView.setImageAsync(pictureUrl);

        // the picture is only shown in portrait
        final boolean pictureVisible = (retailer.pictureUrl != null) &&
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        retailerPictureView.setVisibility(pictureVisible ? View.VISIBLE : View.GONE);

        final String retailerName = retailer.name;
        // The ref is always printed, so 12345 becomes "12345" and 0 becomes "0".
        final String ref = Long.toString(retailer.loyaltyCardRef);
        cardFragment.update(retailerName, ref, BarcodeFormat.CODE_128);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        // Request code 0 matches the one onMenuEditClick uses for the edit screen.
        case 0:
            // edit screen
            onEditResult(resultCode);
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "C-wallet - Loyalty card " +
                "details");
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_cwallet_loyalty_card, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as handled, so the edit and delete branches return true; any other item defers to
        // the superclass.
        boolean handled = true;

        final int itemId = item.getItemId();

        if (itemId == R.id.edit) {
            onMenuEditClick();
        } else if (itemId == R.id.delete) {
            onMenuDeleteClick();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void onMenuEditClick() {
        // Request code 0 brings the edit screen's result back to onEditResult.
        startActivityForResult(CWalletLoyaltyCardEditActivity.createIntent(getContext(), retailer),
                0);
    }

    private void onEditResult(final int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // A successful edit closes this screen as well, since its retailer copy still holds
            // the old ref.
            getActivity().finish();
        }
    }

    private void onMenuDeleteClick() {
        // Sent when the menu item is tapped, before confirmation, so a cancelled delete is still
        // counted.
        getSelreto().getAnalyticsHelper().sendEvent("C-wallet - Loyalty card details", "C-wallet " +
                "loyalty", "Delete");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.fragment_cwallet_loyalty_card_delete_dialog_title);
        builder.setMessage(R.string.fragment_cwallet_loyalty_card_delete_dialog_message);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                delete();
            }

        });
        // A null listener just dismisses the dialog, so cancel leaves the card untouched.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void delete() {
        // Indeterminate dialog, dismissed in the callback whatever the outcome.
        final ProgressDialog progress = ProgressDialog.show(getContext(), null,
                getString(R.string.text_please_wait), true);

        final Api.Call.Builder callBuilder = getSelreto().getApi().newCallBuilder();

        callBuilder.url().addPathSegment("cwallet").addPathSegment("retailers")
                .addPathSegment(Long.toString(retailer.id)).addPathSegment("loyaltyCard");

        // Empty-bodied DELETE to the same loyaltyCard endpoint the edit screen posts to, with 204
        // declared as the expected status.
        callBuilder.request().delete();

        callBuilder.tag(this).expectedStatusCode(204).build().execute(new Api.Callback<Void>() {

            @Override
            protected void onResult(final Api.Result<Void> result) {
                progress.dismiss();
                onApiResultDelete(result);
            }

        });
    }

    private void onApiResultDelete(final Api.Result<Void> result) {
        // On success it shows a toast and finishes without setting a result.
        if (!CWalletApiErrorHelper.handle(getContext(), result)) {
            Toast.makeText(getContext(), R.string.fragment_cwallet_loyalty_card_delete_success,
                    Toast.LENGTH_LONG).show();

            getActivity().finish();
        }
    }

    private void onRetailerPictureClick() {
        // With no picture URL the tap is ignored; in landscape the view is hidden anyway.
        if (retailer.pictureUrl != null) {
            final String pictureUrl = retailer.pictureUrl.toString();

            startActivity(PhotoActivity.createIntent(getContext(), pictureUrl));
        }
    }
}
