/*
 * Shows nearby shopping universes as a grid and opens the chosen one. onViewCreated configures the
 * grid, installs the adapter and starts refresh, which sends the current location to the API's
 * universes endpoint. The result replaces the shared universes list, which the inner adapter reads
 * for its row count, its views and its clicks. A click either starts the fuel store screen, opens
 * the blog URL in another app, or starts a UniverseActivity for that universe.
 */
package com.selreto.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selreto.activity.FuelStoresActivity;
import com.selreto.activity.UniverseActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Universe;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoGridFragment;
import com.selreto.item.UniverseItem;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.Log;
import com.selreto.util.SectionListAdapter;

import java.util.ArrayList;
import java.util.List;

public class UniversesFragment extends SelretoGridFragment {

    private Location location;
    private List<Universe> universes;
    private UniversesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // location is filled in on every refresh; universes starts empty, so the adapter reports
        // zero rows and the grid shows its empty view until the first result arrives.
        location = null;
        universes = new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridView gridView = getGridView();
        Resources resources = getResources();
        // The column count comes from an integer resource, so it can differ per screen
        // configuration without changing this code.
        gridView.setNumColumns(resources.getInteger(R.integer.item_block_simple_grid_horizontal_count));
        int borderPadding = resources.getDimensionPixelSize(R.dimen.screen_border);
        gridView.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);
        // Turning off clipping lets rows scroll under the border padding instead of being cut off
        // at its edge.
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_horizontal));
        gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        gridView.setDrawSelectorOnTop(true);

        // The same adapter serves as the click listener, so it can turn a flat grid position into
        // the section and row its onItemClick receives.
        adapter = new UniversesAdapter();
        setGridAdapter(adapter);
        getEmptyLoadingView().setEmptyMessage(R.string.fragment_universes_empty);

        gridView.setOnItemClickListener(adapter);

        // This first load runs on every view creation, including after the view is recreated; a
        // swipe calls the same method again.
        refresh();
    }

    //
    // SwipeRefreshLayout support
    //

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refresh();
            }
        };
    }

    //
    // Refresh
    //

    private void refresh() {
        // Turns on both the swipe spinner and the empty view's loading state, where the layout has
        // them.
        setRefreshing(true);

        // The location is read again on each refresh, so a swipe picks up a new position.
        location = getSelreto().getLocationManager().getLocation();
        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();
        builder.url()
                .addPathSegment("universes")
                .setQueryParameter("lat", Double.toString(location.getLatitude()))
                .setQueryParameter("lon", Double.toString(location.getLongitude()));
        // The call is tagged with this fragment, the same object the delegate passes to the API's
        // cancel in onDestroy and onDetach.
        builder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Universe.ListResult>() {
            @Override
            protected void onResult(Api.Result<Universe.ListResult> result) {
                // The spinner is stopped before the result is checked, so it stops on errors as
                // well as on success.
                setRefreshing(false);
                onApiResult(result);
            }
        });
    }

    private void onApiResult(Api.Result<Universe.ListResult> result) {
        // A false return from the error helper is treated as success; on an error the previous
        // list is kept and the grid is not refreshed.
        if (!ApiErrorHelper.handle(getContext(), result)) {
            // The list is cleared and refilled rather than appended to, so a repeated refresh
            // never duplicates rows.
            universes.clear();
            universes.addAll(result.data.universes);
            adapter.notifyDataSetChanged();
        }
    }

    //
    // Universe
    //

    private class UniversesAdapter extends SectionListAdapter {
        @Override
        public int getSectionCount() {
            // There is a single section, with id 0, so every other switch in the adapter only acts
            // on case 0.
            return 1;
        }

        @Override
        public int getRowCount(int sectionId) {
            int rows = 0;
            switch (sectionId) {
                case 0:
                    // Any section id other than 0 falls through and reports zero rows.
                    rows = universes.size();
                    break;
            }
            return rows;
        }

        @Override
        public View getView(int sectionId, int rowId, View convertView, ViewGroup parent) {
            // For an unknown section the recycled view is handed back unchanged.
            View view = convertView;
            switch (sectionId) {
                case 0:
                    view = getViewUniverse(rowId, view, parent);
                    break;
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int sectionId, int rowId, long id) {
            switch (sectionId) {
                case 0:
                    UniversesFragment.this.onUniverseClick(rowId);
                    break;
                default:
                    // Clicks outside section 0 go to the base adapter's default handling.
                    super.onItemClick(parent, view, sectionId, rowId, id);
            }
        }

        private View getViewUniverse(int rowId, View view, ViewGroup parent) {
            UniverseItem item;
            // A null convertView means no recycled view is available, so a new UniverseItem builds
            // one; otherwise the item already bound to the recycled view is fetched and reused.
            if (view == null) {
                item = new UniverseItem(getContext(), parent);
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }

            // rowId indexes straight into universes, so it must stay below the size reported by
            // getRowCount.
            item.update(universes.get(rowId));

            return view;
        }
    }

    private void onUniverseClick(int rowId) {
        Universe universe = universes.get(rowId);
        // Two universe ids from string resources have their own destinations; universe.id must be
        // non-null, since equals is called on it.
        if (universe.id.equals(getString(R.string.app_selreto_fuel_universe))) {
            startActivity(new Intent(getContext(), FuelStoresActivity.class));
        } else if (universe.id.equals(getString(R.string.app_selreto_blog_universe))) {
            getSelreto().getAnalyticsHelper().sendEvent("Shopping - Universes", "Blog", "Open");
            try {
                // The blog is opened in whatever app handles ACTION_VIEW for that URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_selreto_blog_url)));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no installed app can handle the URL, the exception is only logged, so the
                // click does nothing visible.
                Log.e(e);
            }
        } else {
            // Every other id opens the generic universe screen, which is given the whole Universe
            // object.
            startActivity(UniverseActivity.createIntent(getContext(), universe));
        }
    }

    //
    // Analytics
    //

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is reported on every resume, not only when the fragment is first
        // created.
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Shopping - Universes");
    }

}
