/*
 * Shows offer search results for a text query near the device's location as a paged list with
 * swipe-to-refresh and a search box in the action bar. The query comes from the arguments built by
 * createArguments, replaced by the saved one after recreation and by each submitted search.
 * refresh reads the current location and loads from offset 0, and that response replaces the list.
 * When the list draws its loading row, loadMore requests the next page at an offset equal to the
 * number of offers held, and that response is appended. offers and offerTotalCount are shared
 * between the loading code and the two-section adapter, which uses them to decide whether the
 * loading row exists.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selreto.activity.OfferActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Offer;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.item.OfferItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.EmptyLoadingView;
import com.selreto.util.SectionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchOffersFragment extends SelretoListFragment
{
    private SearchOffersAdapter adapter;

    /**
     * Offers received so far, in server order. Row indexes of adapter section 0 map directly into
     * this list.
     */
    private List<Offer> offers;
    /**
     * Total matches reported by the last successful response, 0 until one arrives. While it
     * exceeds offers.size(), the adapter shows a loading row that fetches more.
     */
    private int offerTotalCount;

    private String query;
    /**
     * Captured once per refresh and reused by loadMore, so all pages of one result set use the
     * same coordinates. load reads it without a null check, so refresh must run before any load.
     */
    private Location location;

    /**
     * The request in flight, if any. load cancels it before starting another, so at most one
     * search request is outstanding.
     */
    private Api.Call apiCall;

    /**
     * Builds arguments for a new instance. onCreate reads the query back under the same key.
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

        // getArguments() must hold the bundle from createArguments. A saved state's query then
        // takes over, so a search submitted before recreation survives it.
        query = getArguments().getString("query");

        offers = new ArrayList<Offer>();
        offerTotalCount = 0;

        apiCall = null;

        if (savedInstanceState != null)
        {
            query = savedInstanceState.getString("query");
        }

        // Needed so onCreateOptionsMenu runs and adds the search box.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();

        /*
         * List
         */

        ListView listView = (ListView) view.findViewById(android.R.id.list);

        EmptyLoadingView emptyLoadingView = getEmptyLoadingView();
        emptyLoadingView.setEmptyImage(R.drawable.img_empty_search);
        emptyLoadingView.setEmptyMessage(R.string.fragment_search_offers_empty);

        // The empty view shows while the adapter reports no rows, which includes the time before
        // the first response.
        listView.setEmptyView(emptyLoadingView);

        // A transparent divider whose height equals the vertical item spacing leaves plain gaps
        // between items.
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        int borderSize = resources.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(borderSize, borderSize, borderSize, borderSize);
        // With clipToPadding off, items scroll through the border padding instead of being cut at
        // it, and scrollbars sit in the padding over the content.
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(AbsListView.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDrawSelectorOnTop(true);

        adapter = new SearchOffersAdapter();
        listView.setAdapter(adapter);
        // The adapter also receives clicks, through its section-and-row onItemClick below.
        listView.setOnItemClickListener(adapter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // onViewStateRestored runs after every view creation, including the first, so this is
        // where each fresh search from offset 0 starts.
        refresh();
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener()
    {
        // A swipe reruns refresh: it re-reads the location and reloads from offset 0.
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

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Search results - Offers");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        /*
         * Inflate the menu
         */

        inflater.inflate(R.menu.fragment_search_offers, menu);

        /*
         * Search view
         */

        MenuItem searchMenuItem = menu.findItem(R.id.search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Kept expanded so the search field is always visible in the action bar.
        searchView.setIconifiedByDefault(false);
        // The listener is attached after setQuery, so filling in the current query here does not
        // reach search().
        searchView.setQuery(query, true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning true tells SearchView the submit was handled here. Clearing focus
                // takes input focus off the field once the search starts.
                search(query);

                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Returning false keeps default handling, so typing alone never starts a search.
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the latest query, which onCreate prefers over the argument. The offers themselves
        // are not saved and are reloaded after recreation.
        outState.putString("query", query);
    }

    /**
     * Stores the submitted text so later loadMore calls and saved state use it, then starts over
     * from offset 0.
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

    /**
     * The next page starts right after the last held offer. Example: with 20 offers held, this
     * calls load(20).
     */
    private void loadMore()
    {
        load(offers.size());
    }

    /**
     * Marks refreshing first. getViewLoadMore checks isRefreshing, so a loading row redrawn while
     * this request runs does not start another one.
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
            // Replaces any pending request. Without this, an older page could be applied after a
            // newer search.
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
                .addPathSegment("offers")
                .addPathSegment("search")
                .setQueryParameter("q", query)
                .setQueryParameter("lat", Double.toString(location.getLatitude()))
                .setQueryParameter("lon", Double.toString(location.getLongitude()));

        // The offset parameter is omitted for the first page rather than sent as 0.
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

        // offset is final so the callback can tell a first page (offset 0, replace) from a further
        // page (append). Refreshing is cleared before handling, including on error.
        apiCall.execute(new Api.Callback<Offer.ListResult>()
        {
            @Override
            protected void onResult(Api.Result<Offer.ListResult> result)
            {
                setRefreshing(false);

                onApiResult(result, offset == 0);
            }
        });

        // Redraws right away while the request is still pending and refreshing is set.
        adapter.notifyDataSetChanged();
    }

    /**
     * When ApiErrorHelper.handle returns true, the held offers and total stay unchanged.
     * Refreshing is already false, so a still-visible loading row will try again on its next
     * redraw.
     */
    private void onApiResult(Api.Result<Offer.ListResult> result, boolean clearOffers)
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

        if (clearOffers)
        {
            // Clearing only when the new first page arrives keeps the old results on screen during
            // a refresh.
            offers.clear();
        }

        /*
         * Update the offers
         */

        offers.addAll(result.data.offers);

        // Example: with a total of 45 and pages of 20, after the first page 20 is less than 45 and
        // the loading row shows. After the third page, 45 offers equal the total and the row
        // disappears.
        offerTotalCount = result.data.totalCount;

        adapter.notifyDataSetChanged();
    }

    /**
     * position is the row within section 0, so it indexes offers directly.
     */
    private void onOfferClick(int position)
    {
        /*
         * Create the activity intent
         */

        Intent intent = OfferActivity.createIntent(getContext(), offers.get(position));

        /*
         * Start the activity
         */

        startActivity(intent);
    }

    /**
     * Splits the list into two sections. Section 0 has one row per held offer, and section 1 has a
     * single loading row only while more results remain.
     */
    private class SearchOffersAdapter extends SectionListAdapter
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

                    return offers.size();

                case 1:

                    // One row when the server reports more matches than are held, otherwise none.
                    // Before any response both counts are 0, so the list is empty.
                    return offerTotalCount > offers.size() ? 1 : 0;
            }

            return 0;
        }

        @Override
        public View getView(int section, int row, View view, ViewGroup parent)
        {
            switch (section)
            {
                case 0:

                    view = getViewOffer(row, view, parent);

                    break;

                case 1:

                    view = getViewLoadMore(view, parent);

                    break;
            }

            return view;
        }

        private View getViewOffer(int position, View view, ViewGroup parent)
        {
            /*
             * Check if we can reuse the view
             */
            OfferItem offerItem;

            if (view == null)
            {
                offerItem = new OfferItem(getContext(), parent);

                view = offerItem.getView();
            }
            else
            {
                // A recycled view carries the OfferItem created with it, so that item is fetched
                // back and rebound instead of being rebuilt.
                offerItem = AdapterItem.getItem(view);
            }

            /*
             * Update the offer item
             */

            offerItem.update(offers.get(position));

            return view;
        }

        private View getViewLoadMore(View view, ViewGroup parent)
        {
            /*
             * Check if we can reuse the view
             */
            if (view == null)
            {
                // The loading row is inflated without attaching to parent; the list adds it
                // itself.
                view = getActivity().getLayoutInflater().inflate(R.layout.view_loading, parent, false);
            }

            /*
             * Load more
             */

            if (!isRefreshing())
            {
                // Drawing the loading row is what requests the next page, so scrolling to the end
                // pages in more results. The isRefreshing check stops redraws during a pending
                // load from starting duplicates.
                loadMore();
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id)
        {
            if (section == 0)
            {
                onOfferClick(row);
            }
            else
            {
                // Clicks outside section 0, that is on the loading row, go to the base adapter.
                super.onItemClick(parent, view, section, row, id);
            }
        }
    }
}
