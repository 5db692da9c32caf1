/*
 * Base for Google Map fragments that shares the same delegate for refresh state and request
 * cancelling. When the view is created, it asks for the map asynchronously and routes the ready
 * callback to an overridable onMapReady. That method stores the map and turns on the my-location
 * layer only when fine or coarse location permission has been granted.
 */
package com.selreto.fragment.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.selreto.util.Selreto;

public abstract class SelretoSupportMapFragment extends SupportMapFragment implements SelretoFragmentDelegate.Callback {

    private final SelretoFragmentDelegate selretoFragmentDelegate;

    public SelretoSupportMapFragment() {
        selretoFragmentDelegate = new SelretoFragmentDelegate(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map arrives later through the callback, so googleMap stays null until onMapReady has
        // run.
        getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                SelretoSupportMapFragment.this.onMapReady(googleMap);
            }
        });
        // The delegate looks for a swipe layout and an empty view in the map's own view, and
        // either may be absent.
        selretoFragmentDelegate.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        selretoFragmentDelegate.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selretoFragmentDelegate.onDetach();
    }

    //
    // Callback methods (void)
    //

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        // Returning null leaves swipe refresh disabled unless a subclass overrides this.
        return null;
    }

    //
    // Helpers
    //

    public Selreto getSelreto() {
        return selretoFragmentDelegate.getSelreto();
    }

    protected void setRefreshing(boolean refreshing) {
        selretoFragmentDelegate.setRefreshing(refreshing);
    }

    //
    // Google Map callback
    //

    protected GoogleMap googleMap = null;

    /**
     * Subclasses that override this should call super, or googleMap is never set and the location
     * layer stays off.
     */
    protected void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        boolean fineAccess = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseAccess = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough; with neither granted the location layer is left off.
        if (fineAccess || coarseAccess) {
            googleMap.setMyLocationEnabled(true);
        }
    }
}
