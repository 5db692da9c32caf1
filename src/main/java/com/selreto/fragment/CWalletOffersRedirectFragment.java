/*
 * Turns a retailer id into a full Retailer by fetching the whole retailer list, opens the offers
 * screen for the match, and then finishes the hosting activity. A modal progress dialog covers the
 * request. An API error is shown with a configurator built from the activity, and an id with no
 * match also just finishes.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.selreto.activity.CWalletOffersActivity;
import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.CWalletApiErrorHelper;

public class CWalletOffersRedirectFragment extends SelretoFragment {

    /**
     * Only the numeric id is stored; the full Retailer that the offers screen needs comes from the
     * list request.
     */
    public static Bundle createArguments(long retailerId) {
        Bundle arguments = new Bundle();

        arguments.putLong("retailer_id", retailerId);

        return arguments;
    }

    private long retailerId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new RuntimeException("No arguments");
        }

        // getLong returns 0 when the key is absent.
        retailerId = arguments.getLong("retailer_id");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the lookup repeats if the user comes back before the activity
        // has finished.
        getRetailers();
    }

    private void getRetailers() {
        final ProgressDialog progressDialog =
                ProgressDialog.show(getContext(), null, getString(R.string.text_please_wait), true);

        Api.Call.Builder builder = getSelreto().getApi()
                                             .newCallBuilder();
        builder.url()
               .addPathSegment("cwallet")
               .addPathSegment("retailers");

        builder.tag(this)
               .expectedStatusCode(200)
               .build()
               .execute(new Api.Callback<Retailer.ListResult>() {
                   @Override
                   protected void onResult(Api.Result<Retailer.ListResult> result) {
                       // The dialog is dismissed in the callback before the result is handled,
                       // whether or not the call succeeded.
                       progressDialog.dismiss();
                       onApiResult(result);
                   }
               });
    }

    private void onApiResult(Api.Result<Retailer.ListResult> result) {
        if (CWalletApiErrorHelper.handle(getContext(), result,
                                         new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            return;
        }

        // The first retailer with a matching id is used. Finishing right after starting the offers
        // screen removes this screen from the back stack.
        for (Retailer retailer : result.data.retailers) {
            if (retailer.id == retailerId) {
                startActivity(CWalletOffersActivity.createIntent(getContext(), retailer));

                getActivity().finish();

                return;
            }
        }

        // When no retailer has the requested id, the activity closes without opening anything.
        getActivity().finish();
    }
}
