/*
 * Lists the offers of one universe, fetched from universes/{id}/offers using the device location,
 * a sort order and an optional set of tag filters. It also sets the action bar title to the
 * universe name. refresh() reloads the offers from offset 0 and fetches the universe only when it
 * wasn't passed in the arguments. A loading row at the end of the list fetches the next page at
 * the current offer count. Each response replaces the tag list that feeds the filter menu item and
 * dialog, and each sort or filter change triggers a refresh. A request counter makes sure only the
 * response to the latest request is applied.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.selreto.activity.OfferActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Offer;
import com.selreto.api.model.Universe;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoListFragment;
import com.selreto.item.OfferItem;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.Selreto;
import com.selreto.util.SectionListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UniverseFragment extends SelretoListFragment {
    private String universeId;
    private Universe universe;
    /**
     * Read on each refresh and reused by the later pages of that refresh, so all pages of one list
     * share a location.
     */
    private Location location;
    private Sort sort;
    private Set<String> filterTagIds;
    private List<Offer> offers;
    /**
     * Total reported by the server; while it exceeds the loaded count, the adapter shows a loading
     * row.
     */
    private int offerTotalCount;
    private List<Offer.Tag> tags;
    /**
     * Incremented on each offers request; a response is applied only if its number is still the
     * latest.
     */
    private int offersRequest;

    private UniverseAdapter adapter;


    public static Bundle createArguments(String universeId) {
        Bundle arguments = new Bundle();
        arguments.putString("id", universeId);
        return arguments;
    }

    /**
     * Serializes the universe to JSON with Moshi, so the fragment can show its name at once and
     * skip fetching it.
     */
    public static Bundle createArguments(Context context, Universe universe) {
        Bundle arguments = createArguments(universe.id);

        String json = Selreto.get(context).getMoshi().adapter(Universe.class).toJson(universe);
        arguments.putString("universe", json);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        universeId = arguments.getString("id");

        String universeJson = arguments.getString("universe");
        if (universeJson != null) {
            try {
                // A string that Moshi cannot parse is rethrown as an unchecked exception.
                universe = getSelreto().getMoshi().adapter(Universe.class).fromJson(universeJson);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        sort = Sort.RELEVANCE;
        filterTagIds = new HashSet<>();
        offers = new ArrayList<>();
        offerTotalCount = 0;
        tags = new ArrayList<>();

        if (savedInstanceState != null) {
            // Restored values replace the defaults set just above.
            sort = (Sort) savedInstanceState.getSerializable("sort");

            ArrayList<String> savedFilterTagIds = savedInstanceState.getStringArrayList("filter_tag_ids");
            if (savedFilterTagIds != null)
                filterTagIds.addAll(savedFilterTagIds);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();

        Resources resources = getResources();
        adapter = new UniverseAdapter();
        setListAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        int borderDimen = resources.getDimensionPixelSize(R.dimen.screen_border);
        listView.setPadding(borderDimen, borderDimen, borderDimen, borderDimen);
        listView.setClipToPadding(false);
        listView.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDrawSelectorOnTop(true);
        listView.setOnItemClickListener(adapter);

        // Called before refresh so a universe from the arguments titles the screen before any
        // request returns.
        updateUniverse();
        refresh();
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Universes - Offer list");
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_universe_offers, menu);

        ActionBarIconColorHelper.setColor(menu.findItem(R.id.filter_tag), getContext());
        ActionBarIconColorHelper.setColor(menu.findItem(R.id.sort), getContext());

        switch (sort) {
            case RELEVANCE:
                menu.findItem(R.id.sort_relevance).setChecked(true);
                break;
            case DISTANCE:
                menu.findItem(R.id.sort_distance).setChecked(true);
                break;
        }

        // Tags come only from offer responses, so the filter stays hidden until one arrives;
        // onApiResultOffers then invalidates the menu to rebuild it.
        if (tags.isEmpty())
            menu.findItem(R.id.filter_tag).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        if (id == R.id.filter_tag) {
            showFilterTag();
        }
        else if (id == R.id.sort_relevance) {
            sort(Sort.RELEVANCE);
        }
        else if (id == R.id.sort_distance) {
            sort(Sort.DISTANCE);
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("filter_tag_ids", new ArrayList<>(filterTagIds));
        outState.putSerializable("sort", sort);
    }


    private void showFilterTag() {
        int length = tags.size();
        String[] names = new String[length];
        boolean[] selected = new boolean[length];
        for (int i = 0; i < length; i++) {
            Offer.Tag tag = tags.get(i);
            // Each label shows the tag name and its offer count, using 0 when the tag has no
            // extras.
            names[i] = getString(R.string.tag_filter_text, tag.name, tag.extras != null ? tag.extras.count : 0);
            selected[i] = filterTagIds.contains(tag.id);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.fragment_universe_filter_tag);
        builder.setMultiChoiceItems(names, selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                filterTag(which, isChecked);
                // The dialog closes after each tap, so each opening changes one tag and reloads
                // once.
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void filterTag(int index, boolean add) {
        // Out-of-range indices change nothing and don't refresh, but the analytics event below is
        // still sent.
        if (index >= 0 && index < tags.size()) {
            String id = tags.get(index).id;
            if (add) {
                if (!filterTagIds.contains(id))
                    filterTagIds.add(id);
            }
            else
                filterTagIds.remove(id);

            refresh();
        }
        getSelreto().getAnalyticsHelper().sendEvent("Universes - Offer list", "Offer list", "Filter", "Tag");
    }


    private void sort(Sort sort) {
        this.sort = sort;

        // Rebuilding the menu moves the check mark to the new sort item.
        getActivity().supportInvalidateOptionsMenu();
        refresh();

        String label;
        switch (this.sort) {
            case RELEVANCE:
                label = "Relevance";
                break;
            case DISTANCE:
                label = "Distance";
                break;
            default:
                throw new RuntimeException("Invalid sort");
        }

        getSelreto().getAnalyticsHelper().sendEvent("Universes - Offer list", "Offer list", "Sort", label);
    }


    private void refresh() {
        refreshUniverse();
        refreshOffers();
    }


    private void refreshUniverse() {
        // A universe from the arguments or from an earlier successful fetch is never requested
        // again.
        if (universe != null)
            return;

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url().addPathSegment("universes").addPathSegment(universeId);
        builder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Universe>() {
            @Override
            protected void onResult(Api.Result<Universe> result) {
                onApiResultUniverse(result);
            }
        });
    }

    private void onApiResultUniverse(Api.Result<Universe> result) {
        // On a handled error the universe stays null, so the next refresh asks for it again.
        if (ApiErrorHelper.handle(getContext(), result))
            return;
        universe = result.data;

        updateUniverse();
    }


    private void updateUniverse() {
        if (universe == null)
            return;
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(universe.name);
    }


    private void refreshOffers() {
        location = getSelreto().getLocationManager().getLocation();

        loadOffers(0);
    }

    private void loadMoreOffers() {
        loadOffers(offers.size());
    }

    private void loadOffers(final int offset) {
        // Marking the list as refreshing also stops the loading row from starting another page
        // while this one is in flight.
        setRefreshing(true);
        final int request = ++offersRequest;

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url()
                .addPathSegment("universes").addPathSegment(universeId)
                .addPathSegment("offers")
                .setQueryParameter("lat", Double.toString(location.getLatitude()))
                .setQueryParameter("lon", Double.toString(location.getLongitude()))
                .setQueryParameter("sort", sort.toString());
        // The first page leaves out offset; later pages send the count already loaded.
        if (offset > 0)
            builder.url().setQueryParameter("offset", Integer.toString(offset));
        if (!filterTagIds.isEmpty()) {
            // The selected ids are joined with commas in set iteration order, for example two tags
            // a and b give tags=a,b or tags=b,a.
            StringBuilder stringBuilder = new StringBuilder();
            boolean isFirst = true;
            for (String id : filterTagIds) {
                if (isFirst)
                    isFirst = false;
                else
                    stringBuilder.append(",");
                stringBuilder.append(id);
            }
            builder.url().setQueryParameter("tags", stringBuilder.toString());
        }
        builder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Offer.ListResultWithTags>() {
            @Override
            protected void onResult(Api.Result<Offer.ListResultWithTags> result) {
                // A page of an older query is dropped and leaves the newer request refreshing.
                if (request != offersRequest)
                    return;
                setRefreshing(false);
                onApiResultOffers(result, offset == 0);
            }
        });
    }

    private void onApiResultOffers(Api.Result<Offer.ListResultWithTags> result, boolean clear) {
        if (ApiErrorHelper.handle(getContext(), result))
            return;
        // A load from offset 0 replaces the list; later pages are appended.
        if (clear)
            offers.clear();
        offers.addAll(result.data.offers);
        offerTotalCount = result.data.totalCount;
        // The tag list is replaced by each response, including page loads.
        tags.clear();
        tags.addAll(result.data.tags);
        adapter.notifyDataSetChanged();
        getActivity().supportInvalidateOptionsMenu();
    }


    private void onOfferClick(int index) {
        startActivity(OfferActivity.createIntent(getContext(), offers.get(index)));
    }


    /**
     * toString returns the lower-case value sent as the sort query parameter.
     */
    private enum Sort {
        RELEVANCE("relevance"),
        DISTANCE("distance");

        private final String value;


        Sort(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }


    /**
     * Section 0 holds the loaded offers; section 1 holds at most one loading row.
     */
    private class UniverseAdapter extends SectionListAdapter {
        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case 0:
                    return offers.size();
                case 1:
                    // For example, with 45 offers in total and 20 loaded there is one loading row,
                    // and showing it loads from offset 20.
                    return offerTotalCount > offers.size() ? 1 : 0;
            }
            return 0;
        }

        @Override
        public View getView(int section, int row, View view, ViewGroup parent) {
            switch (section) {
                case 0:
                    view = getViewOffer(row, view, parent);
                    break;
                case 1:
                    view = getViewLoading(view, parent);
                    break;
            }
            return view;
        }


        private View getViewOffer(int index, View view, ViewGroup parent) {
            OfferItem item = null;
            if (view == null) {
                item = new OfferItem(getContext(), parent);
                view = item.getView();
            }
            else
                item = AdapterItem.getItem(view);
            item.update(offers.get(index));
            return view;
        }

        private View getViewLoading(View view, ViewGroup parent) {
            if (view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.view_loading, parent, false);
            // Paging is driven by rendering: each time the loading row is drawn while nothing is
            // loading, the next page is requested.
            if (!isRefreshing())
                loadMoreOffers();
            return view;
        }


        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int section, int row, long id) {
            // Taps on the loading row in section 1 are ignored.
            switch (section) {
                case 0:
                    onOfferClick(row);
                    break;
            }
        }
    }
}
