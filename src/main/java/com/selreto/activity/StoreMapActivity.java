/*
 * Supplies the map fragment and a store-list intent for the store map screen, leaving screen setup
 * to AbstractStoreMapActivity.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;

import com.selreto.api.model.Store;
import com.selreto.fragment.AbstractStoreMapFragment;
import com.selreto.fragment.StoreMapFragment;

import java.util.List;

public class StoreMapActivity extends AbstractStoreMapActivity {

    public static Intent createIntent(Context parentContext, List<Store> stores) {
        // Arguments are built from the whole store list.
        return createIntent(parentContext, StoreMapActivity.class, StoreMapFragment.createArguments(parentContext, stores));
    }

    @Override
    protected AbstractStoreMapFragment createFragment() {
        return new StoreMapFragment();
    }
}
