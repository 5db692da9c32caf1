/*
 * Shows the details of a single offer and lets the user use it, share it, open its terms, and act
 * on one of its stores. onCreate gets the offer and store from the argument JSON and any saved
 * state, and onViewCreated binds every view, renders once with update() and then calls refresh()
 * to load the offer from the API. The fields offer and store are the shared state: each API
 * result, store selection or map-ready callback changes them or the map and then redraws through
 * update() or updateStoreMap(). Using an offer can send the user to authentication first, and
 * onActivityResult resumes the flow through request codes 0 (authentication) and 1 (store
 * selection).
 */
package com.selreto.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.DescriptionActivity;
import com.selreto.activity.OfferInterstitialActivity;
import com.selreto.activity.OfferStoreSelectionActivity;
import com.selreto.activity.OfferTOSActivity;
import com.selreto.activity.OfferUseBasicActivity;
import com.selreto.activity.OfferUseCashbackReceiptActivity;
import com.selreto.activity.OfferUseCashbackTicketActivity;
import com.selreto.activity.OfferUseCouponBasicActivity;
import com.selreto.activity.OfferUseUrlActivity;
import com.selreto.activity.PhotoActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Offer;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.AsyncImageView;
import com.selreto.util.DistanceHelper;
import com.selreto.util.GoogleMapsHelper;
import com.selreto.util.HtmlTextView;
import com.selreto.util.MapPinHelper;
import com.selreto.util.Selreto;

import java.io.IOException;

/**
 * The arguments always carry the offer id and may also carry the whole offer as JSON, so details
 * can render before the network call returns; the selected store and the age confirmation are kept
 * across recreation through the saved instance state.
 */
public class OfferFragment extends SelretoFragment {

    /**
     * Read only from the arguments; it builds the API path in refresh() and is passed to the
     * interstitial screen.
     */
    private String offerId;
    /**
     * Null until the argument JSON or an API result supplies it, so every render and click path
     * checks it before use.
     */
    private Offer offer;
    /**
     * Set from the offer's nearest store, from saved state or from the store selection screen;
     * once set, a later API refresh does not overwrite it.
     */
    private Store store;
    /**
     * Becomes true only through the positive button of the age dialog and is saved in
     * onSaveInstanceState, so a recreated fragment does not ask again.
     */
    private Boolean hasAcceptedRestrictedAge = false;

    /**
     * Null until the map fragment calls back; updateStoreMap() draws nothing while it is null.
     */
    private GoogleMap storeGoogleMap;

    private AsyncImageView imageView;
    private AsyncImageView publisherImageView;
    private TextView publisherNameView;
    private TextView titleView;
    private View ribbonContainer;
    private AsyncImageView ribbonImageView;
    private TextView ribbonView;
    /**
     * Captured from the layout before any ribbon colour is applied, and used when the offer's
     * ribbon colour is black.
     */
    private int ribbonTextDefaultColor;
    private View endDateContainer;
    private TextView endDateView;
    private View typeContainer;
    private ImageView typeImageView;
    private TextView typeView;
    private View descriptionClickView;
    private HtmlTextView descriptionView;
    private TextView moreDescriptionView;
    private View storeContainerView;
    private TextView storeName;
    private TextView storeDistance;
    private TextView storeAddressView;
    private View storePhoneContainer;
    private View storeWebsiteContainer;
    private Button storeSelectionButton;
    private View aboutPublisherContainerView;
    private TextView aboutPublisherTitleView;
    private HtmlTextView aboutPublisherDescriptionView;
    private View tosView;
    private View useContainerView;
    private Button useView;

    /**
     * Builds arguments that hold only the id; the fragment then has no offer until refresh()
     * returns, and shows a blocking progress dialog while it waits.
     */
    public static Bundle createArguments(String offerId) {
        Bundle arguments = new Bundle();
        arguments.putString("offer_id", offerId);
        return arguments;
    }

