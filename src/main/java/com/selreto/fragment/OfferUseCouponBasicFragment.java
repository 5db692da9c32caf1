/*
 * Uses an offer of the basic coupon kind as soon as the fragment is created. It POSTs the current
 * latitude and longitude to the offer's coupon/basic use path behind a progress dialog. On a 200
 * reply it opens CouponActivity with the returned Coupon and finishes the host activity. Errors go
 * to ApiErrorHelper with a dialog configurator built from the host activity.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;

import com.selreto.activity.CouponActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Coupon;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;

import okhttp3.FormBody;

public class OfferUseCouponBasicFragment extends SelretoFragment {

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
        builder.url().addPathSegment("offers").addPathSegment(offerId).addPathSegment("use").addPathSegment("coupon").addPathSegment("basic");
        builder.request().post(new FormBody.Builder()
                .add("lat", Double.toString(location.getLatitude()))
                .add("lon", Double.toString(location.getLongitude()))
                .build());
        // Only a 200 reply counts as success, and its body is read as a Coupon.
        Api.Call call = builder.tag(this).expectedStatusCode(200).build();
        call.execute(new Api.Callback<Coupon>() {
            @Override
            protected void onResult(Api.Result<Coupon> result) {
                progressDialog.dismiss();
                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<Coupon> result) {
        // handle returns false when there is no error, and only then is the coupon shown and the
        // host closed.
        if (!ApiErrorHelper.handle(getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity()))) {
            startActivity(CouponActivity.createIntent(getContext(), result.data));
            getActivity().finish();
        }
    }
}
