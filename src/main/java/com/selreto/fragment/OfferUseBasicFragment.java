/*
 * Marks an offer as used in its basic mode and shows the offer's short description and usage
 * instructions, plus a map marker for the store when one was given. The offer and the optional
 * store travel through the arguments as Moshi JSON and are parsed in onCreate. Each onResume posts
 * the current location to offers/{id}/use/basic behind a progress dialog. Because the map arrives
 * asynchronously, both update and onMapReady call updateMap, which does nothing until the map is
 * set; tapping the marker's info window opens the store.
 */
package com.selreto.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.activity.StoreActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Offer;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.MapPinHelper;
import com.selreto.util.Selreto;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.FormBody;

public class OfferUseBasicFragment extends SelretoFragment
{
	/**
	 * The store may be null; then no "store" key is written, and onCreate leaves the store field
	 * null.
	 */
	public static Bundle createArguments(Context context, Offer offer, Store store)
	{
		Bundle result = new Bundle();
		Moshi moshi = Selreto.get(context).getMoshi();
		result.putString("offer", moshi.adapter(Offer.class).toJson(offer));
		if (store != null)
		{
			result.putString("store", moshi.adapter(Store.class).toJson(store));
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		Moshi moshi = getSelreto().getMoshi();
		String offerString = arguments.getString("offer");
		// Missing offer arguments are treated as fatal, since every part of the screen needs the
		// offer.
		if (offerString == null)
		{
			throw new RuntimeException("Offer is null");
		}
		try
		{
			this.offer = moshi.adapter(Offer.class).fromJson(offerString);
		}
		catch (IOException e)
		{
			// Parse failures are rethrown unchecked, because onCreate cannot declare IOException.
			throw new RuntimeException(e);
		}
		String storeString = arguments.getString("store");
		if (storeString != null)
		{
			try
			{
				this.store = moshi.adapter(Store.class).fromJson(storeString);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_offer_use_basic, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.shortDescriptionView = (TextView) view.findViewById(R.id.short_description);
		this.howToUseView = (TextView) view.findViewById(R.id.how_to_use);
		((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				OfferUseBasicFragment.this.onMapReady(googleMap);
			}
		});
		update();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Offer - Use basic");
		// use runs on every resume, so coming back to this screen posts the use request again.
		use();
	}

	private void onMapReady(GoogleMap googleMap)
	{
		this.googleMap = googleMap;
		// The my-location layer is switched on only when either location permission is granted,
		// since the map requires one of them for it.
		boolean fine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarse = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (fine || coarse)
		{
			this.googleMap.setMyLocationEnabled(true);
		}
		this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
		{
			@Override
			public void onInfoWindowClick(Marker marker)
			{
				OfferUseBasicFragment.this.onMarkerInfoWindowClick();
			}
		});
		updateMap();
	}

	private void use()
	{
		// The dialog is indeterminate and is dismissed only in the request callback.
		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.offer_use_progress_title), getString(R.string.text_please_wait), true);
		Location location = getSelreto().getLocationManager().getLocation();
		Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
		// Builds the path offers/{offer id}/use/basic.
		builder.url().addPathSegment("offers").addPathSegment(this.offer.id).addPathSegment("use").addPathSegment("basic");
		// Unlike the list screens, the location is sent as a POST form body with lat and lon
		// fields.
		builder.request().post(new FormBody.Builder().add("lat", Double.toString(location.getLatitude())).add("lon", Double.toString(location.getLongitude())).build());
		// Success is expected as 204 No Content, so the call carries no result body (Void).
		builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_NO_CONTENT).build().execute(new Api.Callback<Void>()
		{
			@Override
			protected void onResult(Api.Result<Void> result)
			{
				progressDialog.dismiss();
				// The result, success or error, is passed to ApiErrorHelper with a configurator
				// built from the activity; nothing else is done on success.
				ApiErrorHelper.handle(OfferUseBasicFragment.this.getContext(), result, new ApiErrorHelper.ActivityFinishAlertDialogConfigurator(OfferUseBasicFragment.this.getActivity()));
			}
		});
	}

	private void update()
	{
		this.shortDescriptionView.setText(this.offer.shortDescription);
		this.howToUseView.setText(this.offer.howToUse);
		updateMap();
	}

	private void updateMap()
	{
		if (this.googleMap != null)
		{
			// The map is cleared first so that repeated calls do not stack duplicate markers.
			this.googleMap.clear();
			if (this.store != null)
			{
				MarkerOptions markerOptions = new MarkerOptions();
				LatLng position = new LatLng(this.store.location.lat, this.store.location.lon);
				markerOptions.position(position);
				markerOptions.title(this.store.name);
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapPinHelper.getBitmap(getContext())));
				this.googleMap.addMarker(markerOptions);
				// The camera centers on the store at zoom level 16.
				this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
			}
		}
	}

	private void onMarkerInfoWindowClick()
	{
		onStoreClick();
	}

	/**
	 * Without a store there is nothing to open, so the tap is ignored.
	 */
	private void onStoreClick()
	{
		if (this.store != null)
		{
			startActivity(StoreActivity.createIntent(getContext(), this.store));
		}
	}

	private Offer offer;
	private Store store;
	/**
	 * Null until onMapReady runs; updateMap checks this before touching the map.
	 */
	private GoogleMap googleMap;
	private TextView shortDescriptionView;
	private TextView howToUseView;
}
