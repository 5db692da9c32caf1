/*
 * Hosts one LoyaltyCardEditFragment as the whole window; createIntent packs the card into
 * arguments that onCreate passes to the fragment.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.LoyaltyCard;
import com.selreto.fragment.LoyaltyCardEditFragment;

public class LoyaltyCardEditActivity extends SelretoActivity {

    /**
     * The arguments go in one Bundle under "fragment_arguments", the key onCreate reads back. The
     * context is passed on to the fragment's own builder.
     */
    public static Intent createIntent(Context context, LoyaltyCard card) {
        Intent intent = new Intent(context, LoyaltyCardEditActivity.class);
        intent.putExtra("fragment_arguments", LoyaltyCardEditFragment.createArguments(context, card));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. After recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new LoyaltyCardEditFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
