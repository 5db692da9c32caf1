/*
 * Builds fuel-specific store intents by passing the store and the selected fuel types to
 * FuelStoreFragment.createArguments, then to the base activity's createIntent. createFragment
 * supplies the fragment that the base activity hosts.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selreto.api.model.Fuel;
import com.selreto.api.model.Store;
import com.selreto.fragment.AbstractStoreFragment;
import com.selreto.fragment.FuelStoreFragment;

public class FuelStoreActivity extends AbstractStoreActivity {

    public static Intent createIntent(Context context, Store store, Fuel.Type[] fuels) {
        Bundle arguments = FuelStoreFragment.createArguments(context, store, fuels);
        return AbstractStoreActivity.createIntent(context, FuelStoreActivity.class, arguments);
    }

    @Override
    protected AbstractStoreFragment createFragment() {
        return new FuelStoreFragment();
    }

}
