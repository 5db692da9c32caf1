/*
 * Shows a single coupon: publisher name and logo, short description, a barcode with its code as
 * text, and the expiration date. The arguments carry the coupon id and may also carry the whole
 * coupon as JSON, so the screen can draw before the network answers. onViewCreated binds the views
 * and calls refresh and then update. refresh fetches the coupon from the API, sending the current
 * location. onApiResult stores the result and calls update again, so the coupon field is the only
 * state that drives what is shown.
 */
package com.selreto.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.api.Api;
import com.selreto.api.model.Coupon;
import com.selreto.api.model.Image;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.AsyncImageView;
import com.selreto.util.Selreto;
import com.selreto.util.ZXingBarcodeView;
import com.selreto.util.ZXingFormatHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CouponFragment extends SelretoFragment {

    //------------------------------------------------------------------------------------
    // Entry
    //------------------------------------------------------------------------------------

    public static Bundle createArguments(String couponId) {
        // Arguments built from the id alone leave the coupon field null until the first fetch
        // returns, so the content stays invisible and a modal progress dialog is shown.
        Bundle arguments = new Bundle();
        arguments.putString("coupon_id", couponId);
        return arguments;
    }

    public static Bundle createArguments(Context context, Coupon coupon) {
        Bundle arguments = createArguments(coupon.id);
        // The coupon is serialized with the same Moshi adapter that onCreate uses to read it back.
        arguments.putString("coupon", Selreto.get(context).getMoshi().adapter(Coupon.class).toJson(coupon));
        return arguments;
    }

    private String couponId;

    private View contentContainer;
    private TextView publisherNameView;
    private AsyncImageView publisherLogoImageView;
    private TextView descriptionView;
    private ZXingBarcodeView barcodeView;
    private TextView codeView;
    private TextView expirationDateView;

    //------------------------------------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "coupon_id" key must match createArguments; this id is the path segment of every
        // refresh request.
        couponId = getArguments().getString("coupon_id");

        {
            final String couponJson = getArguments().getString("coupon");
            if (couponJson != null) {
                try {
                    // The coupon is set here, before any view exists, so the update call in
                    // onViewCreated can draw it at once.
                    coupon = Selreto.get(getActivity()).getMoshi().adapter(Coupon.class).fromJson(couponJson);
                } catch (IOException exception) {
                    // Malformed JSON in the arguments is rethrown unchecked, so fragment creation
                    // fails instead of the screen silently starting empty.
                    throw new RuntimeException(exception);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupon, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentContainer = view.findViewById(R.id.content_container);
        publisherNameView = (TextView)view.findViewById(R.id.publisher_name);
        publisherLogoImageView = (AsyncImageView)view.findViewById(R.id.publisher_logo);
        descriptionView = (TextView)view.findViewById(R.id.description);
        barcodeView = (ZXingBarcodeView)view.findViewById(R.id.barcode);
        codeView = (TextView)view.findViewById(R.id.code);
        expirationDateView = (TextView)view.findViewById(R.id.expiration_date);

        // All three button containers do the same thing: each one finishes the hosting activity.
        view.findViewById(R.id.positive_button_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        view.findViewById(R.id.neutral_button_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        view.findViewById(R.id.negative_button_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // refresh is asynchronous, so the update that follows draws whatever is already known (the
        // coupon from the arguments, or hidden content) while the request is still in flight.
        refresh();
        update();
    }

    @Override
    public void onResume() {
        super.onResume();

        Selreto.get(getActivity()).getAnalyticsHelper().sendScreenView(getActivity(), "Offer - Use coupon");
    }

    //------------------------------------------------------------------------------------
    // Swipe refresh
    //------------------------------------------------------------------------------------

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        };
    }

    //------------------------------------------------------------------------------------
    // Data
    //------------------------------------------------------------------------------------

    private Coupon coupon;

    private void refresh() {
        // The swipe indicator is turned on for every refresh, including the first one started from
        // onViewCreated.
        setRefreshing(true);

        final ProgressDialog dialog;
        // The blocking, indeterminate dialog appears only when there is nothing on screen yet.
        // When a coupon is already shown, the swipe indicator alone marks the reload.
        if (coupon == null) {
            dialog = ProgressDialog.show(getContext(), getString(R.string.fragment_coupon_refreshing_progress_title), getString(R.string.text_please_wait), true);
        } else {
            dialog = null;
        }

        final Location location = Selreto.get(getActivity()).getLocationManager().getLocation();
        Api.Call.Builder builder = Selreto.get(getActivity()).getApi().newCallBuilder();
        // This builds a request of the form coupons/{couponId}?lat=..&lon=.., with both
        // coordinates written by Double.toString.
        builder.url().addPathSegment("coupons").addPathSegment(couponId).addQueryParameter("lat", Double.toString(location.getLatitude())).addQueryParameter("lon", Double.toString(location.getLongitude()));
        Api.Call<Coupon> call = builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build();
        call.execute(new Api.Callback<Coupon>() {
            @Override
            protected void onResult(Api.Result<Coupon> result) {
                // The dialog reference is captured as final, so the callback dismisses exactly the
                // dialog this refresh created, or nothing when none was created.
                setRefreshing(false);
                if (dialog != null) {
                    dialog.dismiss();
                }
                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<Coupon> result) {
        // A configurator is passed only on the first load, when no coupon is shown yet. A failed
        // refresh of a coupon that is already displayed gets the default error handling and leaves
        // the coupon on screen.
        ApiErrorHelper.AlertDialogConfigurator alertDialogConfigurator = null;
        if (coupon == null) {
            alertDialogConfigurator = new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity());
        }
        // A true result means the error was handled, and the current coupon and views stay
        // untouched.
        if (ApiErrorHelper.handle(getContext(), result, alertDialogConfigurator)) {
            return;
        }
        // Each successfully fetched coupon is handed to the geofencing coupon manager before it
        // becomes the displayed one.
        Selreto.get(getActivity()).getGeofencingCouponManager().add(result.data);
        coupon = result.data;
        update();
    }

    private void update() {
        if (coupon != null) {
            contentContainer.setVisibility(View.VISIBLE);
            String publisherName = coupon.offer.publisher.getName();
            // Missing publisher fields use GONE so they take no layout space. Their text or image
            // is also set to null, so a value from an earlier coupon cannot linger.
            publisherNameView.setVisibility((publisherName != null) ? View.VISIBLE : View.GONE);
            publisherNameView.setText((publisherName != null) ? coupon.offer.publisher.getName() : null);
            Image publisherImage = coupon.offer.publisher.getImage();
            publisherLogoImageView.setVisibility((publisherImage != null) ? View.VISIBLE : View.GONE);
            publisherLogoImageView.setImageAsync((publisherImage != null) ? publisherImage.url.toString() : null);
            descriptionView.setText(coupon.offer.shortDescription);
            // The API's barcode format goes through ZXingFormatHelper to become the ZXing format
            // the view draws. The same data is also shown as plain text just below.
            barcodeView.setBarcode(coupon.barcode.data, ZXingFormatHelper.selretoToZXing(coupon.barcode.format));
            codeView.setText(coupon.barcode.data);
            // The expiration date, formatted by the date manager, is inserted into the
            // fragment_coupon_expiration_date string resource.
            expirationDateView.setText(getContext().getString(R.string.fragment_coupon_expiration_date, Selreto.get(getContext()).getDateManager().format(coupon.expiresAt)));
        } else {
            // INVISIBLE, unlike GONE, keeps the container's layout space while nothing is loaded.
            contentContainer.setVisibility(View.INVISIBLE);
        }
    }
}
