/*
 * Shows one store's details as a single list row that combines a small map with a pin, the name,
 * the distance, the address, optional phone and website links, a shortened description and a
 * photo. The store may arrive as JSON in the arguments so the row can show at once. Each view
 * creation and each swipe calls refresh(), which fetches the store from a URL that the subclass
 * builds, replaces the field and notifies the adapter. The row's StoreInformationItem sends its
 * clicks back through a listener to the fragment's private handlers, which check the fields they
 * need before opening the dialer, browser, maps, description or photo screen. Subclasses supply
 * the adapter, the analytics name and the URL path.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.activity.DescriptionActivity;
import com.selreto.activity.PhotoActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.AsyncImageView;
import com.selreto.util.DistanceHelper;
import com.selreto.util.GoogleMapsHelper;
import com.selreto.util.HtmlTextView;
import com.selreto.util.MapPinHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;

import java.io.IOException;

import okhttp3.HttpUrl;

public abstract class AbstractStoreFragment extends SelretoListFragment {
    protected String storeId;
    protected Store store;

    protected AbstractStoreAdapter adapter;

    /**
     * With only an id the list stays empty (zero rows) until the first refresh returns a store.
     */
    public static Bundle createArguments(String storeId) {
        Bundle arguments = new Bundle();
        arguments.putString("id", storeId);
        return arguments;
    }

    /**
     * Also stores the whole store as JSON, using the app's Moshi adapter, so onCreate can restore
     * it and the row shows before the network answers. store.id is read first, so store must not
     * be null.
     */
    public static Bundle createArguments(Context context, Store store) {
        Bundle arguments = createArguments(store.id);

        String storeJson = Selreto.get(context).getMoshi().adapter(Store.class).toJson(store);
        arguments.putString("store", storeJson);

        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read without a null check, so the fragment must be created with one of the
        // createArguments bundles.
        Bundle arguments = getArguments();
        storeId = arguments.getString("id");

        String storeJson = arguments.getString("store");
        // Without "store" the field stays null until refresh delivers one.
        if (storeJson != null) {
            try {
                store = getSelreto().getMoshi().adapter(Store.class).fromJson(storeJson);
            } catch (IOException e) {
                // Malformed JSON is rethrown unchecked and fails the fragment's creation instead
                // of showing an empty screen.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();

        Resources resources = getResources();

        // The adapter is created before it is set and before it is used as the click listener
        // below, on every view creation.
        adapter = createAdapter();
        setListAdapter(adapter);

        // With the padding and clipToPadding off, the rows scroll through the border area instead
        // of being cut at it.
        int padding = resources.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(padding, padding, padding, padding);
        listView.setClipToPadding(false);

        // A transparent divider with a set height acts as vertical spacing between rows.
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));

        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);

        listView.setDrawSelectorOnTop(true);

        // The adapter also serves as the item click listener.
        listView.setOnItemClickListener(adapter);

        // This runs even when a store came from the arguments, so the passed copy is replaced by
        // fresh server data.
        refresh();
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        // Pulling to refresh runs the same refresh as the first load.
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        };
    }

    /**
     * Shows the spinner, lets the subclass fill in the URL path, tags the call with this fragment
     * and accepts only status 200.
     */
    protected void refresh() {
        setRefreshing(true);

        final Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        // builder.url() is the URL builder that the call is later built from, so segments appended
        // by the subclass end up in the request.
        buildApiUrlRefreshStore(builder.url());
        builder
                .tag(this)
                .expectedStatusCode(200)
                .build()
                .execute(new Api.Callback<Store>() {
                    @Override
                    protected void onResult(Api.Result<Store> result) {
                        // The spinner is stopped before the result is examined, so it also stops
                        // on errors.
                        setRefreshing(false);
                        onApiResultStore(result);
                    }
                });
    }

    private void onApiResultStore(Api.Result<Store> result) {
        // When the helper reports that it handled the result as an error, the earlier store and
        // row stay as they were.
        if (ApiErrorHelper.handle(getContext(), result)) {
            return;
        }

        // Once store is non-null, getRowCount returns 1, so notifying the adapter makes the row
        // appear or rebind.
        store = result.data;
        adapter.notifyDataSetChanged();
    }


    protected abstract String getAnalyticsName();
    protected abstract void buildApiUrlRefreshStore(HttpUrl.Builder urlBuilder);


    /**
     * Only store is checked here; store.location is read directly and must be present.
     */
    private void onStoreAddressClick() {
        if (store != null) {
            getSelreto().getAnalyticsHelper().sendEvent(getAnalyticsName(), "Store", "Itinerary");
            GoogleMapsHelper.open(getContext(), store.location.lat, store.location.lon, store.name);
        }
    }

    /**
     * Needs both contact and phone. ACTION_DIAL opens the dialer with the number filled in and
     * does not place the call.
     */
    private void onStorePhoneClick() {
        if (store != null && store.contact != null && store.contact.phone != null) {
            getSelreto().getAnalyticsHelper().sendEvent(getAnalyticsName(), "Store", "Dial");
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + store.contact.phone)));
        }
    }

    private void onStoreWebsiteClick() {
        // The intent is built from the URL's string form, so a browser or another handler of that
        // scheme opens it.
        if (store != null && store.sign != null && store.sign.websiteUrl != null) {
            getSelreto().getAnalyticsHelper().sendEvent(getAnalyticsName(), "Store", "Open website");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store.sign.websiteUrl.toString())));
        }
    }

    /**
     * The tapped description view is the shared element of a scene transition, named by a string
     * resource, into DescriptionActivity, which receives the description text.
     */
    private void onStoreDescriptionClick(View fromView) {
        if (store != null && store.description != null) {
            Bundle transitionBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    getActivity(),
                    fromView,
                    getContext().getResources().getString(R.string.app_transition_fragment_description))
                    .toBundle();
            ActivityCompat.startActivity(
                    getActivity(),
                    DescriptionActivity.createIntent(getContext(), store.description),
                    transitionBundle);
        }
    }

    /**
     * Opens PhotoActivity with the picture URL as a string.
     */
    private void onStoreImageClick() {
        if (store != null && store.imagePicture != null) {
            startActivity(PhotoActivity.createIntent(
                    getContext(),
                    store.imagePicture.url.toString()));
        }
    }

    protected abstract AbstractStoreAdapter createAdapter();

    /**
     * One section with at most one row, which is the store information. Subclasses build on this.
     */
    protected abstract class AbstractStoreAdapter extends SectionListAdapter {
        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case 0:
                    // For example, before the first response with only an id passed, store is null
                    // and this returns 0, so getView is not asked for a row.
                    return (store != null) ? 1 : 0;
            }

            return 0;
        }

        @Override
        public View getView(int section, int row, View view, ViewGroup parent) {
            switch (section) {
                case 0:
                    return getViewStoreInformation(view, parent);
            }

            // Sections other than 0 hand back the recycled view unchanged.
            return view;
        }

        /**
         * A new item is created for a fresh view, while a recycled view yields its attached item
         * through AdapterItem.getItem. The listener forwards each click to the fragment, whose
         * handlers check the current store again.
         */
        private View getViewStoreInformation(View view, ViewGroup parent) {
            StoreInformationItem item;
            if (view == null) {
                item = new StoreInformationItem(getActivity(), parent, new StoreInformationItem.Listener() {
                    @Override
                    public void onStoreAddressClick() {
                        AbstractStoreFragment.this.onStoreAddressClick();
                    }

                    @Override
                    public void onStorePhoneClick() {
                        AbstractStoreFragment.this.onStorePhoneClick();
                    }

                    @Override
                    public void onStoreWebsiteClick() {
                        AbstractStoreFragment.this.onStoreWebsiteClick();
                    }

                    @Override
                    public void onStoreDescriptionClick(View view) {
                        AbstractStoreFragment.this.onStoreDescriptionClick(view);
                    }

                    @Override
                    public void onStoreImageClick() {
                        AbstractStoreFragment.this.onStoreImageClick();
                    }
                });
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }

            // The item is bound only when a store exists, which matches getRowCount.
            if (store != null) {
                item.update(store);
            }

            return view;
        }
    }

    /**
     * Holds the views of one store row and its own map, and rebinds them in update when the list
     * recycles the row.
     */
    private static class StoreInformationItem extends AdapterItem {
        public interface Listener {
            void onStoreAddressClick();
            void onStorePhoneClick();
            void onStoreWebsiteClick();
            void onStoreDescriptionClick(View view);
            void onStoreImageClick();
        }

        private final Listener listener;

        private final MapView mapView;
        private GoogleMap googleMap;
        private final TextView nameView;
        private final TextView distanceView;
        private final TextView addressView;
        private final View phoneContainer;
        private final View websiteContainer;
        private final View descriptionContainer;
        private final HtmlTextView descriptionView;
        private final TextView moreDescriptionView;
        private final View imageContainer;
        private final AsyncImageView imageView;

        /**
         * The store last bound, or null after the row was scrapped. updateMap draws nothing while
         * it is null.
         */
        private Store store;

        public StoreInformationItem(Context context, ViewGroup parent, Listener listener) {
            super(context, R.layout.item_store_information, parent);

            this.listener = listener;

            mapView = (MapView) findViewById(R.id.map);
            // MapView must receive onCreate before the map is requested. The bundle is null
            // because a list row has no saved state.
            mapView.onCreate(null);
            // The map arrives later and update may run before or after it, so both onStoreMapReady
            // and update call updateMap.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    onStoreMapReady(googleMap);
                }
            });

            nameView = (TextView) findViewById(R.id.name);
            distanceView = (TextView) findViewById(R.id.distance);
            findViewById(R.id.itinerary).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStoreAddressClick();
                }
            });

            findViewById(R.id.address_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStoreAddressClick();
                }
            });
            addressView = (TextView) findViewById(R.id.address);
            phoneContainer = findViewById(R.id.phone_container);
            phoneContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStorePhoneClick();
                }
            });
            websiteContainer = findViewById(R.id.website_container);
            websiteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStoreWebsiteClick();
                }
            });

            descriptionContainer = findViewById(R.id.description_container);
            descriptionView = (HtmlTextView) findViewById(R.id.description);
            // The line count is only known after layout, so the "more" indicator is worked out
            // again on every layout change.
            descriptionView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateMoreDescription();
                }
            });
            moreDescriptionView = (TextView) findViewById(R.id.more_description);
            // The whole description area is clickable, but the click goes on only when the text is
            // cut short.
            findViewById(R.id.description_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDescriptionButtonClick();
                }
            });

            imageContainer = findViewById(R.id.image_container);
            imageView = (AsyncImageView) findViewById(R.id.image);
        }

        private void onStoreMapReady(GoogleMap googleMap) {
            this.googleMap = googleMap;

            // The map type is NONE so that no tiles show until updateMap has placed the marker and
            // switches to NORMAL.
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    listener.onStoreAddressClick();
                    // Returning true consumes the click, so the default info window and camera
                    // move do not happen, and the click only opens the itinerary.
                    return true;
                }
            });
            this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    listener.onStoreAddressClick();
                }
            });

            updateMap();
        }

        @Override
        public void onViewMovedToScrapHeap() {
            super.onViewMovedToScrapHeap();

            this.store = null;
            if (googleMap != null) {
                googleMap.clear();
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            }
            imageView.setImageAsync(null);
        }

        /**
         * store.location and store.address are read without checks and must be present. Phone,
         * website, description and picture are optional and their sections are hidden when
         * missing.
         */
        public void update(Store store) {
            this.store = store;

            updateMap();

            nameView.setText(store.name);
            // The distance from the app's location manager to the store is turned into display
            // text by DistanceHelper.
            distanceView.setText(
                    DistanceHelper.convertToString(
                            Selreto.get(getContext())
                                    .getLocationManager()
                                    .getDistance(store.location.lat, store.location.lon),
                            getContext().getResources()));
            addressView.setText(getContext().getResources().getString(
                    R.string.fragment_store_address,
                    store.address.street,
                    store.address.postalCode,
                    store.address.city));

            phoneContainer.setVisibility((store.contact != null && store.contact.phone != null) ? View.VISIBLE : View.GONE);
            websiteContainer.setVisibility((store.sign != null && store.sign.websiteUrl != null) ? View.VISIBLE : View.GONE);

            descriptionContainer.setVisibility((store.description != null) ? View.VISIBLE : View.GONE);
            descriptionView.setText(store.description);

            imageContainer.setVisibility((store.imagePicture != null) ? View.VISIBLE : View.GONE);
            // Passing null when there is no picture clears any image left from an earlier bind.
            imageView.setImageAsync((store.imagePicture != null) ? store.imagePicture.url.toString() : null);
            // The click listener is set again on every bind.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStoreImageClick();
                }
            });
        }

        /**
         * Does nothing until both the map and the store are available. It clears the earlier
         * marker, adds one pin and centres on it at zoom 13.
         */
        private void updateMap() {
            if (googleMap != null && store != null) {
                googleMap.clear();
                MarkerOptions markerOptions = new MarkerOptions();
                LatLng position = new LatLng(store.location.lat, store.location.lon);
                markerOptions.position(position);
                markerOptions.title(store.name);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapPinHelper.getBitmap(getContext())));
                googleMap.addMarker(markerOptions);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13));

                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

        private void updateMoreDescription() {
            moreDescriptionView.setVisibility(hasMoreDescription() ? View.VISIBLE : View.GONE);
        }

        /**
         * Compares the laid-out line count with a maximum from resources. For example, 5 lines
         * against a maximum of 3 gives true, which shows "more" and lets a click open the full
         * description.
         */
        private boolean hasMoreDescription() {
            int lineCount = descriptionView.getLineCount();
            int maxlines = getContext().getResources().getInteger(R.integer.item_store_information_description_max_line);
            return (lineCount > maxlines);
        }

        public void onDescriptionButtonClick() {
            if (hasMoreDescription()) {
                listener.onStoreDescriptionClick(descriptionView);
            }
        }
    }
}
