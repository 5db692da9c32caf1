/*
 * Hosts one OfferUseBasicFragment filling the window, configured from the offer and store that
 * createIntent turns into fragment arguments.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.Offer;
import com.selreto.api.model.Store;
import com.selreto.fragment.OfferUseBasicFragment;

public class OfferUseBasicActivity extends SelretoActivity {

    /**
     * The offer, store and context go to the fragment's own createArguments, and the resulting
     * Bundle is stored under "fragment_arguments" for onCreate.
     */
    public static Intent createIntent(Context context, Offer offer, Store store) {
        Intent intent = new Intent(context, OfferUseBasicActivity.class);
        intent.putExtra("fragment_arguments", OfferUseBasicFragment.createArguments(context, offer, store));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when restoring state, so the fragment that the manager restores is not joined by
        // a second one.
        if (savedInstanceState == null) {
            Fragment fragment = new OfferUseBasicFragment();
            // The extra is null when the intent was not built by createIntent.
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
