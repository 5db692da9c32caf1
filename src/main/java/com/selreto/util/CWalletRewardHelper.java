/*
 * Lets a user add (clip) or remove C-wallet rewards through the API and reports the outcome.
 * `create` and `delete` each first send an analytics event, then either go straight to the request
 * or wait for the optional account-link helper to report a linked account. Each request shows a
 * blocking progress dialog, runs asynchronously, and dismisses the dialog when a result arrives.
 * The result then goes to `CWalletApiErrorHelper`. Only when that helper reports no error does the
 * user see a confirmation toast and the caller's callback run.
 */
package com.selreto.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.selreto.api.Api;
import com.selreto.api.model.cwallet.Reward;
import com.selreto.client.R;

import java.net.HttpURLConnection;

import okhttp3.FormBody;

public class CWalletRewardHelper {
    /**
     * Receives the `Reward` parsed from the create response, and only on a result that
     * `CWalletApiErrorHelper` did not treat as an error.
     */
    public interface CallbackCreate {
        void onCWalletRewardCreated(Reward reward);
    }

    public interface CallbackDelete {
        void onCWalletRewardDeleted();
    }

    private final Context context;
    /**
     * Stays null when the one-argument constructor is used; requests then go out without any
     * account-link check.
     */
    private CWalletAccountLinkHelper accountLinkHelper;

    public CWalletRewardHelper(Context context) {
        this.context = context;
    }

    public CWalletRewardHelper(Context context, CWalletAccountLinkHelper accountLinkHelper) {
        this(context);
        this.accountLinkHelper = accountLinkHelper;
    }

    public void create(final long offerId, final long retailerId, String offerTitle, String analyticsTag, final CallbackCreate callback) {
        // The analytics event is sent before the link check, so it is recorded even if no request
        // follows.
        Selreto.get(context).getAnalyticsHelper().sendEvent(analyticsTag, "C-wallet offer", "Clip", "Add");

        // With a link helper present, the POST is sent only from the helper's linked callback; if
        // that callback never fires, no request is made and `callback` is never invoked.
        if (accountLinkHelper != null) {
            accountLinkHelper.check(new CWalletAccountLinkHelper.Callback() {
                @Override
                public void onCWalletAccountLinked() {
                    sendApiRequestPost(offerId, retailerId, callback);
                }
            });
        } else {
            sendApiRequestPost(offerId, retailerId, callback);
        }
    }

    public void delete(final long rewardId, String analyticsTag, final CallbackDelete callback) {
        Selreto.get(context).getAnalyticsHelper().sendEvent(analyticsTag, "C-wallet offer", "Clip", "Remove");

        if (accountLinkHelper != null) {
            accountLinkHelper.check(new CWalletAccountLinkHelper.Callback() {
                @Override
                public void onCWalletAccountLinked() {
                    sendApiRequestDelete(rewardId, callback);
                }
            });
        } else {
            sendApiRequestDelete(rewardId, callback);
        }
    }

    private void sendApiRequestPost(final long offerId, final long retailerId, final CallbackCreate callback) {
        // The indeterminate dialog is dismissed inside the result callback, before the result is
        // handled, so it closes for both success and error results.
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.text_please_wait), true);

        // The current location is sent as the lat and lon form fields, with each coordinate
        // written by `Double.toString`, for example 48.85.
        Location location = Selreto.get(context).getLocationManager().getLocation();
        Api.Call.Builder builder = Selreto.get(context).getApi().newCallBuilder();
        // Builds the path cwallet/basket/rewards on the API's base URL; the offer and retailer ids
        // go in the form body, not the path.
        builder.url().
                addPathSegment("cwallet").
                addPathSegment("basket").
                addPathSegment("rewards");
        builder.request().
                post(new FormBody.Builder().
                        add("offer", Long.toString(offerId)).
                        add("retailer", Long.toString(retailerId)).
                        add("lat", Double.toString(location.getLatitude())).
                        add("lon", Double.toString(location.getLongitude())).
                        build());
        // The call is tagged with this helper and declares HTTP 200 as the status it expects for a
        // create.
        builder.
                tag(this).
                expectedStatusCode(HttpURLConnection.HTTP_OK).
                build().
                execute(new Api.Callback<Reward>() {
                    @Override
                    protected void onResult(Api.Result<Reward> result) {
                        progressDialog.dismiss();
                        onApiResultPost(result, callback);
                    }
                });
    }

    private void onApiResultPost(Api.Result<Reward> result, CallbackCreate callback) {
        // `handle` returns true when the result was an error it has dealt with; in that case
        // neither the toast nor the callback runs.
        if(CWalletApiErrorHelper.handle(context, result)) {
            // Nothing to do
        } else {
            Toast.makeText(context, R.string.cwallet_reward_helper_create, Toast.LENGTH_SHORT).show();
            callback.onCWalletRewardCreated(result.data);
        }
    }

    /**
     * Addresses one reward by id as the last path segment, for example rewardId 42 gives
     * cwallet/basket/rewards/42, and expects HTTP 204 with no body, hence `Api.Callback<Void>`.
     */
    private void sendApiRequestDelete(final long rewardId, final CallbackDelete callback) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.text_please_wait), true);

        Api.Call.Builder builder = Selreto.get(context).getApi().newCallBuilder();
        builder.url().
                addPathSegment("cwallet").
                addPathSegment("basket").
                addPathSegment("rewards").
                addPathSegment(Long.toString(rewardId));
        builder.request().
                delete();
        builder.
                tag(this).
                expectedStatusCode(HttpURLConnection.HTTP_NO_CONTENT).
                build().
                execute(new Api.Callback<Void>() {
                    @Override
                    protected void onResult(Api.Result<Void> result) {
                        progressDialog.dismiss();
                        onApiResultDelete(result, callback);
                    }
                });
    }

    private void onApiResultDelete(Api.Result<Void> result, CallbackDelete callback) {
        if(CWalletApiErrorHelper.handle(context, result)) {
            // Nothing to do
        } else {
            Toast.makeText(context, R.string.cwallet_reward_helper_delete, Toast.LENGTH_SHORT).show();
            callback.onCWalletRewardDeleted();
        }
    }

    /**
     * True only for rewards whose status is `ACTIVATED`; every other status, including null,
     * yields false.
     */
    public static boolean isDeletable(Reward reward) {
        return reward.status == Reward.Status.ACTIVATED;
    }
}
