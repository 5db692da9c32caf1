/*
 * Lists store categories near the device's current location, with one 'all stores' row first, and
 * opens the matching store list when a row is tapped. refresh() records the location it uses and
 * requests stores/categories with lat and lon. On success it replaces the categories list that the
 * adapter reads. A location listener, registered only while resumed, calls refresh() again when
 * the location manager reports a significant change from the recorded position. The action-bar
 * search view passes a submitted query first to CommandHelper and otherwise to store search.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.selreto.activity.SearchStoresActivity;
import com.selreto.activity.StoresActivity;
import com.selreto.activity.StoresCategoryActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.CommandHelper;
import com.selreto.util.LocationManager;
import com.selreto.util.SectionListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreCategoriesFragment extends SelretoListFragment {

    /**
     * Row holder shared by the 'all' row and the category rows; both inflate item_store_category.
     */
    private static class StoreCategoryItem extends AdapterItem {
        private final TextView nameView;
        private final TextView storeCountView;

        public StoreCategoryItem(Context context, ViewGroup parent) {
            super(context, R.layout.item_store_category, parent);
            nameView = (TextView) findViewById(R.id.name);
            storeCountView = (TextView) findViewById(R.id.store_count);
        }

        public void update(Store.Category category) {
            nameView.setText(category.name);
            // Made visible again because a reused view may have had its count hidden by
            // updateAll().
            storeCountView.setVisibility(View.VISIBLE);
            // Formatted with the default locale, so the digits follow the user's locale; a
            // storeCount of 12 shows as 12 in an English locale.
            storeCountView.setText(String.format(Locale.getDefault(), "%d", category.storeCount));
        }

        public void updateAll() {
            nameView.setText(R.string.item_store_category_all);
            storeCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Section 0 holds the single 'all' row; section 1 holds one row per entry of categories,
     * indexed by row.
     */
    private class StoreCategoriesAdapter extends SectionListAdapter {
        
        // adapter

        @Override
        public int getSectionCount() {
            return 2;
        }
        
        @Override
        public int getRowCount(int section) {
            int rowCount;
            switch (section) {
                // The 'all' row is hidden only while a refresh runs on an empty list, such as the
                // first load: empty categories plus refreshing gives 0 rows, otherwise 1. This is
                // why setRefreshing also notifies the adapter.
                case 0:
                    // all
                    rowCount = categories.isEmpty() && isRefreshing() ? 0 : 1;
                    break;
                case 1:
                    // categories
                    rowCount = categories.size();
                    break;
                default:
                    rowCount = 0;
                    break;
            }
            return rowCount;
        }

        @Override
        public View getView(int section, int row, View convertView, ViewGroup parent) {
            switch (section) {
                case 0:
                    // all
                    convertView = getViewAll(convertView, parent);
                    break;
                case 1:
                    // categories
                    convertView = getViewCategory(row, convertView, parent);
                    break;
            }
            return convertView;
        }

        // get view

        private View getViewAll(View convertView, ViewGroup parent) {
            StoreCategoryItem item;
            // A reused view already carries its StoreCategoryItem, found through getItem;
            // otherwise a new item inflates the row and its view is returned.
            if (convertView != null) {
                item = StoreCategoryItem.getItem(convertView);
            } else {
                item = new StoreCategoryItem(getContext(), parent);
                convertView = item.getView();
            }
            item.updateAll();
            return convertView;
        }
        
        private View getViewCategory(int index, View convertView, ViewGroup parent) {
            StoreCategoryItem item;
            if (convertView != null) {
                item = StoreCategoryItem.getItem(convertView);
            } else {
                item = new StoreCategoryItem(getContext(), parent);
                convertView = item.getView();
            }
            // index is the row within section 1 and maps directly into categories, since
            // getRowCount gives that section categories.size() rows.
            item.update(categories.get(index));
            return convertView;
        }

        // listener

        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            // Section numbers match getRowCount: 0 opens all stores and 1 opens the tapped
            // category; any other section goes to the base adapter.
            switch (section) {
                case 0:
                    // all
                    onAllClick();
                    break;
                case 1:
                    // categories
                    onCategoryClick(categories.get(row));
                    break;
                default:
                    super.onItemClick(parent, view, section, row, id);
                    break;
            }
        }
    }
    
    // model

    private Location location;
    private List<Store.Category> categories;

    // views

    private StoreCategoriesAdapter adapter;

    // core
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // location holds the position used by the last refresh and starts at null before any
        // request.
        location = null;
        categories = new ArrayList<Store.Category>();
        // Created once here rather than in onResume, so the same instance can be unregistered in
        // onPause.
        locationListener = new LocationManager.Listener() {
            @Override
            public void onLocationChanged() {
                checkLocationChange();
            }
        };
        // Required for onCreateOptionsMenu to be called, so that the search item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new StoreCategoriesAdapter();
        setListAdapter(adapter);
        getListView().setOnItemClickListener(adapter);
        // Loads at once; the adapter must already exist because setRefreshing notifies it.
        refresh();
    }

    // swipe refresher
    
    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        };
    }

    // fragment
    
    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so location updates are not handled while
        // the fragment is paused.
        getSelreto().getLocationManager().registerListener(locationListener);
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Around me - Store category list");
        // Catches a move made while paused, when no listener was registered.
        checkLocationChange();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        getSelreto().getLocationManager().unregisterListener(locationListener);
    }

    // menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_store_categories, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.search);
        ActionBarIconColorHelper.setColor(searchMenuItem, getContext());
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearchQueryTextSubmit(query);
                // Collapsing closes the search field after a submit; returning true marks the
                // query as handled.
                MenuItemCompat.collapseActionView(searchMenuItem);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves typing to the SearchView's default handling; nothing is
                // searched until submit.
                return false;
            }
        });
    }

    // on

    private void onSearchClick() {
        getSelreto().getAnalyticsHelper().sendEvent("Around me - Store category list", "Search", "Click");
    }

    private void onSearchQueryTextSubmit(String query) {
        // CommandHelper.handle gets the query first; only when it returns false is a store search
        // started with that query.
        if (!CommandHelper.handle(getActivity(), query)) {
            startActivity(SearchStoresActivity.createIntent(getContext(), query));
        }
    }

    // location

    private LocationManager.Listener locationListener;
    
    private void checkLocationChange() {
        LocationManager locationManager = getSelreto().getLocationManager();
        // Refreshes only when the manager judges the current location far enough from the one last
        // used by refresh().
        if (locationManager.isSignificantChange(location, locationManager.getLocation())) {
            refresh();
        }
    }

    // refresh

    @Override
    protected void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        // getRowCount reads isRefreshing(), so the list is redrawn whenever the refreshing state
        // flips.
        adapter.notifyDataSetChanged();
    }
    
    private void refresh() {
        setRefreshing(true);
        // Stored before the request, so later location checks compare against the position these
        // results are for.
        location = getSelreto().getLocationManager().getLocation();
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url()
                .addPathSegment("stores")
                .addPathSegment("categories")
                .addQueryParameter("lat", Double.toString(location.getLatitude()))
                .addQueryParameter("lon", Double.toString(location.getLongitude()));
        builder
                .tag(this)
                .expectedStatusCode(200)
                .build()
                .execute(new Api.Callback<Store.CategoryListResult>() {
                    @Override
                    protected void onResult(Api.Result<Store.CategoryListResult> result) {
                        // Cleared whether the call succeeded or failed, before the result is
                        // examined.
                        setRefreshing(false);
                       onApiResult(result);
                    }
                });
    }

    private void onApiResult(Api.Result<Store.CategoryListResult> result) {
        // A true return from ApiErrorHelper.handle means the result was an error it dealt with.
        // Only otherwise is result.data read, and the old categories are then replaced rather than
        // merged.
        if (!ApiErrorHelper.handle(getContext(), result)) {
            categories.clear();
            categories.addAll(result.data.categories);
            adapter.notifyDataSetChanged();
        }
    }

    // fragment

    private void onAllClick() {
        startActivity(new Intent(getContext(), StoresActivity.class));
    }

    private void onCategoryClick(Store.Category category) {
        startActivity(StoresCategoryActivity.createIntent(getContext(), category));
    }

}
