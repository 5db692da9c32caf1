/*
 * Shows store search results for a text query near the device's location in a paged grid with
 * swipe-to-refresh and an action-bar search box. The query starts from the createArguments bundle,
 * is replaced by saved state after recreation, and changes with each submitted search. refresh
 * captures the location and loads offset 0, whose response replaces the stores list. When the grid
 * draws its loading cell, loadMore asks for the next page at an offset equal to the stores already
 * held, and that response is appended. stores and storeTotalCount are read by the two-section
 * adapter to decide how many cells to show and whether more can be fetched.
 */
package com.selreto.fragment;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selreto.activity.StoreActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoGridFragment;
import com.selreto.item.StoreItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.EmptyLoadingView;
import com.selreto.util.SectionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchStoresFragment extends SelretoGridFragment
{
    private SearchStoresAdapter adapter;

    /**
     * Stores received so far, in server order. Rows of adapter section 0 index straight into this
     * list.
     */
    private List<Store> stores;
    /**
     * Total matches from the last successful response, 0 before any. While larger than
     * stores.size(), a loading cell is shown that fetches the rest.
     */
    private int storeTotalCount;

    private String query;
    /**
     * Set by refresh and reused by every loadMore, so all pages of one result set share the same
     * coordinates. load dereferences it unchecked, so refresh must run first.
     */
    private Location location;

    /**
     * The pending request, if any. load cancels it before issuing a new one, so only one search
     * request is in flight.
     */
    private Api.Call apiCall;

    /**
     * Builds arguments for a new instance under the key onCreate reads.
     */
    public static Bundle createArguments(String query)
    {
        Bundle arguments = new Bundle();

        arguments.putString("query", query);

        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires arguments from createArguments. The saved query below overrides it, so a search
        // submitted before recreation is kept.
        query = getArguments().getString("query");

        stores = new ArrayList<Store>();
        storeTotalCount = 0;

        apiCall = null;

        if (savedInstanceState != null)
        {
            query = savedInstanceState.getString("query");
        }

        // Enables onCreateOptionsMenu, which provides the search box.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();

        /*
         * Grid view
         */

        GridView gridView = (GridView) view.findViewById(R.id.grid);

        EmptyLoadingView emptyLoadingView = getEmptyLoadingView();
        emptyLoadingView.setEmptyImage(R.drawable.img_empty_search);
        emptyLoadingView.setEmptyMessage(R.string.fragment_search_stores_empty);

        // The empty view shows whenever the adapter has no rows, including before the first
        // response.
        gridView.setEmptyView(emptyLoadingView);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        gridView.setNumColumns(resources.getInteger(R.integer.item_block_simple_grid_horizontal_count));
        int borderSize = resources.getDimensionPixelSize(R.dimen.screen_border);
        gridView.setPadding(borderSize, borderSize, borderSize, borderSize);
        // With clipToPadding off, cells scroll through the border padding instead of being clipped
        // at it, and scrollbars overlay that padding.
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_horizontal));
        gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        gridView.setScrollBarStyle(AbsListView.SCROLLBARS_OUTSIDE_OVERLAY);

        adapter = new SearchStoresAdapter();
        gridView.setAdapter(adapter);
        // Clicks are handled by the adapter's section-and-row onItemClick.
        gridView.setOnItemClickListener(adapter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // Runs after every view creation, including the first, and starts a fresh search from
        // offset 0.
        refresh();
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener()
    {
        // A swipe triggers refresh, which re-reads the location and reloads from the first page.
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

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Search results - Stores");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        /*
         * Inflate the menu
         */

        inflater.inflate(R.menu.fragment_search_stores, menu);

        /*
         * Search view
         */

        MenuItem searchMenuItem = menu.findItem(R.id.search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Kept expanded so the field stays visible in the action bar.
        searchView.setIconifiedByDefault(false);
        // The query is filled in before any listener is attached, so this call does not reach
        // search().
        searchView.setQuery(query, true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning true marks the submit as handled by this listener. clearFocus takes
                // input focus off the field once the search starts.
                search(query);

                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Returning false leaves default handling; only a submit starts a search.
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the current query, which onCreate prefers over the argument. The stores are
        // reloaded rather than saved.
        outState.putString("query", query);
    }

    /**
     * Keeps the submitted text for later pages and saved state, then reloads from offset 0.
     */
    private void search(String query)
    {
        this.query = query;

        refresh();
    }

    private void refresh()
    {
        location = getSelreto().getLocationManager().getLocation();

        load(0);
    }

    private void loadMore()
    {
        // The next page starts after the last held store. Example: with 12 stores held, this calls
        // load(12).
        load(stores.size());
    }

    /**
     * Refreshing is set first. getViewLoadMore skips loading while it is set, so redraws during
     * this request do not start another.
     */
    private void load(final int offset)
    {
        /*
         * Set the refreshing state to true
         */

        setRefreshing(true);

        /*
         * Cancel the current API call if any
         */

        if (apiCall != null)
        {
            // Cancelling the older request stops a stale page from landing after a newer search.
            apiCall.cancel();
            apiCall = null;
        }

        /*
         * Create a new API call
         */

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();

        /*
         * Build the URL
         */

        builder.url()
                .addPathSegment("stores")
                .addPathSegment("search")
                .setQueryParameter("q", query)
                .setQueryParameter("lat", Double.toString(location.getLatitude()))
                .setQueryParameter("lon", Double.toString(location.getLongitude()));

        // No offset parameter is sent for the first page.
        if (offset > 0)
        {
            builder.url().setQueryParameter("offset", Integer.toString(offset));
        }

        /*
         * Set a tag and the expected status code, then execute with a callback
         */

        apiCall = builder.tag(this)
                .expectedStatusCode(200)
                .build();

        // The final offset tells the callback whether to replace (offset 0) or append. Refreshing
        // is cleared before the result is handled, even on error.
        apiCall.execute(new Api.Callback<Store.ListResult>()
        {
            @Override
            protected void onResult(Api.Result<Store.ListResult> result)
            {
                setRefreshing(false);

                onApiResult(result, offset == 0);
            }
        });

        // Redraws immediately while the request is pending and refreshing is set.
        adapter.notifyDataSetChanged();
    }

    /**
     * When ApiErrorHelper.handle returns true, stores and the total stay unchanged. Since
     * refreshing is already false, a visible loading cell retries on its next redraw.
     */
    private void onApiResult(Api.Result<Store.ListResult> result, boolean clearStores)
    {
        /*
         * Check if there was an error
         */

        if (ApiErrorHelper.handle(getContext(), result))
        {
            return;
        }

        /*
         * Check if we need to clear the list
         */

        if (clearStores)
        {
            // Clearing only when a first page arrives keeps previous results visible during a
            // refresh.
            stores.clear();
        }

        /*
         * Update the stores
         */

        stores.addAll(result.data.stores);

        // Example: with a total of 30 and pages of 12, after one page 12 is less than 30 and the
        // loading cell shows. After three pages, 30 equals 30 and the cell disappears.
        storeTotalCount = result.data.totalCount;

        adapter.notifyDataSetChanged();
    }

    /**
     * position is the row within section 0, so it is an index into stores.
     */
    private void onStoreClick(int position)
    {
        /*
         * Create the activity intent
         */

        Intent intent = StoreActivity.createIntent(getContext(), stores.get(position));

        /*
         * Start the activity
         */

        startActivity(intent);
    }

    /**
     * Section 0 holds one cell per held store. Section 1 holds one loading cell only while the
     * reported total exceeds what is held.
     */
    private class SearchStoresAdapter extends SectionListAdapter
    {
        @Override
        public int getSectionCount()
        {
            return 2;
        }

        @Override
        public int getRowCount(int section)
        {
            switch (section)
            {
                case 0:

                    return stores.size();

                case 1:

                    // One loading cell when more stores remain on the server, otherwise none.
                    // Before any response both counts are 0 and the grid is empty.
                    return storeTotalCount > stores.size() ? 1 : 0;
            }

            return 0;
        }

        @Override
        public View getView(int section, int row, View view, ViewGroup parent)
        {
            switch (section)
            {
                case 0:

                    view = getViewStore(row, view, parent);

                    break;

                case 1:

                    view = getViewLoadMore(view, parent);

                    break;
            }

            return view;
        }

        private View getViewStore(int position, View view, ViewGroup parent)
        {
            /*
             * Check if we can reuse the view
             */
            StoreItem storeItem;

            if (view == null)
            {
                storeItem = new StoreItem(getContext(), parent);

                view = storeItem.getView();
            }
            else
            {
                // A recycled view carries its StoreItem, which is fetched back and rebound rather
                // than recreated.
                storeItem = AdapterItem.getItem(view);
            }

            /*
             * Update the store item
             */

            storeItem.update(stores.get(position));

            return view;
        }

        private View getViewLoadMore(View view, ViewGroup parent)
        {
            /*
             * Check if we can reuse the view
             */
            if (view == null)
            {
                // Inflated without attaching to parent, because the grid adds the returned view
                // itself.
                view = getActivity().getLayoutInflater().inflate(R.layout.view_loading, parent, false);
            }

            /*
             * Load more
             */

            if (!isRefreshing())
            {
                // Showing the loading cell is what fetches the next page. The isRefreshing check
                // prevents duplicate requests while one is pending.
                loadMore();
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id)
        {
            if (section == 0)
            {
                onStoreClick(row);
            }
            else
            {
                // The loading cell and any other non-store position fall back to the base
                // adapter's handling.
                super.onItemClick(parent, view, section, row, id);
            }
        }
    }
}
