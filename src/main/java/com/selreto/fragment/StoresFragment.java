/*
 * Shows a paged grid of stores around the device's location, optionally limited to stores with an
 * offer, with a search box and a filter menu in the action bar. Pages load as in the category
 * list: onViewCreated and swipe-to-refresh start at offset 0, and drawing the load-more row
 * fetches the next page. Each load takes a new number from storesRequest, and callbacks whose
 * number is no longer the latest are ignored, so a refresh started by a filter or location change
 * overrides any page still in flight. A location listener is registered in onResume and removed in
 * onPause; it and onResume reload when the location manager reports a significant move from the
 * location of the last request. onlyWithOffer starts from a resource default, is restored from
 * saved state and is mirrored in the menu's checked item.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.GridView;

import com.selreto.activity.FuelStoresActivity;
import com.selreto.activity.SearchStoresActivity;
import com.selreto.activity.StoreActivity;
import com.selreto.activity.StoreMapActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoGridFragment;
import com.selreto.item.MapItem;
import com.selreto.item.StoreItem;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.CommandHelper;
import com.selreto.util.LocationManager;
import com.selreto.util.SectionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StoresFragment extends SelretoGridFragment
{
	/**
	 * Sent as onlyWithOffer=1 or 0 on every request, so changing it needs a reload from offset 0.
	 */
	private boolean			onlyWithOffer;

	/**
	 * Location the current list was requested for; checkLocationChange compares new fixes against
	 * it.
	 */
	private Location		location;
	private List<Store>		stores;
	private int				storeTotalCount;
	/**
	 * Number of the latest load; a callback holding a smaller number belongs to a superseded
	 * request.
	 */
	private int				storesRequest;

	private StoresAdapter adapter;

	/**
	 * Built once in onCreate so the same instance is registered in onResume and unregistered in
	 * onPause.
	 */
	private LocationManager.Listener locationListener;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		onlyWithOffer = getResources().getBoolean(R.bool.app_stores_only_with_offer_default);
		location = null;
		stores = new ArrayList<>();
		storeTotalCount = 0;
		locationListener = new LocationManager.Listener()
		{
			@Override
			public void onLocationChanged()
			{
				checkLocationChange();
			}
		};

		// After recreation the saved choice overrides the resource default read above.
		if (savedInstanceState != null)
			onlyWithOffer = savedInstanceState.getBoolean("only_with_offer");

		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		GridView gridView = getGridView();
		Resources resources = getResources();
		gridView.setNumColumns(resources.getInteger(R.integer.item_block_simple_grid_horizontal_count));
		int padding = resources.getDimensionPixelSize(R.dimen.screen_border);
		gridView.setPadding(padding, padding, padding, padding);
		gridView.setClipToPadding(false);
		gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_horizontal));
		gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
		gridView.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
		gridView.setDrawSelectorOnTop(true);
		adapter = new StoresAdapter();
		setGridAdapter(adapter);
		getEmptyLoadingView().setEmptyMessage(R.string.fragment_stores_empty);
		gridView.setOnItemClickListener(adapter);

		refreshStores();
	}


	@Override
	public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener()
	{
		return new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refreshStores();
			}
		};
	}


	@Override
	public void onResume()
	{
		super.onResume();
		getSelreto().getLocationManager().registerListener(locationListener);
		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Around me - Store list");
		// Covers moves made while paused, when the listener was not registered.
		checkLocationChange();
	}


	@Override
	public void onPause()
	{
		super.onPause();
		getSelreto().getLocationManager().unregisterListener(locationListener);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_stores, menu);

		final MenuItem searchMenuItem = menu.findItem(R.id.search);
		ActionBarIconColorHelper.setColor(searchMenuItem, getContext());
		SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSearchClick();
			}
		});
		// Submitting runs the search and collapses the action view; returning false on text change
		// leaves typing to the SearchView's own handling.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				onSearchQueryTextSubmit(query);
				MenuItemCompat.collapseActionView(searchMenuItem);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				return false;
			}
		});

		ActionBarIconColorHelper.setColor(menu.findItem(R.id.sort), getContext());
		// The checked item follows the field; filter invalidates the menu so this runs again and
		// the check moves to the new choice.
		if (onlyWithOffer)
			menu.findItem(R.id.sort_offer).setChecked(true);
		else
			menu.findItem(R.id.sort_all).setChecked(true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.sort_offer:
				filter(true);
				return true;
			case R.id.sort_all:
				filter(false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("only_with_offer", onlyWithOffer);
	}


	private void onSearchClick()
	{
		getSelreto().getAnalyticsHelper().sendEvent("Around me - Store list", "Search", "Click");
	}


	private void onSearchQueryTextSubmit(String query)
	{
		// The query goes to CommandHelper first; when it returns true no search screen is opened.
		if (CommandHelper.handle(getActivity(), query))
			return;
		startActivity(SearchStoresActivity.createIntent(getContext(), query));
	}


	/**
	 * The parameter shadows the field, hence the explicit this on assignment.
	 */
	private void filter(boolean onlyWithOffer)
	{
		this.onlyWithOffer = onlyWithOffer;
		getActivity().supportInvalidateOptionsMenu();
		refreshStores();
		getSelreto().getAnalyticsHelper().sendEvent("Around me - Store list", "Store list", "Filter",
			onlyWithOffer ? "Stores with offer" : "All");
	}


	private void refreshStores()
	{
		loadStores(0);
	}


	private void loadMoreStores()
	{
		loadStores(stores.size());
	}


	private void loadStores(final int offset)
	{
		setRefreshing(true);
		// For example, if load-more request 3 is still pending when a filter change starts request
		// 4, the page from request 3 arrives with 3 != 4 and is ignored.
		final int request = ++storesRequest;
		location = getSelreto().getLocationManager().getLocation();
		Api.Call.Builder requestBuilder = getSelreto().getApi().newCallBuilder();
		requestBuilder.url().
			addPathSegment("stores").
			addQueryParameter("lat", Double.toString(location.getLatitude())).
			addQueryParameter("lon", Double.toString(location.getLongitude())).
			addQueryParameter("onlyWithOffer", onlyWithOffer ? "1" : "0");
		if (offset > 0)
			requestBuilder.url().addQueryParameter("offset", Integer.toString(offset));
		requestBuilder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Store.ListResult>()
		{
			@Override
			protected void onResult(Api.Result<Store.ListResult> result)
			{
				// A page of an older query is dropped and leaves the newer request refreshing.
				if (request != storesRequest)
					return;
				setRefreshing(false);
				// offset == 0 makes onApiResult replace the list rather than append to it.
				onApiResult(result, offset == 0);
			}
		});
	}


	private void onApiResult(Api.Result<Store.ListResult> result, boolean clearStores)
	{
		// On a handled error the list and count stay unchanged.
		if (ApiErrorHelper.handle(getContext(), result))
			return;
		if (clearStores)
			stores.clear();
		stores.addAll(result.data.stores);
		storeTotalCount = result.data.totalCount;
		adapter.notifyDataSetChanged();
	}


	private void onMapClick()
	{
		startActivity(StoreMapActivity.createIntent(getContext(), stores));
	}


	private void onFuelClick()
	{
		startActivity(new Intent(getContext(), FuelStoresActivity.class));
	}


	private void onStoreClick(Store store)
	{
		getContext().startActivity(StoreActivity.createIntent(getContext(), store));
	}


	private void checkLocationChange()
	{
		LocationManager locationManager = getSelreto().getLocationManager();
		// Only a move the location manager judges significant triggers a reload, so small jitter
		// between fixes does not refetch the list.
		if (locationManager.isSignificantChange(location, locationManager.getLocation()))
			refreshStores();
	}


	private class StoresAdapter extends SectionListAdapter
	{
		@Override
		public int getSectionCount()
		{
			return 4;
		}


		// Sections: map, fuel access, stores, load-more indicator
		@Override
		public int getRowCount(int section)
		{
			switch (section)
			{
				case 0:
					return stores.isEmpty() ? 0 : 1;
				case 1:
					// The fuel row appears under the same condition as the map row, so an empty
					// result leaves only the empty view.
					return stores.isEmpty() ? 0 : 1;
				case 2:
					return stores.size();
				case 3:
					// For example, 20 of 45 stores loaded gives one load-more row; all 45 loaded
					// gives none.
					return stores.size() < storeTotalCount ? 1 : 0;
				default:
					return 0;
			}
		}


		@Override
		public View getView(int section, int row, View convertView, ViewGroup parent)
		{
			switch (section)
			{
				case 0:
					convertView = getViewMap(convertView, parent);
					break;
				case 1:
					convertView = getViewFuel(convertView, parent);
					break;
				case 2:
					convertView = getViewStore(row, convertView, parent);
					break;
				case 3:
					convertView = getViewLoadMore(convertView, parent);
					break;
			}
			return convertView;
		}


		private View getViewMap(View convertView, ViewGroup parent)
		{
			MapItem mapItem;
			if (convertView == null)
			{
				mapItem = new MapItem(getContext(), parent, new MapItem.Listener() {
					@Override
					public void onClick()
					{
						onMapClick();
					}
				});
				convertView = mapItem.getView();
			}
			else
				mapItem = AdapterItem.getItem(convertView);
			mapItem.update(location);
			return convertView;
		}


		/**
		 * The fuel row has no data to bind, so a recycled view is returned unchanged.
		 */
		private View getViewFuel(View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				FuelAccessItem item = new FuelAccessItem(getContext(), parent);
				convertView = item.getView();
			}
			return convertView;
		}


		private View getViewStore(int row, View convertView, ViewGroup parent)
		{
			StoreItem item;
			if (convertView == null)
			{
				item = new StoreItem(getContext(), parent);
				convertView = item.getView();
			}
			else
				item = AdapterItem.getItem(convertView);
			item.update(stores.get(row));
			return convertView;
		}


		private View getViewLoadMore(View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.view_loading, parent, false);
			// Drawing this row fetches the next page; the isRefreshing guard prevents a second
			// request while one is pending.
			if (!isRefreshing())
				loadMoreStores();
			return convertView;
		}


		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int section, int row, long id)
		{
			// Section 1 opens the fuel stores screen and section 2 the tapped store; the map row
			// answers through its own listener.
			if (section == 1)
				onFuelClick();
			else if (section == 2)
				onStoreClick(stores.get(row));
			else
				super.onItemClick(adapter, view, section, row, id);
		}
	}


	/**
	 * Only inflates item_fuel_access through the AdapterItem constructor; it holds no state and
	 * has no update step.
	 */
	private class FuelAccessItem extends AdapterItem
	{
		public FuelAccessItem(Context context, ViewGroup parent)
		{
			super(context, R.layout.item_fuel_access, parent);
		}
	}
}
