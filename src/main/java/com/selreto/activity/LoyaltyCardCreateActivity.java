/*
 * Hosts the loyalty card creation form for a template, moving the template's argument bundle from
 * the intent into a new creation fragment when the activity first starts.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.LoyaltyTemplate;
import com.selreto.fragment.LoyaltyCardCreateFragment;

public class LoyaltyCardCreateActivity extends SelretoActivity {

    /**
     * The template, with a context, is turned into arguments by the fragment's builder; the bundle
     * is stored under the key onCreate reads.
     */
    public static Intent createIntent(Context context, LoyaltyTemplate template) {
        Intent intent = new Intent(context, LoyaltyCardCreateActivity.class);
        intent.putExtra("fragment_arguments", LoyaltyCardCreateFragment.createArguments(context, template));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the existing form fragment is restored, so no second one is added.
        if (savedInstanceState == null) {
            Fragment fragment = new LoyaltyCardCreateFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
