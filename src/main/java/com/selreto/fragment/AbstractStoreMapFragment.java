/*
 * Shows a map with a pin for each store passed as JSON in the arguments, either a single "store"
 * or a "stores" array that createArguments caps at 50. onCreate decodes the stores, and onMapReady
 * installs the click listeners and calls update, which draws the pins. The markers list is kept
 * parallel to stores by index, and an info window click uses that index to find its store for
 * onStoreClick. The camera fits the user's location and all pins, but only once the view has a
 * non-zero size, and a layout listener retries until that first fit has happened.
 */
package com.selreto.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoSupportMapFragment;
import com.selreto.util.MapPinHelper;
import com.selreto.util.Selreto;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractStoreMapFragment extends SelretoSupportMapFragment {
    private List<Store> stores;
    private List<Marker> markers;
    private boolean centerCameraOnLayoutChange;

    private static Bundle createArguments() {
        Bundle arguments = new Bundle();
        return arguments;
    }

    /**
     * Only the first 50 stores are kept. For example, 120 stores give 50 pins. They are serialized
     * as one JSON array.
     */
    protected static Bundle createArguments(Context context, List<Store> stores) {
        if (stores.size() > 50) {
            stores = stores.subList(0, 50);
        }

        Bundle arguments = createArguments();

        String storesJson = Selreto.get(context).getMoshi().adapter(Store[].class).toJson(
                stores.toArray(new Store[stores.size()]));
        arguments.putString("stores", storesJson);

        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stores = new ArrayList<>();

        Bundle arguments = getArguments();

        Moshi moshi = getSelreto().getMoshi();
        try {
            // A single "store" entry takes precedence over "stores". When neither is present, the
            // list stays empty and no pins are drawn.
            String storeJson = arguments.getString("store");
            if (storeJson != null) {
                stores.add(moshi.adapter(Store.class).fromJson(storeJson));
            } else {
                String storesJson = arguments.getString("stores");
                if (storesJson != null) {
                    Store[] storeArray = moshi.adapter(Store[].class).fromJson(storesJson);
                    stores.addAll(Arrays.asList(storeArray));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Filled by update in the same order as stores, so index i of one matches index i of the
        // other.
        markers = new ArrayList<>();

        // Starts true so that the first layout with a real size centres the camera.
        centerCameraOnLayoutChange = true;
    }

    @Override
    protected void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                AbstractStoreMapFragment.this.onMarkerClick();
                return false; // also display info window
            }
        });
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                onMarkerInfoWindowClick(marker);
            }
        });

        // The view may not exist yet, in which case no layout listener is added and only update's
        // own centring is tried.
        View view = getView();
        if (view != null) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (centerCameraOnLayoutChange) {
                        centerCamera();
                    }
                }
            });
        }

        update();
    }

    private void update() {
        // The map and the markers list are cleared together, which keeps the markers aligned with
        // stores by index. One icon is built and shared by all pins.
        if (googleMap != null) {
            googleMap.clear();
            markers.clear();

            Bitmap bitmap = MapPinHelper.getBitmap(getContext());
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            for (Store store : stores) {
                MarkerOptions markerOptions = new MarkerOptions();
                LatLng position = new LatLng(store.location.lat, store.location.lon);
                markerOptions.position(position);
                markerOptions.title(getMarkerTitle(store));
                markerOptions.icon(icon);
                Marker marker = googleMap.addMarker(markerOptions);
                markers.add(marker);
            }

            centerCamera();
        }
    }

    /**
     * Subclasses may override this to change the text of the info window.
     */
    protected String getMarkerTitle(Store store) {
        return store.name;
    }

    private void centerCamera() {
        // Skipped while the view has zero width or height, because a bounds update with padding
        // needs a map that has been laid out. The flag is cleared on the first fit, so later
        // layout changes do not move the camera again.
        if (googleMap != null && getView() != null && !(getView().getWidth() == 0 || getView().getHeight() == 0)) {
            centerCameraOnLayoutChange = false;

            LatLngBounds.Builder latLngBoundsBuilder = LatLngBounds.builder();
            // The user's location is read without a null check and is always part of the bounds,
            // so with no markers the camera fits that single point.
            Location location = getSelreto().getLocationManager().getLocation();
            latLngBoundsBuilder.include(
                    new LatLng(
                            location.getLatitude(),
                            location.getLongitude()));
            for (Marker marker : markers) {
                latLngBoundsBuilder.include(marker.getPosition());
            }
            LatLngBounds bounds = latLngBoundsBuilder.build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.map_marker_padding));
            googleMap.moveCamera(cameraUpdate);
        }
    }

    private void onMarkerClick() {
        getSelreto().getAnalyticsHelper().sendEvent(getAnalyticsName(), "Map", "Pinpoint click");
    }

    private void onMarkerInfoWindowClick(Marker marker) {
        // Relies on the parallel lists. A marker not in the list gives -1, and the size check
        // guards against a mismatch.
        int index = markers.indexOf(marker);
        if (index != -1 && index < stores.size()) {
            Store store = stores.get(index);
            onStoreClick(store);
        }
    }


    protected abstract String getAnalyticsName();
    protected abstract void onStoreClick(Store store);
}
