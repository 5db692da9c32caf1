/*
 * Hosts one OfferTOSFragment as the window content, showing the terms text that createIntent hands
 * over through the intent.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.fragment.OfferTOSFragment;

public class OfferTOSActivity extends SelretoActivity {

    /**
     * The text travels inside the fragment's argument Bundle under "fragment_arguments".
     */
    public static Intent createIntent(Context context, String termOfUse) {
        Intent intent = new Intent(context, OfferTOSActivity.class);
        intent.putExtra("fragment_arguments", OfferTOSFragment.createArguments(termOfUse));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation, because on recreation the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new OfferTOSFragment();
            // Reads back the Bundle createIntent stored; it is null if the intent lacks that
            // extra.
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
