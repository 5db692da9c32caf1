/*
 * Lets the user pick a location by tapping the map, searching a place name, or going back to the
 * device's own position. Map taps and searches go through the geocoder and then to useAddress.
 * useAddress stores the manual location in the shared LocationManager and turns automatic location
 * off; useMyLocation turns it back on. Only one geocoder request is kept in geocoderRequest, and a
 * new one cancels the old. Map listeners are installed only once onMapReady has run, and every map
 * action checks that googleMap is non-null first.
 */
package com.selreto.fragment;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoSupportMapFragment;
import com.selreto.util.AddressHelper;
import com.selreto.util.GeocoderManager;
import com.selreto.util.LocationManager;
import com.selreto.util.MapPinHelper;

import java.util.List;

public class LocationChangeFragment extends SelretoSupportMapFragment {
	/**
	 * The single pending geocoder lookup, or null. It is cancelled before a new lookup starts and
	 * on destroy, so a late result cannot overwrite a newer choice.
	 */
	private GeocoderManager.Request geocoderRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the search field appears in the action
		// bar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(),
				"Location - Change location");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops any lookup still running so its callback does not touch a destroyed fragment.
		tryCancelGeocoderRequest();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_location_change, menu);

		MenuItem searchMenuItem = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		// Keeps the search field expanded, so the user can type without first tapping an icon.
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				// Clearing focus hides the keyboard after submit, so the dialog or map result
				// stays visible.
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default SearchView handling; lookups run
				// only on submit.
				return false;
			}
		});
	}

	@Override
	protected void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);

		googleMap
				.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					@Override
					public boolean onMyLocationButtonClick() {
						useMyLocation();
						// Returning false keeps the map's default behaviour, which moves the
						// camera to the device position, after the automatic location is switched
						// back on.
						return false;
					}
				});

		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				useLocationOnMap(point);
			}
		});

		// Shows the last known location first, so the map opens on the position currently in use.
		showCurrentLocation();
	}

	private void tryCancelGeocoderRequest() {
		if (geocoderRequest != null) {
			geocoderRequest.cancel();
			geocoderRequest = null;
		}
	}

	private void showCurrentLocation() {
		if (googleMap != null) {
			Location location = getSelreto().getLocationManager().getLocation();

			// Removes any earlier pin, so only one marker is ever on the map.
			googleMap.clear();
			MarkerOptions markerOptions = new MarkerOptions();
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			markerOptions.position(latLng);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapPinHelper
					.getBitmap(getContext())));
			googleMap.addMarker(markerOptions);

			// Zoom 15 is street level, the same zoom useAddress uses when an address has a street.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		}
	}

	private void useLocationOnMap(LatLng latLng) {
		if (googleMap != null) {
			// The pin goes down at once at the tapped point; the geocoder result later replaces it
			// with a titled pin at the address coordinates.
			googleMap.clear();
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapPinHelper
					.getBitmap(getContext())));
			googleMap.addMarker(markerOptions);

			setRefreshing(true);

			// Cancelling first means a quick second tap drops the first lookup's result.
			tryCancelGeocoderRequest();

			geocoderRequest = getSelreto()
					.getGeocoderManager()
					.getFromLocation(new GeocoderManager.ResultReceiver() {
						@Override
						public void onGeocoderResult(GeocoderManager.Request request,
								List<Address> addresses) {
							setRefreshing(false);

							// Only the first of the at most one requested address is used; with no
							// result the untitled pin stays and the stored location is not
							// changed.
							if (addresses != null && !addresses.isEmpty()) {
								Address address = addresses.get(0);
								useAddress(address);
							}
						}
					}, latLng.latitude, latLng.longitude, 1);
		}
	}

	/**
	 * Asks the geocoder for up to 20 matches for the typed text; the match count picks the
	 * outcome.
	 */
	private void search(String query) {
		tryCancelGeocoderRequest();
		setRefreshing(true);
		geocoderRequest = getSelreto().getGeocoderManager().getFromLocationName(
				new GeocoderManager.ResultReceiver() {
					@Override
					public void onGeocoderResult(GeocoderManager.Request request,
							final List<Address> addresses) {
						setRefreshing(false);

						if (addresses != null) {
							int addressesCount = addresses.size();
							// With zero matches a dialog is shown; with one match it is applied
							// directly; with two or more the user picks one from a list.
							if (addressesCount == 0) {
								AlertDialog.Builder builder =
										new AlertDialog.Builder(getContext());
								builder.setMessage(
										R.string.fragment_location_change_search_no_result);
								builder.setPositiveButton(R.string.dialog_ok, null);
								builder.show();
							} else if (addressesCount == 1) {
								useAddress(addresses.get(0));
							} else {
								AlertDialog.Builder builder =
										new AlertDialog.Builder(getContext());
								// The adapter reads the final addresses list, so the row count and
								// the rows come from that same result.
								builder.setAdapter(new BaseAdapter() {
									public View getView(int position, View convertView,
											ViewGroup parent) {
										// Reuses a recycled row when the list supplies one, and
										// only inflates a new row when it does not.
										if (convertView == null) {
											convertView = getActivity().getLayoutInflater()
													.inflate(android.R.layout.simple_list_item_1,
															null);
										}

										TextView text = (TextView) convertView;

										Address address = addresses.get(position);
										text.setText(AddressHelper.toStringLines(address));

										return convertView;
									}

									public long getItemId(int position) {
										return position;
									}

									public Object getItem(int position) {
										return addresses.get(position);
									}

									public int getCount() {
										return addresses.size();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Bounds check so that only an index inside the list is
										// used; any other value is ignored.
										if (which >= 0 && which < addresses.size()) {
											useAddress(addresses.get(which));
										}
									}
								});
								builder.show();
							}
						}
					}
				}, query, 20);

		// Sent as soon as the search starts, whatever the number of results.
		getSelreto().getAnalyticsHelper()
				.sendEvent("Location - Change location", "Location change", "Manual");
	}

	private void useAddress(Address address) {
		if (googleMap != null) {
			// Builds a Location from the address coordinates alone; accuracy 0 is set because this
			// position comes from an address and not from a sensor.
			Location location = new Location("");
			location.setLatitude(address.getLatitude());
			location.setLongitude(address.getLongitude());
			location.setAccuracy(0);

			String locationName = AddressHelper.toStringLines(address);

			LocationManager locationManager = getSelreto().getLocationManager();
			locationManager.setManualLocation(location, locationName);
			// Automatic location is turned off after the manual one is stored, so the chosen
			// address stays in use until useMyLocation turns it back on.
			locationManager.setAutomaticLocationEnabled(false);

			googleMap.clear();
			MarkerOptions markerOptions = new MarkerOptions();
			LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
			markerOptions.position(latLng);
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapPinHelper
					.getBitmap(getContext())));
			markerOptions.title(locationName);
			googleMap.addMarker(markerOptions);

			// The zoom depends on the most detailed part of the address: with a street 15, else a
			// locality 12, else a sub-admin area 10, else an admin area 8, else 3. For example, a
			// city-only match with a locality but no street gives 12.
			int zoom = 3;
			if (address.getThoroughfare() != null) {
				zoom = 15;
			} else if (address.getLocality() != null) {
				zoom = 12;
			} else if (address.getSubAdminArea() != null) {
				zoom = 10;
			} else if (address.getAdminArea() != null) {
				zoom = 8;
			}

			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

			Toast.makeText(getContext(), getString(R.string.fragment_location_change_new,
					locationName), Toast.LENGTH_LONG).show();
		}
	}

	private void useMyLocation() {
		if (googleMap != null) {
			LocationManager locationManager = getSelreto().getLocationManager();
			locationManager.setAutomaticLocationEnabled(true);
			locationManager.requestAutomaticLocation();

			// Clears the manual pin; no new marker is added, since the map's own my-location layer
			// shows the device position.
			googleMap.clear();
			Toast.makeText(getContext(), R.string.fragment_location_change_current_used,
					Toast.LENGTH_LONG).show();

			getSelreto().getAnalyticsHelper()
					.sendEvent("Location - Change location", "Location change", "Auto");
		}
	}
}
