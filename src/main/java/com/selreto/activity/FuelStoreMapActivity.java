/*
 * Builds fuel-specific map intents by passing the stores and the selected fuel types to
 * FuelStoreMapFragment.createArguments, then to the base map activity's createIntent.
 * createFragment supplies the map fragment that the base class hosts.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selreto.api.model.Fuel;
import com.selreto.api.model.Store;
import com.selreto.fragment.AbstractStoreMapFragment;
import com.selreto.fragment.FuelStoreMapFragment;

import java.util.List;

public class FuelStoreMapActivity extends AbstractStoreMapActivity {

    public static Intent createIntent(Context context, List<Store> stores, Fuel.Type[] fuels) {
        Bundle arguments = FuelStoreMapFragment.createArguments(context, stores, fuels);
        return AbstractStoreMapActivity.createIntent(context, FuelStoreMapActivity.class, arguments);
    }

    @Override
    protected AbstractStoreMapFragment createFragment() {
        return new FuelStoreMapFragment();
    }

}