    /**
     * Adds the offer serialized with the app's Moshi adapter under "offer", which onCreate parses
     * back with the same adapter.
     */
    public static Bundle createArguments(Context context, Offer offer) {
        Bundle arguments = createArguments(offer.id);
        arguments.putString("offer", Selreto.get(context).getMoshi().adapter(Offer.class).toJson(offer));
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        offerId = arguments.getString("offer_id");
        // The serialized offer is optional; without it, offer stays null and the first render
        // shows empty sections.
        String offerString = arguments.getString("offer");
        if (offerString != null) {
            try {
                // A parse failure becomes an unchecked exception, so a malformed argument crashes
                // the screen and no partial offer is shown.
                offer = getSelreto().getMoshi().adapter(Offer.class).fromJson(offerString);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The server-chosen nearest store is the default; a store restored from saved state
            // just below replaces it.
            if (offer.extras != null) {
                store = offer.extras.nearestStore;
            }
        }
        // A saved store is restored after the default, so a store the user picked survives
        // rotation.
        if (savedInstanceState != null) {
            String storeString = savedInstanceState.getString("store");
            if (storeString != null) {
                try {
                    store = getSelreto().getMoshi().adapter(Store.class).fromJson(storeString);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            hasAcceptedRestrictedAge = savedInstanceState.getBoolean("restrictedAge");
        } else {
            // The interstitial opens only on first creation, never on recreation, and only when an
            // offer with hasInterstitial came in the arguments, because offer is still null here
            // otherwise.
            checkInterstitial();
        }
        // Needed for onCreateOptionsMenu to run; the menu is rebuilt after each successful refresh
        // so the share item can appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (AsyncImageView) view.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onImagePictureClick();
            }
        });
        publisherImageView = (AsyncImageView) view.findViewById(R.id.logo);
        publisherNameView = (TextView) view.findViewById(R.id.publisher_name);
        titleView = (TextView) view.findViewById(R.id.title);
        ribbonContainer = view.findViewById(R.id.ribbon_container);
        ribbonImageView = (AsyncImageView) view.findViewById(R.id.ribbon_image);
        ribbonView = (TextView) view.findViewById(R.id.ribbon_text);
        // Read here, before update() can change the text colour, so it holds the layout's own
        // colour.
        ribbonTextDefaultColor = ribbonView.getCurrentTextColor();
        endDateContainer = view.findViewById(R.id.end_date_container);
        endDateView = (TextView) view.findViewById(R.id.end_date_text);
        typeContainer = view.findViewById(R.id.offer_type_container);
        typeImageView = (ImageView) view.findViewById(R.id.offer_type_image);
        typeView = (TextView) view.findViewById(R.id.offer_type_text);
        descriptionClickView = view.findViewById(R.id.description_click);
        descriptionClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreDescriptionClick();
            }
        });
        descriptionView = (HtmlTextView) view.findViewById(R.id.description);
        // The description's line count is known only after layout, so the "more" indicator is
        // recomputed on each layout change instead of in update().
        descriptionView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                updateMoreDescription();
            }
        });
        moreDescriptionView = (TextView) view.findViewById(R.id.more_description_text);
        Button howToUseButton = (Button) view.findViewById(R.id.how_to_use_button);
        howToUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHowToUseClick();
            }
        });
        storeContainerView = view.findViewById(R.id.store_container);
        // The map arrives asynchronously; until onStoreMapReady runs, store changes only update
        // the text views.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.store_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                onStoreMapReady(googleMap);
            }
        });
        storeName = (TextView) view.findViewById(R.id.store_name);
        storeDistance = (TextView) view.findViewById(R.id.store_distance);
        view.findViewById(R.id.store_address_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStoreAddressClick();
            }
        });
        storeAddressView = (TextView) view.findViewById(R.id.store_address);
        storePhoneContainer = view.findViewById(R.id.store_phone_container);
        storePhoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStorePhoneClick();
            }
        });
        storeWebsiteContainer = view.findViewById(R.id.store_website_container);
        storeWebsiteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStoreWebsiteClick();
            }
        });
        storeSelectionButton = (Button) view.findViewById(R.id.other_stores_button);
        storeSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStoreSelectionClick();
            }
        });
        aboutPublisherContainerView = view.findViewById(R.id.about_publisher_container);
        aboutPublisherTitleView = (TextView) view.findViewById(R.id.about_publisher_title);
        aboutPublisherDescriptionView = (HtmlTextView) view.findViewById(R.id.about_publisher_description);
        tosView = view.findViewById(R.id.tos);
        tosView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTosClick();
            }
        });
        useContainerView = view.findViewById(R.id.use_container);
        useView = (Button) useContainerView.findViewById(R.id.use);
        useView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUseClick();
            }
        });
        // update() first shows whatever the arguments provided, then refresh() fetches the current
        // offer; both run on every view creation, including after rotation.
        update();
        refresh();
        // A missing ageRestricted value is treated as false, because unboxing a null Boolean in
        // the next check would throw NullPointerException.
        if (offer != null && offer.ageRestricted == null) {
            offer.ageRestricted = false;
        }
        // The age check uses the offer known at view creation, and it is skipped once the user has
        // confirmed, including after recreation.
        if( offer != null && offer.ageRestricted && !hasAcceptedRestrictedAge ) {
            onRestrictedAge();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the authentication screen started in onUseClick, and success
        // retries the use flow; request code 1 comes from the store selection screen, whose result
        // carries the chosen store as JSON.
        switch (requestCode) {
            case 0:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    onUseClick();
                }
                break;

            case 1:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    onSelectedStore(data);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen view on every resume, not just the first display.
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Offer - Offer details");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_offer, menu);
        // Tints the share icon before its action provider is configured.
        ActionBarIconColorHelper.setColor(menu.findItem(R.id.share), getContext());
        MenuItem shareItem = menu.findItem(R.id.share);
        // The share intent is null until an offer with a URL is known; the item is hidden
        // meanwhile and shown after the post-refresh menu rebuild.
        Intent shareIntent = createShareIntent();
        if (shareIntent != null) {
            ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
            shareActionProvider.setShareIntent(shareIntent);
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    // Only records an analytics event; the share itself is left to the provider.
                    onShareClick();
                    return false;
                }
            });
        } else {
            shareItem.setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the store and the age flag are saved; the offer comes again from the arguments and
        // is fetched again by refresh().
        if (store != null) {
            outState.putString("store", getSelreto().getMoshi().adapter(Store.class).toJson(store));
        }
        outState.putBoolean("restrictedAge", hasAcceptedRestrictedAge);
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        // Pull-to-refresh runs the same refresh(); because offer is then usually non-null, no
        // blocking progress dialog appears.
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        };
    }

    private void onShareClick() {
        getSelreto().getAnalyticsHelper().sendEvent("Offer - Offer details", "Offer", "Share");
    }

    private void onImagePictureClick() {
        // Opens the full-size picture only when the offer has one; the image view does nothing
        // otherwise.
        if (offer != null && offer.imagePicture != null) {
            startActivity(PhotoActivity.createIntent(getContext(), offer.imagePicture.url.toString()));
        }
    }

    private void onMoreDescriptionClick() {
        // Opens the full text only when the description is longer than the line limit, and uses
        // descriptionView as the shared element for the transition.
        if (offer != null && hasMoreDescription()) {
            Bundle optionsBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), descriptionView, getString(R.string.app_transition_fragment_description)).toBundle();
            ActivityCompat.startActivity(getActivity(), DescriptionActivity.createIntent(getContext(), offer.longDescription), optionsBundle);
        }
    }

    private void onHowToUseClick() {
        if (offer != null && offer.extras != null) {
            // The dialog gets its own serialized copy of the offer in its arguments, so the
            // fragment manager can recreate it without this fragment.
            HowToUseDialogFragment dialog = new HowToUseDialogFragment();
            dialog.setArguments(HowToUseDialogFragment.createArguments(getContext(), offer));
            dialog.show(getFragmentManager(), "how_to_use");
        }
    }

    private void onStoreAddressClick() {
        if (store != null) {
            getSelreto().getAnalyticsHelper().sendEvent("Offer - Offer details", "Store", "Itinerary");
            // Hands the store's coordinates and name to the maps helper; the map marker and map
            // clicks also use this path.
            GoogleMapsHelper.open(getContext(), store.location.lat, store.location.lon, store.name);
        }
    }

    private void onStorePhoneClick() {
        if (store != null && store.contact != null && store.contact.phone != null) {
            getSelreto().getAnalyticsHelper().sendEvent("Offer - Offer details", "Store", "Dial");
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + store.contact.phone)));
        }
    }

    private void onStoreWebsiteClick() {
        if (store != null && store.sign != null && store.sign.websiteUrl != null) {
            getSelreto().getAnalyticsHelper().sendEvent("Offer - Offer details", "Store", "Website");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store.sign.websiteUrl.toString())));
        }
    }

    private void onStoreSelectionClick() {
        if (offer != null) {
            // Request code 1 routes the selection result to onSelectedStore.
            startActivityForResult(OfferStoreSelectionActivity.createIntent(getContext(), offer.id), 1);
        }
    }

    /**
     * Replaces the current store with the selected one, even if one was already set, and redraws
     * the store section and map through update(); a parse failure crashes.
     */
    private void onSelectedStore(Intent data) {
        String storeString = data.getStringExtra("store");
        try {
            store = getSelreto().getMoshi().adapter(Store.class).fromJson(storeString);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        update();
    }

    private void onTosClick() {
        if (offer != null && offer.termOfUse != null) {
            startActivity(OfferTOSActivity.createIntent(getContext(), offer.termOfUse));
        }
    }

    /**
     * The use flow needs extras, a result type and isUsable, the same conditions that make the use
     * button visible. When registration is required and the user is not registered, OK opens
     * authentication with request code 0; on success onActivityResult calls this method again and
     * rechecks registration.
     */
    private void onUseClick() {
        if (offer != null && offer.extras != null) {
            if (offer.extras.resultType != null && offer.extras.isUsable) {
                if (offer.extras.usageRegistrationRequired && !getSelreto().getAuthenticationManager().isRegistered()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.fragment_offer_authentication_title);
                    builder.setMessage(getString(R.string.fragment_offer_authentication_message, getString(R.string.app_name_full)));
                    builder.setNeutralButton(R.string.dialog_cancel, null);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(AuthenticationActivity.createIntent(getContext(), false), 0);
                        }
                    });
                    builder.show();
                } else {
                    // BASIC passes the whole offer and the current store to its screen; the other
                    // types pass only the offer id, so those screens load their own data.
                    switch (offer.extras.resultType) {
                        case BASIC:
                            startActivity(OfferUseBasicActivity.createIntent(getContext(), offer, store));
                            break;
                        case URL:
                            startActivity(OfferUseUrlActivity.createIntent(getContext(), offer.id));
                            break;
                        case CASHBACK_RECEIPT:
                            startActivity(OfferUseCashbackReceiptActivity.createIntent(getContext(), offer.id));
                            break;
                        case COUPON:
                            startActivity(OfferUseCouponBasicActivity.createIntent(getContext(), offer.id));
                            break;
                        case CASHBACK_TICKET:
                            startActivity(OfferUseCashbackTicketActivity.createIntent(getContext(), offer.id));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the map, then routes both marker and map taps to the itinerary action; returning true
     * from the marker listener consumes the tap so the map's default marker behaviour does not
     * run. updateStoreMap() draws right away if a store is already known.
     */
    private void onStoreMapReady(GoogleMap googleMap) {
        storeGoogleMap = googleMap;
        storeGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        storeGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                onStoreAddressClick();
                return true;
            }
        });
        storeGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                onStoreAddressClick();
            }
        });
        updateStoreMap();
    }

    /**
     * Runs only from onCreate on first creation, before any API result, so it depends on the offer
     * passed in the arguments.
     */
    private void checkInterstitial() {
        if (offer != null && offer.extras != null && offer.extras.hasInterstitial) {
            startActivity(OfferInterstitialActivity.createIntent(getContext(), offerId));
        }
    }

    /**
     * The swipe spinner always runs, but the modal progress dialog appears only when there is no
     * offer to show yet, for example when the fragment was opened with the id alone.
     */
    private void refresh() {
        setRefreshing(true);

        ProgressDialog progressDialog;
        if (offer == null) {
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.fragment_offer_refreshing_progress_title),
                    getString(R.string.text_please_wait), true);
        } else {
            progressDialog = null;
        }

        // The current position is sent with the request, giving a path like
        // offers/<offerId>?lat=..&lon=..; the request expects status 200.
        Location location = getSelreto().getLocationManager().getLocation();

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url().addPathSegment("offers").addPathSegment(offerId).setQueryParameter("lat",
                Double.toString(location.getLatitude())).setQueryParameter("lon",
                Double.toString(location.getLongitude()));

        builder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Offer>() {
            @Override
            protected void onResult(Api.Result<Offer> result) {
                // The spinner and dialog are cleared before the result is handled, so an error
                // alert from the handler is not hidden behind the progress dialog.
                setRefreshing(false);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                onApiResultRefresh(result);
            }
        });
    }

    /**
     * With no offer to fall back on, the error alert is set to finish the activity; with an
     * existing offer, the error is shown and the old data stays on screen.
     */
    private void onApiResultRefresh(Api.Result<Offer> result) {
        ApiErrorHelper.AlertDialogConfigurator alertDialogConfigurator = null;
        if (offer == null) {
            alertDialogConfigurator = new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(getActivity());
        }
        // handle() returning false is treated as success. The new offer replaces the old one, but
        // the store is filled only when none is set, which keeps the user's selection or restored
        // store.
        if (!ApiErrorHelper.handle(getContext(), result, alertDialogConfigurator)) {
            offer = result.data;
            if (result.data.extras != null && store == null) {
                store = result.data.extras.nearestStore;
            }
            update();
            // Rebuilds the options menu so createShareIntent() sees the new offer and its URL.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Renders every section from the current offer and store; each section is hidden (GONE) and
     * its views cleared when its data is missing. When offer is non-null, offer.publisher is
     * dereferenced without a check.
     */
    @SuppressLint("StringFormatInvalid")
    private void update() {
        Resources res = getResources();
        imageView.setImageAsync(offer != null && offer.imagePicture != null ? offer.imagePicture.url.toString() : null);
        if (offer != null && offer.publisher.getImage() != null) {
            publisherImageView.setVisibility(View.VISIBLE);
            publisherImageView.setImageAsync(offer.publisher.getImage().url.toString());
        } else {
            publisherImageView.setVisibility(View.GONE);
            publisherImageView.setImageAsync(null);
        }
        titleView.setText(offer != null ? offer.shortDescription : null);
        publisherNameView.setText(offer != null ? offer.publisher.getName() : null);
        if (offer != null && offer.extras != null && offer.extras.ribbon != null) {
            ribbonContainer.setVisibility(View.VISIBLE);
            ribbonImageView.setImageAsync(offer.extras.ribbon.imageUrl.toString());
            // Black counts as no colour: a ribbon colour equal to Color.BLACK keeps the layout's
            // default text colour, and any other colour is applied as is.
            ribbonView.setTextColor(offer.extras.ribbon.color.integer != Color.BLACK ? offer.extras.ribbon.color.integer
                    : ribbonTextDefaultColor);
            ribbonView.setText(offer.extras.ribbon.text);
        } else {
            ribbonContainer.setVisibility(View.GONE);
            ribbonImageView.setImageAsync(null);
            ribbonView.setText(null);
        }
        if (offer != null && offer.endAt != null) {
            endDateContainer.setVisibility(View.VISIBLE);
            endDateView.setText(
                    getContext().getString(R.string.item_offer_date, Selreto.get(getContext()).getDateManager().format(offer.endAt)));
        } else {
            endDateContainer.setVisibility(View.GONE);
            endDateView.setText(null);
        }
        if (offer != null && offer.extras != null && offer.extras.resultType != null) {
            typeContainer.setVisibility(View.VISIBLE);
            // Zero means no resource; the two cashback types share one icon and one label.
            int typeImageResId = 0;
            int typeTextResId = 0;
            switch (offer.extras.resultType) {
                case BASIC:
                    typeImageResId = R.drawable.ic_offer_type_basic;
                    typeTextResId = R.string.offer_name_basic;
                    break;
                case URL:
                    typeImageResId = R.drawable.ic_offer_type_url;
                    typeTextResId = R.string.offer_name_url;
                    break;
                case CASHBACK_RECEIPT:
                    typeImageResId = R.drawable.ic_offer_type_cashback;
                    typeTextResId = R.string.offer_name_cashback;
                    break;
                case COUPON:
                    typeImageResId = R.drawable.ic_offer_type_coupon;
                    typeTextResId = R.string.offer_name_coupon;
                    break;
                case CASHBACK_TICKET:
                    typeImageResId = R.drawable.ic_offer_type_cashback;
                    typeTextResId = R.string.offer_name_cashback;
                    break;
            }
            typeImageView.setImageDrawable(typeImageResId != 0 ? ResourcesCompat.getDrawable(res, typeImageResId, null) : null);
            typeView.setText(res.getString(typeTextResId));
        } else {
            typeContainer.setVisibility(View.GONE);
            typeImageView.setImageDrawable(null);
            typeView.setText(null);
        }
        descriptionView.setText(offer != null ? offer.longDescription : null);
        // The tap target for the full description is hidden when the text is empty.
        descriptionClickView.setVisibility(descriptionView.getText().length() > 0 ? View.VISIBLE : View.GONE);

        storeContainerView.setVisibility(store != null ? View.VISIBLE : View.GONE);
        storeName.setText(store != null ? store.name : null);
        if (store != null) {
            // The distance is measured from the location manager's current position to the store,
            // then formatted by DistanceHelper.
            float distance = Selreto.get(getContext()).getLocationManager().getDistance(store.location.lat, store.location.lon);
            String distanceString = DistanceHelper.convertToString(distance, getContext().getResources());
            storeDistance.setText(distanceString);
        } else {
            storeDistance.setText(null);
        }

        // The address string takes street, postal code and city, in that order, from one formatted
        // resource.
        storeAddressView.setText(store != null ? res.getString(R.string.fragment_offer_address, store.address.street,
                store.address.postalCode, store.address.city) : null);
        storePhoneContainer.setVisibility(
                store != null && store.contact != null && store.contact.phone != null ? View.VISIBLE : View.GONE);
        storeWebsiteContainer.setVisibility(store != null && store.sign != null && store.sign.websiteUrl != null ? View.VISIBLE :
                View.GONE);
        // The other-stores button appears only for more than one store; a storeCount of 1 hides
        // it.
        storeSelectionButton.setVisibility(offer != null && offer.extras != null && offer.extras.storeCount > 1 ? View.VISIBLE : View.GONE);

        if (offer != null && offer.publisher.getDescription() != null) {
            aboutPublisherContainerView.setVisibility(View.VISIBLE);
            aboutPublisherTitleView.setText(res.getString(R.string.fragment_offer_about_publisher, offer.publisher.getName()));
            aboutPublisherDescriptionView.setText(offer.publisher.getDescription());
        } else {
            aboutPublisherContainerView.setVisibility(View.GONE);
        }

        tosView.setVisibility(offer != null && offer.termOfUse != null ? View.VISIBLE : View.GONE);
        // Uses the same conditions as the use gate in onUseClick, so a visible button always leads
        // to a handled result type.
        useContainerView.setVisibility(
                offer != null && offer.extras != null && offer.extras.resultType != null && offer.extras.isUsable ? View.VISIBLE
                        : View.GONE);
        useView.setText(offer != null && offer.extras != null ? offer.extras.useButtonText : null);

        // Also redraws the map here, because the map may have been ready before the offer or store
        // arrived.
        updateStoreMap();
    }

    private void onRestrictedAge() {
        showInitAgeDialog();
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; cancel finishes the whole activity,
     * and confirming sets the flag that onSaveInstanceState keeps.
     */
    private void showInitAgeDialog() {

        View dialogView = View.inflate(getContext(), R.layout.dialog_with_title_and_content, null);

        TextView restrictedAgeDescriptionView = (TextView) dialogView.findViewById(R.id.message);
        // The message is upper-cased in code, not in the resource.
        String restrictedAgeDescriptionString = getString(R.string.dialog_offer_restricted_age_message).toUpperCase();
        restrictedAgeDescriptionView.setText(restrictedAgeDescriptionString);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_offer_restricted_age_title);
        builder.setView(dialogView);
        builder.setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.setPositiveButton(R.string.dialog_is_of_age, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hasAcceptedRestrictedAge = true;
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void updateMoreDescription() {
        moreDescriptionView.setVisibility(hasMoreDescription() ? View.VISIBLE : View.GONE);
    }

    /**
     * Compares the rendered line count with an integer resource; with a limit of 4 and text that
     * lays out on 6 lines, the indicator is shown and the tap opens the full text.
     */
    private boolean hasMoreDescription() {
        return descriptionView.getLineCount() > getResources().getInteger(R.integer.fragment_offer_description_max_line);
    }

    /**
     * Does nothing until both the map and a store exist; it clears earlier markers so a store
     * change leaves only one pin, then centres on the store at zoom 13.
     */
    private void updateStoreMap() {
        if (storeGoogleMap != null && store != null) {
            storeGoogleMap.clear();
            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(store.location.lat, store.location.lon);
            markerOptions.position(latLng);
            markerOptions.title(store.name);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapPinHelper.getBitmap(getContext())));
            storeGoogleMap.addMarker(markerOptions);
            storeGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
        }
    }

    /**
     * Returns null when there is no offer URL, which hides the share item; otherwise builds a
     * plain-text send intent whose body holds the short description, the app's Twitter handle and
     * the offer URL.
     */
    private Intent createShareIntent() {
        Intent intent;
        if (offer != null && offer.extras != null && offer.extras.url != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fragment_offer_share_subject, getString(R.string.app_name)));
            intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.fragment_offer_share_text, offer.shortDescription, getString(R.string.app_twitter),
                            offer.extras.url));
        } else {
            intent = null;
        }
        return intent;
    }

    /**
     * Shows a type-specific usage explanation above the offer's own howToUse text. onCreateDialog
     * reads offer without a null check, so the "offer" argument is a precondition.
     */
    public static class HowToUseDialogFragment extends DialogFragment {

        private Offer offer;

        public static Bundle createArguments(Context context, Offer offer) {
            Bundle arguments = new Bundle();
            arguments.putString("offer", Selreto.get(context).getMoshi().adapter(Offer.class).toJson(offer));
            return arguments;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The offer JSON comes from createArguments(); a parse failure becomes an unchecked
            // exception.
            String offerString = getArguments().getString("offer");
            if (offerString != null) {
                try {
                    offer = Selreto.get(getContext()).getMoshi().adapter(Offer.class).fromJson(offerString);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View dialogView = View.inflate(getContext(), R.layout.dialog_offer_how_to_use, null);

            Resources r = getResources();

            TextView howToUseDescriptionView = (TextView) dialogView.findViewById(R.id.how_to_use_description);
            // With no extras or result type, the type explanation is hidden and only the offer's
            // own text is shown; both cashback types reuse the same explanation string.
            if (offer.extras != null && offer.extras.resultType != null) {
                howToUseDescriptionView.setVisibility(View.VISIBLE);
                String howToUseDescriptionString = null;
                switch (offer.extras.resultType) {
                    case BASIC:
                        howToUseDescriptionString = r.getString(R.string.offer_how_to_use_deal);
                        break;
                    case URL:
                        howToUseDescriptionString = r.getString(R.string.offer_how_to_use_url);
                        break;
                    case CASHBACK_RECEIPT:
                        howToUseDescriptionString = r.getString(R.string.offer_how_to_use_cashback);
                        break;
                    case COUPON:
                        howToUseDescriptionString = r.getString(R.string.offer_how_to_use_coupon);
                        break;
                    case CASHBACK_TICKET:
                        howToUseDescriptionString = r.getString(R.string.offer_how_to_use_cashback);
                        break;
                }
                howToUseDescriptionView.setText(howToUseDescriptionString);
            } else {
                howToUseDescriptionView.setVisibility(View.GONE);
            }

            TextView howToUseView = (TextView) dialogView.findViewById(R.id.how_to_use);
            // Shown whether or not a type explanation exists.
            howToUseView.setText(offer.howToUse);

            return new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_offer_how_to_use_title).setView(dialogView)
                    .setPositiveButton(r.getString(R.string.dialog_ok), null).create();
        }
    }
}
