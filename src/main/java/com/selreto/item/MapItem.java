/*
 * List header cell that shows a small map centred on a location and sends taps on the cell or the
 * map to one listener. The map loads asynchronously, so the GoogleMap from the ready callback and
 * the location from update can arrive in either order. Each stores its value and calls updateMap,
 * which acts only once both are present.
 */
package com.selreto.item;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.selreto.client.R;
import com.selreto.util.AdapterItem;

/**
 * Header cell with a small map around the given location. Any tap on it goes to the listener.
 */
public class MapItem extends AdapterItem {
  public interface Listener {
    void onClick();
  }

  private final Listener listener;
  private GoogleMap      googleMap;
  private Location       location;

  public MapItem(final Context context, final ViewGroup parent, final Listener listener) {
    super(context, R.layout.item_map, parent);
    this.listener = listener;
    getView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onClick();
      }
    });
    final MapView mapView = findViewById(R.id.map);
    // The MapView needs onCreate before it can load; null passes no saved state.
    mapView.onCreate(null);
    mapView.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        onItemMapReady(googleMap);
      }
    });
  }

  private void onItemMapReady(final GoogleMap googleMap) {
    this.googleMap = googleMap;
    // MAP_TYPE_NONE keeps the map blank until a location is known; updateMap then switches it to
    // normal tiles.
    googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
    googleMap.getUiSettings().setMapToolbarEnabled(false);
    // Taps on the map itself reach the listener through this map click listener, besides the
    // cell's own click listener.
    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        listener.onClick();
      }
    });
    updateMap();
  }

  public void update(final Location location) {
    this.location = location;
    updateMap();
  }

  private void updateMap() {
    // Until both the map and a location are set this does nothing; the later of the two calls
    // moves the camera.
    if (googleMap != null && location != null) {
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13));
      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
  }
}
