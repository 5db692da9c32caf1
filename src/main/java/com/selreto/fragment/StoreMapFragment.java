/*
 * Map of stores for the 'Around me' area. It reports the screen to analytics and opens a store's
 * details when one is tapped, leaving argument building and the map itself to the base class.
 */
package com.selreto.fragment;

import android.content.Context;
import android.os.Bundle;

import com.selreto.activity.StoreActivity;
import com.selreto.api.model.Store;

import java.util.List;

public class StoreMapFragment extends AbstractStoreMapFragment {

    // create

    public static Bundle createArguments(Context context, List<Store> stores) {
        return AbstractStoreMapFragment.createArguments(context, stores);
    }

    // core

    @Override
    public void onResume() {
        super.onResume();
        getSelreto().getAnalyticsHelper().sendScreenView(getActivity(), "Around me - Store map");
    }

    @Override
    protected String getAnalyticsName() {
        return "Around me - Store map";
    }

    // on

    @Override
    protected void onStoreClick(Store store) {
        startActivity(StoreActivity.createIntent(getContext(), store));
    }

}
