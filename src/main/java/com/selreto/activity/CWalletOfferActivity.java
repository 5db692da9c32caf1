/*
 * Shows one offer from a retailer; the factory gives both to the offer fragment's argument
 * builder, and the first onCreate applies the resulting bundle to a new offer fragment.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.cwallet.Offer;
import com.selreto.api.model.cwallet.Retailer;
import com.selreto.fragment.CWalletOfferFragment;

public class CWalletOfferActivity extends SelretoActivity {

    /**
     * Both the offer and its retailer go into a single bundle, so the fragment receives them
     * together.
     */
    public static Intent createIntent(Context context, Offer offer, Retailer retailer) {
        Intent intent = new Intent(context, CWalletOfferActivity.class);
        intent.putExtra("fragment_arguments", CWalletOfferFragment.createArguments(context, offer, retailer));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the offer fragment along with its arguments.
        if (savedInstanceState == null) {
            Fragment fragment = new CWalletOfferFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
