/*
 * Shows stores on a map, where each marker title adds the store's price for the chosen fuel types,
 * and opens FuelStoreActivity for a store passed to onStoreClick. The fuel selection travels
 * through the fragment arguments: createArguments stores it as a serializable list under
 * "selected_fuels", and onCreate reads it back into an array. The marker title and the click
 * handler both use that array.
 */
package com.selreto.fragment;

import android.content.Context;
import android.os.Bundle;

import com.selreto.activity.FuelStoreActivity;
import com.selreto.api.model.Fuel;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.util.FuelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FuelStoreMapFragment extends AbstractStoreMapFragment {
    private Fuel.Type[] selectedFuels;

    public static Bundle createArguments(Context context, List<Store> stores,
                                         Fuel.Type[] selectedFuels) {
        Bundle arguments = createArguments(context, stores);
        FuelStoreMapFragment.addArgumentsSelectedFuels(arguments, selectedFuels);
        return arguments;
    }

    /**
     * Stores the array as an ArrayList, the type that onCreate casts back to. A null selection
     * leaves the key absent, so onCreate keeps selectedFuels null.
     */
    private static void addArgumentsSelectedFuels(Bundle arguments, Fuel.Type[] selectedFuels) {
        if (selectedFuels != null) {
            arguments.putSerializable("selected_fuels",
                    new ArrayList<Fuel.Type>(Arrays.asList(selectedFuels)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<Fuel.Type> selectedFuelsList =
                (ArrayList<Fuel.Type>) getArguments().getSerializable("selected_fuels");

        if (selectedFuelsList != null) {
            selectedFuels = new Fuel.Type[selectedFuelsList.size()];
            // toArray fills the presized array when the list fits, so the result holds the list's
            // types in the same order.
            selectedFuels = selectedFuelsList.toArray(selectedFuels);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(),
                "Fuel - Gas station map");
    }

    @Override
    protected String getAnalyticsName() {
        return "Fuel - Gas station map";
    }

    @Override
    protected String getMarkerTitle(Store store) {
        // Formats the base title together with the price text from FuelHelper. selectedFuels is
        // null here when no selection was passed in the arguments.
        return getString(R.string.fragment_fuel_store_map_marker_title_format, super.getMarkerTitle(store),
                FuelHelper.getStorePrice(store, selectedFuels, getResources()));
    }

    @Override
    protected void onStoreClick(Store store) {
        startActivity(FuelStoreActivity.createIntent(getContext(), store, selectedFuels));
    }
}
