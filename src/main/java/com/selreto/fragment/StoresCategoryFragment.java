/*
 * Shows a paged grid of the stores in one category around the device's current location. The
 * category travels as a Moshi JSON string in the arguments built by createArguments and is decoded
 * in onCreate, so it exists before onViewCreated uses it for the title and the request path.
 * onViewCreated sets up the grid and adapter and loads the first page. Swipe-to-refresh reloads
 * from offset 0, and drawing the trailing load-more row fetches the next page at offset
 * stores.size(). Each response replaces or extends the shared stores list and total count, which
 * the section adapter reads to decide which rows exist.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selreto.activity.StoreActivity;
import com.selreto.activity.StoreMapActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoGridFragment;
import com.selreto.item.MapItem;
import com.selreto.item.StoreItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StoresCategoryFragment extends SelretoGridFragment
{
	private Store.Category category;

	/**
	 * Read from the location manager at the start of each load, so the map row shows the position
	 * the list was requested for.
	 */
	private Location		location;
	private List<Store>		stores;
	/**
	 * Total reported by the server; compared with stores.size() to decide whether the load-more
	 * row is shown.
	 */
	private int				storeTotalCount;

	private StoresCategoryAdapter adapter;

	/**
	 * Stores the category under the "category" key, the only key onCreate reads; a fragment
	 * created without it throws in onCreate.
	 */
	public static Bundle createArguments(Context context, Store.Category category)
	{
		Bundle arguments = new Bundle();
		arguments.putString("category", Selreto.get(context).getMoshi().adapter(Store.Category.class).toJson(category));
		return arguments;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String categoryJson = getArguments().getString("category");
		// A missing argument and unparsable JSON both end in a RuntimeException, so the fragment
		// never runs without a category.
		if (categoryJson == null)
			throw new RuntimeException("Category is null");
		try
		{
			category = getSelreto().getMoshi().adapter(Store.Category.class).fromJson(categoryJson);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}

		location = null;
		stores = new ArrayList<>();
		storeTotalCount = 0;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		AppCompatActivity activity = (AppCompatActivity)getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(category.name);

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
		adapter = new StoresCategoryAdapter();
		setGridAdapter(adapter);
		getEmptyLoadingView().setEmptyMessage(R.string.fragment_stores_category_empty);
		gridView.setOnItemClickListener(adapter);

		// Runs after setGridAdapter, so the first result has an adapter to notify.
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
		getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Around me - Store list by category");
	}


	private void refreshStores()
	{
		loadStores(0);
	}


	private void loadMoreStores()
	{
		loadStores(stores.size());
	}


	/**
	 * Refreshing is set before sending and cleared only in the callback, which is what
	 * getViewLoadMore checks to avoid starting a second page. Offset 0 sends no offset parameter;
	 * with 20 stores loaded, a load-more sends offset=20.
	 */
	private void loadStores(final int offset)
	{
		setRefreshing(true);
		location = getSelreto().getLocationManager().getLocation();
		Api.Call.Builder requestBuilder = getSelreto().getApi().newCallBuilder();
		requestBuilder.url().
			addPathSegment("stores").
			addPathSegment("categories").
			addPathSegment(category.id).
			addPathSegment("stores").
			addQueryParameter("lat", Double.toString(location.getLatitude())).
			addQueryParameter("lon", Double.toString(location.getLongitude()));
		if (offset > 0)
			requestBuilder.url().addQueryParameter("offset", Integer.toString(offset));
		requestBuilder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Store.ListResult>()
		{
			@Override
			protected void onResult(Api.Result<Store.ListResult> result)
			{
				setRefreshing(false);
				// offset == 0 makes onApiResult replace the list, so a refresh drops every earlier
				// page instead of appending to them.
				onApiResult(result, offset == 0);
			}
		});
	}


	private void onApiResult(Api.Result<Store.ListResult> result, boolean clearStores)
	{
		// On an error the helper has handled, the list and count stay as they were; refreshing was
		// already cleared by the caller.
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


	private void onStoreClick(Store store)
	{
		getContext().startActivity(StoreActivity.createIntent(getContext(), store));
	}


	/**
	 * Row counts are recomputed from stores and storeTotalCount on every call, so
	 * notifyDataSetChanged after each result is enough to rebuild the grid.
	 */
	private class StoresCategoryAdapter extends SectionListAdapter
	{
		@Override
		public int getSectionCount()
		{
			return 3;
		}


		// Sections: map, stores, load-more indicator
		@Override
		public int getRowCount(int section)
		{
			switch (section)
			{
				case 0:
					return stores.isEmpty() ? 0 : 1;
				case 1:
					return stores.size();
				case 2:
					// With 20 of 45 stores loaded this gives one row; once all 45 are loaded, or
					// the list is empty with a total of 0, it gives none.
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
					convertView = getViewStore(row, convertView, parent);
					break;
				case 2:
					convertView = getViewLoadMore(convertView, parent);
					break;
			}
			return convertView;
		}


		private View getViewMap(View convertView, ViewGroup parent)
		{
			MapItem mapItem;
			// A fresh item is built only when there is no recycled view; otherwise the item
			// attached to the recycled view is recovered and rebound.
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
			// Binding this row is what fetches the next page; the isRefreshing guard stops
			// repeated requests while the grid rebinds the row during a load.
			if (!isRefreshing())
				loadMoreStores();
			return convertView;
		}


		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int section, int row, long id)
		{
			// Only store rows are handled here; the map row reacts through its own listener, and
			// other sections go to the base adapter.
			if (section == 1)
				onStoreClick(stores.get(row));
			else
				super.onItemClick(adapter, view, section, row, id);
		}
	}
}
