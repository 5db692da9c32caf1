/*
 * Opens the cashback offers list, passing an offer id through the fragment's argument bundle in
 * the intent to a new fragment added on first creation.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.fragment.CashbackOffersFragment;

public class CashbackOffersActivity extends SelretoActivity {

    /**
     * The offer id is the only input and goes into the bundle through the fragment's own
     * createArguments.
     */
    public static Intent createIntent(Context context, String offerId) {
        Intent intent = new Intent(context, CashbackOffersActivity.class);
        intent.putExtra("fragment_arguments", CashbackOffersFragment.createArguments(offerId));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreation restores the fragment and its arguments, so nothing is added then.
        if (savedInstanceState == null) {
            Fragment fragment = new CashbackOffersFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
