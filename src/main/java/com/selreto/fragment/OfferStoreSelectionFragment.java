/*
 * Lets the user pick one of the stores where an offer can be used, lists them page by page near
 * the current location, and returns the chosen store to the calling activity. load(offset) calls
 * offers/{id}/stores with lat/lon, adding an offset equal to the number of stores already held
 * when it is past the first page. onApiResult clears the list only for offset zero and records the
 * server's total count. While fewer stores are held than that total, the adapter shows a loading
 * row, and binding that row calls loadMore, so scrolling to the end fetches the next page. Tapping
 * a store sends it back as Moshi JSON with RESULT_OK and finishes the activity.
 */
package com.selreto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selreto.api.Api;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.DistanceHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class OfferStoreSelectionFragment extends SelretoListFragment
{
	/**
	 * The id is stored under "offer_id"; onCreate reads that key back, so these arguments must be
	 * attached before the fragment is created.
	 */
	public static Bundle createArguments(String offerId)
	{
		Bundle result = new Bundle();
		result.putString("offer_id", offerId);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.offerId = getArguments().getString("offer_id");
		this.stores = new ArrayList<Store>();
		// A total of zero keeps the loading row hidden until the first response arrives.
		this.storeTotalCount = 0;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.adapter = new OfferStoreSelectionAdapter();
		setListAdapter(this.adapter);
		getEmptyLoadingView().setEmptyMessage(R.string.fragment_offer_store_selection_empty);
		getListView().setOnItemClickListener(this.adapter);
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
		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Offer - Store selection");
	}

	private void refresh()
	{
		// Offset 0 means a full reload that replaces the current list.
		load(0);
	}

	private void loadMore()
	{
		// The next page starts after the stores held; for example, with 20 stores loaded the
		// request asks for offset 20.
		load(this.stores.size());
	}

	private void load(final int offset)
	{
		setRefreshing(true);
		Location location = getSelreto().getLocationManager().getLocation();
		Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
		builder.url().addPathSegment("offers").addPathSegment(this.offerId).addPathSegment("stores").setQueryParameter("lat", Double.toString(location.getLatitude())).setQueryParameter("lon", Double.toString(location.getLongitude()));
		// The first page leaves out the offset parameter.
		if (offset > 0)
		{
			builder.url().addQueryParameter("offset", Integer.toString(offset));
		}
		builder.tag(this).expectedStatusCode(HttpURLConnection.HTTP_OK).build().execute(new Api.Callback<Store.ListResult>()
		{
			@Override
			protected void onResult(Api.Result<Store.ListResult> result)
			{
				setRefreshing(false);
				// Whether to clear is decided from the offset captured when the call was made, not
				// from the list's state when it returns.
				onApiResult(result, offset == 0);
			}
		});
	}

	private void onApiResult(Api.Result<Store.ListResult> result, boolean clear)
	{
		// When the result is an error, the stores and the total are left as they were.
		if (!ApiErrorHelper.handle(getContext(), result, null))
		{
			if (clear)
			{
				this.stores.clear();
			}
			this.stores.addAll(result.data.stores);
			// The total is overwritten on every page, so the loading-row check always uses the
			// latest count from the server.
			this.storeTotalCount = result.data.totalCount;
			this.adapter.notifyDataSetChanged();
		}
	}

	private void onStoreClick(Store store)
	{
		Intent data = new Intent();
		// The chosen store goes back under "store" as JSON from Moshi's Store adapter, so the
		// receiver must parse it with a matching adapter.
		data.putExtra("store", getSelreto().getMoshi().adapter(Store.class).toJson(store));
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	private String offerId;
	private List<Store> stores;
	private int storeTotalCount;
	private OfferStoreSelectionAdapter adapter;

	private static class OfferStoreSelectionItem extends AdapterItem
	{
		public OfferStoreSelectionItem(Context context, ViewGroup parent)
		{
			super(context, R.layout.item_offer_store_selection, parent);
		}

		public void update(Resources resources, Store store)
		{
			this.nameView.setText(store.name);
			// Distance is measured from the location manager's current position to the store's
			// coordinates and then formatted by DistanceHelper.
			float distance = Selreto.get(getContext()).getLocationManager().getDistance(store.location.lat, store.location.lon);
			String distanceText = DistanceHelper.convertToString(distance, getContext().getResources());
			this.distanceView.setText(distanceText);
			// The format string receives street, postal code and city, in that order.
			this.addressView.setText(resources.getString(R.string.fragment_offer_store_address, store.address.street, store.address.postalCode, store.address.city));
		}

		/**
		 * Field initializers run after AdapterItem's constructor has returned, so these lookups
		 * happen after the super call with the item layout.
		 */
		private final TextView nameView = (TextView) findViewById(R.id.name);
		private final TextView distanceView = (TextView) findViewById(R.id.distance);
		private final TextView addressView = (TextView) findViewById(R.id.address);
	}

	private class OfferStoreSelectionAdapter extends SectionListAdapter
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
					result = OfferStoreSelectionFragment.this.stores.size();
					break;
				case 1:
					// A loading row is shown while more stores remain to be fetched
					result = OfferStoreSelectionFragment.this.stores.size() < OfferStoreSelectionFragment.this.storeTotalCount ? 1 : 0;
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
					result = getViewStore(row, convertView, parent);
					break;
				case 1:
					result = getViewLoadMore(convertView, parent);
					break;
			}
			return result;
		}

		private View getViewStore(int row, View convertView, ViewGroup parent)
		{
			OfferStoreSelectionItem item;
			if (convertView == null)
			{
				item = new OfferStoreSelectionItem(getContext(), parent);
				convertView = item.getView();
			}
			else
			{
				item = AdapterItem.getItem(convertView);
			}
			item.update(getResources(), OfferStoreSelectionFragment.this.stores.get(row));
			return convertView;
		}

		private View getViewLoadMore(View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.view_loading, parent, false);
			}
			// getView can bind this row many times, and the refreshing check stops a second
			// request while one is in flight.
			if (!isRefreshing())
			{
				// Displaying the loading row is what fetches the next page, so scrolling to the
				// bottom drives the paging.
				loadMore();
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id)
		{
			// Clicks on the loading row go to the superclass; only store rows pick a store.
			if (section == 0)
			{
				onStoreClick(OfferStoreSelectionFragment.this.stores.get(row));
			}
			else
			{
				super.onItemClick(parent, view, section, row, id);
			}
		}
	}
}
