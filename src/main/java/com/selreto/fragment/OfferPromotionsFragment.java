/*
 * Shows a list of promoted offers fetched for the device's current location, headed by a row that
 * opens the universes screen. onViewCreated sets up the list and starts the first refresh. refresh
 * records the location it used and calls offers/promotions with lat/lon. onApiResult then replaces
 * the offer list and notifies the adapter. While the fragment is resumed, a location listener
 * compares the stored location with the current one and refreshes on a significant change, while
 * the search and wallet action-bar items route to other activities.
 */
package com.selreto.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selreto.activity.OfferActivity;
import com.selreto.activity.SearchOffersActivity;
import com.selreto.activity.UniversesActivity;
import com.selreto.activity.WalletActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Offer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.item.OfferItem;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.CommandHelper;
import com.selreto.util.LocationManager;
import com.selreto.util.SectionListAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class OfferPromotionsFragment extends SelretoListFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stays null until refresh stores the location a request was made for; checkLocationChange
		// compares the current location against this value.
		this.location = null;
		this.offers = new ArrayList<Offer>();
		// Created once so that the same instance can be registered in onResume and unregistered in
		// onPause.
		this.locationListener = new LocationManager.Listener()
		{
			@Override
			public void onLocationChanged()
			{
				checkLocationChange();
			}
		};
		// Without this the fragment's onCreateOptionsMenu would not be called, so the search and
		// wallet items would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Resources resources = getResources();
		ListView listView = getListView();
		// Transparent dividers sized to the vertical grid spacing act as plain gaps between rows.
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
		int padding = resources.getDimensionPixelSize(R.dimen.screen_border);
		listView.setPadding(padding, padding, padding, padding);
		// With clipping off, rows scroll through the padding instead of being cut at its edge.
		listView.setClipToPadding(false);
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setDrawSelectorOnTop(true);
		// The adapter is also the click listener, so it can map a clicked position back to its
		// section and row.
		this.adapter = new OfferPromotionsAdapter();
		setListAdapter(this.adapter);
		getEmptyLoadingView().setEmptyMessage(R.string.fragment_offer_promotions_empty);
		listView.setOnItemClickListener(this.adapter);
		refresh();
	}

	@Override
	public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener()
	{
		return new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refresh();
			}
		};
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registering and then checking at once means a move made while the fragment was paused
		// still triggers a refresh.
		getSelreto().getLocationManager().registerListener(this.locationListener);
		checkLocationChange();
		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Home - Best offers");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering here stops location callbacks, and the refreshes they start, while the
		// fragment is not resumed.
		getSelreto().getLocationManager().unregisterListener(this.locationListener);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_offer_promotions, menu);
		final MenuItem searchMenuItem = menu.findItem(R.id.search);
		ActionBarIconColorHelper.setColor(searchMenuItem, getContext());
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSearchClick();
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				onSearchQueryTextSubmit(query);
				// The search field is collapsed once the query has been handed off, and returning
				// true marks the submit as handled.
				MenuItemCompat.collapseActionView(searchMenuItem);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Returning false leaves text changes to SearchView's default handling; nothing is
				// searched while typing.
				return false;
			}
		});
		ActionBarIconColorHelper.setColor(menu.findItem(R.id.wallet), getContext());
	}

	private void onSearchClick()
	{
		getSelreto().getAnalyticsHelper().sendEvent("Home - Best offers", "Search", "Click");
	}

	private void onSearchQueryTextSubmit(String query)
	{
		// A true result from CommandHelper means the query was consumed as a command, so the
		// search screen opens only for other text.
		if (!CommandHelper.handle(getActivity(), query))
		{
			startActivity(SearchOffersActivity.createIntent(getContext(), query));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the wallet item is consumed here; every other item goes to the superclass, whose
		// answer is returned.
		boolean result = true;
		if (item.getItemId() == R.id.wallet)
		{
			onActionBarWalletClick();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void onActionBarWalletClick()
	{
		startActivity(new Intent(getContext(), WalletActivity.class));
	}

	@Override
	protected void setRefreshing(boolean refreshing)
	{
		super.setRefreshing(refreshing);
		// Invalidation is needed because section 0's row count depends on isRefreshing, so the
		// list must recount whenever the flag flips.
		this.adapter.notifyDataSetInvalidated();
	}

	private void refresh()
	{
		setRefreshing(true);
		this.location = getSelreto().getLocationManager().getLocation();
		Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
		// Builds offers/promotions with the stored location as lat and lon query parameters,
		// formatted by Double.toString.
		builder.url().addPathSegment("offers").addPathSegment("promotions").setQueryParameter("lat", Double.toString(this.location.getLatitude())).setQueryParameter("lon", Double.toString(this.location.getLongitude()));
		// Only HTTP 200 is expected; whatever comes back is passed to onApiResult.
		builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<Offer.ListResult>()
		{
			@Override
			protected void onResult(Api.Result<Offer.ListResult> result)
			{
				// The flag is cleared first, so the adapter recounts with isRefreshing false
				// before the new offers arrive.
				setRefreshing(false);
				onApiResult(result);
			}
		});
	}

	private void onApiResult(Api.Result<Offer.ListResult> result)
	{
		// ApiErrorHelper.handle returns true when the result was an error it dealt with; in that
		// case the current offers stay on screen.
		if (!ApiErrorHelper.handle(getContext(), result))
		{
			// The whole list is replaced; this screen has no paging.
			this.offers.clear();
			this.offers.addAll(result.data.offers);
			this.adapter.notifyDataSetChanged();
		}
	}

	private void checkLocationChange()
	{
		LocationManager locationManager = getSelreto().getLocationManager();
		// A reload happens only when the manager judges the move between the last request's
		// location and the current one significant.
		if (locationManager.isSignificantChange(this.location, locationManager.getLocation()))
		{
			refresh();
		}
	}

	private void onUniverseAccessClick()
	{
		startActivity(new Intent(getContext(), UniversesActivity.class));
	}

	private void onOfferClick(int position)
	{
		// The row index within section 1 is used directly as an index into offers.
		startActivity(OfferActivity.createIntent(getContext(), this.offers.get(position)));
	}

	/**
	 * Location sent with the last promotions request.
	 */
	private Location location;
	private List<Offer> offers;
	private OfferPromotionsAdapter adapter;
	private LocationManager.Listener locationListener;

	/**
	 * Section 0 holds the single universes row and section 1 holds one row per offer.
	 */
	private class OfferPromotionsAdapter extends SectionListAdapter
	{
		@Override
		public int getSectionCount()
		{
			return 2;
		}

		@Override
		public int getRowCount(int section)
		{
			int result = 0;
			switch (section)
			{
				case 0:
					// The universes access row is hidden while the first load is in progress
					result = offers.isEmpty() && isRefreshing() ? 0 : 1;
					break;
				case 1:
					// For example, 5 loaded offers give 5 rows here; with no offers and no refresh
					// running, section 0 still shows its single row.
					result = offers.size();
					break;
			}
			return result;
		}

		@Override
		public View getView(int section, int row, View convertView, ViewGroup parent)
		{
			View result = convertView;
			switch (section)
			{
				case 0:
					result = getUniversesAccess(convertView, parent);
					break;
				case 1:
					result = getViewOffer(row, convertView, parent);
					break;
			}
			return result;
		}

		private View getUniversesAccess(View convertView, ViewGroup parent)
		{
			// The row has no data to bind, so a recycled view is returned as it is.
			return convertView == null ? getActivity().getLayoutInflater().inflate(R.layout.item_universes_access, parent, false) : convertView;
		}

		private View getViewOffer(int row, View convertView, ViewGroup parent)
		{
			OfferItem item;
			if (convertView == null)
			{
				item = new OfferItem(getContext(), parent);
				convertView = item.getView();
			}
			else
			{
				// A recycled view carries the OfferItem attached when it was created, and that
				// item is reused.
				item = AdapterItem.getItem(convertView);
			}
			// Binding happens on every call, because a recycled view still shows the previous
			// offer.
			item.update(offers.get(row));
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id)
		{
			switch (section)
			{
				case 0:
					onUniverseAccessClick();
					break;
				case 1:
					onOfferClick(row);
					break;
				default:
					// Any other section falls back to the superclass's click handling.
					super.onItemClick(parent, view, section, row, id);
					break;
			}
		}
	}
}
