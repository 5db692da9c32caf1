/*
 * Lists fuel stations near the device location in a paged grid, filtered by the chosen fuel types
 * and sorted by relevance or distance. The chosen fuels are kept as a JSON array in shared
 * preferences and read back in onCreate, and the sort survives recreation through the saved state
 * bundle. Each load queries the fuels/stores endpoint with the current location, sort, fuel list
 * and an offset, and onApiResult either replaces the store list or extends it. The adapter shows a
 * map row, one row per store, and a loading row that requests the next page when it is bound. Menu
 * choices, the first-run fuel dialog and significant location changes each restart loading from
 * offset zero.
 */
package com.selreto.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.selreto.activity.FuelStoreActivity;
import com.selreto.activity.FuelStoreMapActivity;
import com.selreto.api.Api;
import com.selreto.api.model.Fuel;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.base.SelretoGridFragment;
import com.selreto.item.MapItem;
import com.selreto.item.StoreItem;
import com.selreto.util.ActionBarIconColorHelper;
import com.selreto.util.AdapterItem;
import com.selreto.util.ApiErrorHelper;
import com.selreto.util.FuelHelper;
import com.selreto.util.LocationManager;
import com.selreto.util.Log;
import com.selreto.util.SectionListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FuelStoresFragment extends SelretoGridFragment {
    /**
     * Each array below is one filter choice. onCreateOptionsMenu compares the current selection
     * against these same arrays with Arrays.equals to check the matching menu item.
     */
    private static final Fuel.Type[] FUELS_SP95_E10 =
            {Fuel.Type.TYPE_SP95, Fuel.Type.TYPE_E10};
    private static final Fuel.Type[] FUELS_E10 = {Fuel.Type.TYPE_E10};
    private static final Fuel.Type[] FUELS_SP95 = {Fuel.Type.TYPE_SP95};
    private static final Fuel.Type[] FUELS_SP98 = {Fuel.Type.TYPE_SP98};
    private static final Fuel.Type[] FUELS_GAZOLE = {Fuel.Type.TYPE_GAZOLE};
    private static final Fuel.Type[] FUELS_GPL = {Fuel.Type.TYPE_GPL};
    private static final Fuel.Type[] FUELS_E85 = {Fuel.Type.TYPE_E85};

    /**
     * The order must match the entries of R.array.fuel_names, because showInitFuelDialog maps the
     * picked index straight into this array. For example, index 0 selects SP95 and E10 together.
     */
    private static final Fuel.Type[][] FUELS = {
            FuelStoresFragment.FUELS_SP95_E10,
            FuelStoresFragment.FUELS_E10,
            FuelStoresFragment.FUELS_SP95,
            FuelStoresFragment.FUELS_SP98,
            FuelStoresFragment.FUELS_GAZOLE,
            FuelStoresFragment.FUELS_GPL,
            FuelStoresFragment.FUELS_E85,
    };

    /**
     * Store row that also shows the price for the fragment's current fuels. The fuels are read at
     * each update, so a filter change appears on the next notifyDataSetChanged.
     */
    private class FuelStoreItem extends StoreItem {
        public FuelStoreItem(Context context, ViewGroup parent) {
            super(context, parent);

            priceView.setVisibility(View.VISIBLE);
        }

        @Override
        public void update(Store store) {
            super.update(store);

            priceView.setText(FuelHelper.getStorePrice(store, fuels, getContext().getResources()));
        }
    }

    /**
     * toString gives the value sent as the sort query parameter, so renaming a constant does not
     * change the request.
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
     * Lays rows out in three sections: section 0 is a single map row, section 1 holds the loaded
     * stores, and section 2 is a loading row.
     */
    private class FuelStoresAdapter extends SectionListAdapter {
        @Override
        public int getSectionCount() {
            return 3;
        }

        @Override
        public int getRowCount(int section) {
            int rowCount;

            switch (section) {
                case 0:
                    // The map row appears only once at least one store is loaded.
                    rowCount = stores.isEmpty() ? 0 : 1;
                    break;
                case 1:
                    rowCount = stores.size();
                    break;
                case 2:
                    // A loading row is shown while fewer stores are held than the server's total.
                    // For example, 20 of 45 loaded gives one row, and 45 of 45 gives none.
                    rowCount = stores.size() < storeTotalCount ? 1 : 0;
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

        /**
         * Reuses the MapItem of a recycled convertView, or else builds one wired to onMapClick.
         * Either way, it is updated with the location used by the last load.
         */
        private View getViewMap(View convertView, ViewGroup parent) {
            MapItem mapItem;

            if (convertView == null) {
                mapItem = new MapItem(getContext(), parent, new MapItem.Listener() {
                    @Override
                    public void onClick() {
                        onMapClick();
                    }
                });
                convertView = mapItem.getView();
            } else {
                mapItem = AdapterItem.getItem(convertView);
            }

            mapItem.update(location);

            return convertView;
        }

        private View getViewStore(int index, View convertView, ViewGroup parent) {
            FuelStoreItem storeItem;

            if (convertView == null) {
                storeItem = new FuelStoreItem(getContext(), parent);
                convertView = storeItem.getView();
            } else {
                storeItem = AdapterItem.getItem(convertView);
            }

            storeItem.update(stores.get(index));

            return convertView;
        }

        /**
         * Binding this row is what requests the next page. The isRefreshing check keeps a second
         * request from starting while one is in flight, since the row can be bound again before
         * results arrive.
         */
        private View getViewLoadMore(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.view_loading, parent, false);
            }

            if (!isRefreshing()) {
                loadMoreFuelStores();
            }

            return convertView;
        }

        /**
         * Store rows open the detail screen. The map row's click goes through MapItem's own
         * listener, and other sections fall through to the base adapter.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            if (section == 1) {
                onStoreClick(stores.get(row));
            } else {
                super.onItemClick(parent, view, section, row, id);
            }
        }
    }

    /**
     * The location the current list was loaded for. checkLocationChange compares the device's
     * present location against it.
     */
    private Location location;
    /**
     * Stays null until a choice is saved. A null value makes onResume show the first-run fuel
     * dialog and leaves the fuels query parameter out.
     */
    private Fuel.Type[] fuels;
    private Sort sort;
    private List<Store> stores;
    /**
     * The total the server reports for the whole query, not the count held in stores.
     */
    private int storeTotalCount;
    private FuelStoresAdapter adapter;
    private LocationManager.Listener locationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fuels = null;
        // The preference holds a JSON array of Fuel.Type strings in the format fuel() writes. A
        // malformed value is logged and fuels stays null, so the dialog asks again.
        String stringFuels = getSelreto().getPreferences().getString("fragment.fuel_store_list.fuels", null);

        if (stringFuels != null) {
            try {
                JSONArray jsonFuels = new JSONArray(stringFuels);
                int fuelCount = jsonFuels.length();
                Fuel.Type[] fuels = new Fuel.Type[fuelCount];

                for (int i = 0; i < fuelCount; i++) {
                    fuels[i] = Fuel.Type.get(jsonFuels.getString(i));
                }

                // Assigned only after every entry has parsed, so a failure midway never leaves a
                // half-filled array in the field.
                this.fuels = fuels;
            } catch (JSONException exception) {
                Log.e(exception);
            }
        }

        sort = Sort.RELEVANCE;
        location = null;
        stores = new ArrayList<>();
        storeTotalCount = 0;
        locationListener = new LocationManager.Listener() {
            @Override
            public void onLocationChanged() {
                checkLocationChange();
            }
        };

        if (savedInstanceState != null) {
            // Replaces the default relevance sort with the one saved in onSaveInstanceState.
            sort = (Sort) savedInstanceState.getSerializable("sort");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GridView gridView = getGridView();
        Resources resources = getResources();

        gridView.setNumColumns(resources.getInteger(R.integer.item_block_simple_grid_horizontal_count));

        int padding = resources.getDimensionPixelSize(R.dimen.screen_border);

        gridView.setPadding(padding, padding, padding, padding);
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_horizontal));
        gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.item_grid_spacing_vertical));
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        gridView.setDrawSelectorOnTop(true);
        adapter = new FuelStoresAdapter();
        setGridAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
        getEmptyLoadingView().setEmptyMessage(R.string.fragment_fuel_stores_empty);
        // Loads the first page at once. This load also records the location that later
        // checkLocationChange calls compare against.
        refreshFuelStores();
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener onCreateSwipeRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFuelStores();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so location callbacks arrive only while the
        // fragment is resumed.
        getSelreto().getLocationManager().registerListener(locationListener);
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(),
                "Fuel - Gas station list");

        if (fuels == null) {
            showInitFuelDialog();
        }

        // Catches moves made while paused, since the listener was not registered during that time.
        checkLocationChange();
    }

    @Override
    public void onPause() {
        super.onPause();

        getSelreto().getLocationManager().unregisterListener(locationListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_fuel_store_list, menu);
        ActionBarIconColorHelper.setColor(menu.findItem(R.id.fuel), getContext());
        ActionBarIconColorHelper.setColor(menu.findItem(R.id.sort), getContext());
        
        // Checks the menu item whose array has the same content as the current fuels. A stored
        // combination that matches no array leaves every fuel item unchecked.
        if (fuels != null) {
            if (Arrays.equals(fuels, FuelStoresFragment.FUELS_SP95_E10)) {
                menu.findItem(R.id.fuels_sp95_e10).setChecked(true);
            } else if (Arrays.equals(fuels, FuelStoresFragment.FUELS_E10)) {
                menu.findItem(R.id.fuels_e10).setChecked(true);
            } else if (Arrays.equals(fuels, FuelStoresFragment.FUELS_SP95)) {
                menu.findItem(R.id.fuels_sp95).setChecked(true);
            } else if (Arrays.equals(fuels, FuelStoresFragment.FUELS_SP98)) {
                menu.findItem(R.id.fuels_sp98).setChecked(true);
            } else if (Arrays.equals(fuels, FuelStoresFragment.FUELS_GAZOLE)) {
                menu.findItem(R.id.fuels_gazole).setChecked(true);
            } else if (Arrays.equals(fuels, FuelStoresFragment.FUELS_GPL)) {
                menu.findItem(R.id.fuels_gpl).setChecked(true);
            } else if (Arrays.equals(fuels, FuelStoresFragment.FUELS_E85)) {
                menu.findItem(R.id.fuels_e85).setChecked(true);
            }
        }

        if (sort.equals(Sort.RELEVANCE)) {
            menu.findItem(R.id.sort_relevance).setChecked(true);
        } else if (sort.equals(Sort.DISTANCE)) {
            menu.findItem(R.id.sort_distance).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item handled here. Unknown ids go to the base class.
        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == R.id.fuels_sp95_e10) {
            fuel(FuelStoresFragment.FUELS_SP95_E10);
        } else if (itemId == R.id.fuels_e10) {
            fuel(FuelStoresFragment.FUELS_E10);
        } else if (itemId == R.id.fuels_sp95) {
            fuel(FuelStoresFragment.FUELS_SP95);
        } else if (itemId == R.id.fuels_sp98) {
            fuel(FuelStoresFragment.FUELS_SP98);
        } else if (itemId == R.id.fuels_gazole) {
            fuel(FuelStoresFragment.FUELS_GAZOLE);
        } else if (itemId == R.id.fuels_gpl) {
            fuel(FuelStoresFragment.FUELS_GPL);
        } else if (itemId == R.id.fuels_e85) {
            fuel(FuelStoresFragment.FUELS_E85);
        } else if (itemId == R.id.sort_relevance) {
            sort(Sort.RELEVANCE);
        } else if (itemId == R.id.sort_distance) {
            sort(Sort.DISTANCE);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("sort", sort);
    }

    /**
     * Saves the choice as a JSON array of Fuel.Type strings, the format onCreate parses. A null
     * selection is stored as an empty array, which onCreate later reads back as an empty, non-null
     * array, so the dialog does not show again.
     */
    private void fuel(Fuel.Type[] fuels) {
        this.fuels = fuels;

        JSONArray jsonFuels = new JSONArray();

        if (this.fuels != null) {
            for (Fuel.Type fuel : this.fuels) {
                jsonFuels.put(fuel.toString());
            }
        }

        SharedPreferences.Editor editor = getSelreto().getPreferences().edit();

        editor.putString("fragment.fuel_store_list.fuels", jsonFuels.toString());
        // Rebuilding the menu lets onCreateOptionsMenu check the newly chosen item.
        getActivity().supportInvalidateOptionsMenu();
        editor.apply();
        refreshFuelStores();
        getSelreto().getAnalyticsHelper().sendEvent("Fuel - Gas station list",
                "Gas station list", "Filter");
    }

    private void sort(Sort sort) {
        this.sort = sort;
        getActivity().supportInvalidateOptionsMenu();
        refreshFuelStores();

        String analyticsLabel;

        // Relevance is reported to analytics under the label Price. Any other constant throws, so
        // a new Sort value needs its own case here.
        switch (this.sort) {
            case RELEVANCE:
                analyticsLabel = "Price";
                break;

            case DISTANCE:
                analyticsLabel = "Distance";
                break;

            default:
                throw new RuntimeException("Invalid sort");
        }

        getSelreto().getAnalyticsHelper().sendEvent("Fuel - Gas station list",
                "Gas station list", "Sort", analyticsLabel);
    }

    private void refreshFuelStores() {
        loadFuelStores(0);
    }

    private void loadMoreFuelStores() {
        loadFuelStores(stores.size());
    }

    /**
     * Pages by offset: 0 restarts the list so that onApiResult clears the stores, while
     * loadMoreFuelStores passes the count already held. The location is read and kept before the
     * request, so the map row and later change checks use the same point.
     */
    private void loadFuelStores(final int offset) {
        setRefreshing(true);
        location = getSelreto().getLocationManager().getLocation();

        Api.Call.Builder builder = getSelreto().getApi().newCallBuilder();

        builder.url().addPathSegment("fuels")
                .addPathSegment("stores")
                .addQueryParameter("lat", Double.toString(location.getLatitude()))
                .addQueryParameter("lon", Double.toString(location.getLongitude()))
                .addQueryParameter("sort", sort.toString());

        String fuelsParameter = createFuelsParameters();

        if (fuelsParameter != null) {
            builder.url().addQueryParameter("fuels", fuelsParameter);
        }

        if (offset > 0) {
            builder.url().addQueryParameter("offset", Integer.toString(offset));
        }

        // Refreshing is turned off as soon as the result arrives, whether it succeeded or failed,
        // before the result is applied.
        builder.tag(this).expectedStatusCode(200).build().execute(new Api.Callback<Store.ListResult>() {
            @Override
            protected void onResult(Api.Result<Store.ListResult> result) {
                setRefreshing(false);
                onApiResult(result, offset == 0);
            }
        });
    }

    /**
     * Joins the fuel types' toString values with commas, so two types give "first,second". Null or
     * empty fuels give null, and the parameter is then left out.
     */
    private String createFuelsParameters() {
        String fuelsParameter = null;

        if (fuels != null && fuels.length > 0) {
            fuelsParameter = "";

            for (int i = 0; i < fuels.length; i++) {
                if (i > 0) {
                    fuelsParameter += ",";
                }

                fuelsParameter += fuels[i];
            }
        }

        return fuelsParameter;
    }

    private void onApiResult(Api.Result<Store.ListResult> result, boolean clearStores) {
        // When handle reports the result as handled, the list and the total are left unchanged.
        if (!ApiErrorHelper.handle(getContext(), result)) {
            if (clearStores) {
                stores.clear();
            }

            // Appending relies on the page at the requested offset following the stores already
            // held. A first page replaces them instead.
            stores.addAll(result.data.stores);
            storeTotalCount = result.data.totalCount;
            adapter.notifyDataSetChanged();
        }
    }

    private void onMapClick() {
        startActivity(FuelStoreMapActivity.createIntent(getContext(), stores, fuels));
    }

    private void onStoreClick(Store store) {
        getContext().startActivity(FuelStoreActivity.createIntent(getContext(), store, fuels));
    }

    private void showInitFuelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.fragment_fuel_stores_dialog_choice_title);
        builder.setNeutralButton(R.string.fragment_fuel_stores_dialog_choice_message, null);
        // No item starts checked (-1). Picking one saves the FUELS entry at the same index and
        // closes the dialog.
        builder.setSingleChoiceItems(R.array.fuel_names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0 && which < FuelStoresFragment.FUELS.length) {
                    FuelStoresFragment.this.fuel(FuelStoresFragment.FUELS[which]);
                    dialog.dismiss();
                }
            }
        });
        // The neutral button only carries the message text and is disabled once the dialog shows.
        // getButton's result is null-checked before use.
        Button neutralButton = builder.show().getButton(DialogInterface.BUTTON_NEUTRAL);

        if (neutralButton != null) {
            neutralButton.setEnabled(false);
        }
    }

    private void checkLocationChange() {
        LocationManager locationManager = getSelreto().getLocationManager();

        // Reloads from offset zero only when LocationManager judges the move from the last loaded
        // location significant.
        if (locationManager.isSignificantChange(location, locationManager.getLocation())) {
            refreshFuelStores();
        }
    }
}
