/*
 * Lists offer categories for a retailer, passing the retailer's argument bundle from the intent
 * into a new categories fragment in the root content view.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.fragment.CWalletOfferCategoriesFragment;

public class CWalletOfferCategoriesActivity extends SelretoActivity {

    /**
     * The extra key here must match the one onCreate reads, or the fragment starts with null
     * arguments.
     */
    public static Intent createIntent(Context context, Retailer retailer) {
        Intent intent = new Intent(context, CWalletOfferCategoriesActivity.class);
        intent.putExtra("fragment_arguments", CWalletOfferCategoriesFragment.createArguments(context, retailer));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding only on a fresh start avoids stacking a second categories fragment over the
        // restored one.
        if (savedInstanceState == null) {
            Fragment fragment = new CWalletOfferCategoriesFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
