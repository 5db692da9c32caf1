/*
 * Gas station variant of the store screen. It adds two sections to the base store adapter: a
 * "fuels" title row and one row per fuel the store lists. A fuel row is highlighted when its type
 * is among the fuel types passed in the arguments. Store data comes from fuels/stores/{storeId},
 * and the adapter reads the store field whenever it draws these rows.
 */
package com.selreto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.selreto.api.model.Fuel;
import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.item.FuelItem;
import com.selreto.item.StoreSectionTitleItem;
import com.selreto.util.AdapterItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;

public class FuelStoreFragment extends AbstractStoreFragment {

    //------------------------------------------------------------------------------------
    // Entry
    //------------------------------------------------------------------------------------

    public static Bundle createArguments(Context context, Store store, Fuel.Type[] selectedFuels) {
        Bundle arguments = AbstractStoreFragment.createArguments(context, store);
        if (selectedFuels != null) {
            // The array is copied into a java.util.ArrayList, which is Serializable, so onCreate
            // can read it back as a List. A null array stores nothing under the key.
            arguments.putSerializable("selected_fuels", new ArrayList<>(Arrays.asList(selectedFuels)));
        }
        return arguments;
    }

    //------------------------------------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // selectedFuels is never null, and it is empty when no types were passed, so getViewFuel
        // can call contains without a null check.
        selectedFuels = new ArrayList<>();
        {
            final List<Fuel.Type> fuels = (List<Fuel.Type>)getArguments().getSerializable("selected_fuels");
            if (fuels != null) {
                selectedFuels.addAll(fuels);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Fuel - Gas station");
    }

    //------------------------------------------------------------------------------------
    // getAnalyticsName
    //------------------------------------------------------------------------------------

    @Override
    protected String getAnalyticsName() {
        return "Fuel - Gas station";
    }

    //------------------------------------------------------------------------------------
    // Adapter
    //------------------------------------------------------------------------------------

    @Override
    protected AbstractStoreFragment.AbstractStoreAdapter createAdapter() {
        return new FuelStoreAdapter();
    }

    private class FuelStoreAdapter extends AbstractStoreAdapter {

        @Override
        public int getSectionCount() {
            return super.getSectionCount() + 2;
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case 1:
                    // The title row exists only when the store is loaded and lists at least one
                    // fuel. Otherwise the switch breaks and the section reports 0 rows.
                    if ((store != null) && (store.extras != null) && (store.extras.fuels != null) && (store.extras.fuels.size() > 0)) {
                        return 1;
                    }
                    break;
                case 2:
                    if ((store != null) && (store.extras != null) && (store.extras.fuels != null)) {
                        // There is one row per listed fuel. A store that is not loaded yet, or
                        // that has no extras or fuel list, gives 0.
                        return store.extras.fuels.size();
                    }
                    return 0;
                // Sections other than 1 and 2 are delegated to the base adapter, as they also are
                // in getView and isEnabled.
                default:
                    return super.getRowCount(section);
            }
            return 0;
        }

        @Override
        public View getView(int section, int row, View view, ViewGroup viewGroup) {
            switch (section) {
                case 1:
                    view = getViewStoreFuelsTitle(view, viewGroup);
                    break;
                case 2:
                    view = getViewFuel(row, view, viewGroup);
                    break;
                default:
                    view = super.getView(section, row, view, viewGroup);
                    break;
            }
            return view;
        }

        private View getViewStoreFuelsTitle(View view, ViewGroup viewGroup) {
            StoreSectionTitleItem item;
            if (view == null) {
                item = new StoreSectionTitleItem(getContext(), viewGroup);
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }
            item.update(getResources().getString(R.string.fragment_fuel_store_fuels_title));
            return view;
        }

        private View getViewFuel(int index, View view, ViewGroup viewGroup) {
            FuelItem item;
            if (view == null) {
                item = new FuelItem(getContext(), viewGroup);
                view = item.getView();
            } else {
                item = AdapterItem.getItem(view);
            }
            if ((store != null) && (store.extras != null) && (store.extras.fuels != null)) {
                final Fuel fuel = store.extras.fuels.get(index);
                // Highlighting compares only the fuel type. For example, a screen opened with a
                // single selected type highlights just the rows whose fuel has that type, and an
                // empty selection highlights none.
                final boolean highlighted = selectedFuels.contains(fuel.type);
                item.update(fuel, highlighted);
            }
            return view;
        }

        @Override
        public boolean isEnabled(int section, int row) {
            switch (section) {
                case 1:
                    // The title row cannot be selected, while every fuel row stays enabled.
                    return false;
                case 2:
                    return true;
                default:
                    return super.isEnabled(section, row);
            }
        }
    }

    //------------------------------------------------------------------------------------
    // buildApiUrlRefreshStore
    //------------------------------------------------------------------------------------

    @Override
    protected void buildApiUrlRefreshStore(HttpUrl.Builder urlBuilder) {
        // This appends fuels/stores/{storeId} to the URL builder the base class passes in, where
        // storeId is the base class's field.
        urlBuilder.addPathSegment("fuels").addPathSegment("stores").addPathSegment(storeId);
    }

    //------------------------------------------------------------------------------------
    // Data
    //------------------------------------------------------------------------------------

    private List<Fuel.Type> selectedFuels;
}
