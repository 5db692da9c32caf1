/*
 * Shows a CWalletOffersFragment over the whole screen. The createIntent methods build the
 * fragment's arguments and carry them in the "fragment_arguments" extra, and onCreate passes that
 * bundle to a new fragment.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.cwallet.Category;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.fragment.CWalletOffersFragment;

public class CWalletOffersActivity extends SelretoActivity {

    public static Intent createIntent(Context context, Retailer retailer) {
        Intent intent = new Intent(context, CWalletOffersActivity.class);
        Bundle fragmentArguments = CWalletOffersFragment.createArguments(context, retailer);
        intent.putExtra("fragment_arguments", fragmentArguments);
        return intent;
    }

    /**
     * Same as the retailer-only version, except that the category is also passed to
     * createArguments.
     */
    public static Intent createIntent(Context context, Retailer retailer, Category category) {
        Intent intent = new Intent(context, CWalletOffersActivity.class);
        Bundle fragmentArguments = CWalletOffersFragment.createArguments(context, retailer, category);
        intent.putExtra("fragment_arguments", fragmentArguments);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle fragmentArguments = getIntent().getBundleExtra("fragment_arguments");
            Fragment fragment = new CWalletOffersFragment();
            fragment.setArguments(fragmentArguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
