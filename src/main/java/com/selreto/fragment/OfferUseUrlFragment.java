/*
 * Uses an offer of the URL kind as soon as the fragment is created. It POSTs the current location
 * to the offer's use/url path behind a progress dialog, and the reply body gives the link to open.
 * The link opens through an ACTION_VIEW intent, and the host activity is finished whether or not
 * any app could handle it. Errors are shown by ApiErrorHelper.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.selreto.api.Api;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.Log;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

public class OfferUseUrlFragment extends SelretoFragment {

    private String offerId;

    public static Bundle createArguments(String offerId) {
        Bundle arguments = new Bundle();
        arguments.putString("offer_id", offerId);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offerId = getArguments().getString("offer_id");
        // Called from onCreate, so each creation of this fragment posts the use again.
        use();
    }

    private void use() {
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.offer_use_progress_title), getString(R.string.text_please_wait), true);
        Location location = getSelreto().getLocationManager().getLocation();
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url().addPathSegment("offers").addPathSegment(offerId).addPathSegment("use").addPathSegment("url");
        builder.request().post(new FormBody.Builder()
                .add("lat", Double.toString(location.getLatitude()))
                .add("lon", Double.toString(location.getLongitude()))
                .build());
        Api.Call call = builder.tag(this).expectedStatusCode(200).build();
        call.execute(new Api.Callback<ApiResult>() {
            @Override
            protected void onResult(Api.Result<ApiResult> result) {
                progressDialog.dismiss();
                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<ApiResult> result) {
        if (!ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            try {
                // The HttpUrl from the reply is turned into a string and parsed into an android
                // Uri for the intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.data.url.toString())));
            } catch (ActivityNotFoundException e) {
                // With no app able to open the link, the error is only logged and the activity
                // still finishes.
                Log.e(e);
            }
            getActivity().finish();
        }
    }

    /**
     * Shape of the reply body, which holds only the link to open.
     */
    private static class ApiResult {

        public HttpUrl url;
    }
}
