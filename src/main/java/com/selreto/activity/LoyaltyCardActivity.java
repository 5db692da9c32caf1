/*
 * Displays one loyalty card: createIntent has the card fragment build its arguments from the card
 * and a context, and onCreate applies that bundle to a new card fragment on first start.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.LoyaltyCard;
import com.selreto.fragment.LoyaltyCardFragment;

public class LoyaltyCardActivity extends SelretoActivity {

    /**
     * The card and context go to the fragment's own builder; this method only stores the result
     * under the shared key.
     */
    public static Intent createIntent(Context context, LoyaltyCard card) {
        Intent intent = new Intent(context, LoyaltyCardActivity.class);
        intent.putExtra("fragment_arguments", LoyaltyCardFragment.createArguments(context, card));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh starts only, since a restored activity gets its fragment back.
        if (savedInstanceState == null) {
            Fragment fragment = new LoyaltyCardFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
