/*
 * Hosts one StoresCategoryFragment filling the window, configured from the store category that
 * createIntent turns into arguments.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.Store;
import com.selreto.fragment.StoresCategoryFragment;

public class StoresCategoryActivity extends SelretoActivity {

    /**
     * The category and context go to the fragment's createArguments, and the Bundle is stored
     * under "fragment_arguments" for onCreate.
     */
    public static Intent createIntent(Context context, Store.Category category) {
        Intent intent = new Intent(context, StoresCategoryActivity.class);
        intent.putExtra("fragment_arguments", StoresCategoryFragment.createArguments(context, category));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; a recreated activity already holds the restored fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new StoresCategoryFragment();
            // An intent not built by createIntent lacks this extra, which leaves the fragment with
            // null arguments.
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
