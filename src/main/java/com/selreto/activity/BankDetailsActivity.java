/*
 * Presents the bank details fragment full screen, with no extras read from the intent.
 */
package com.selreto.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.fragment.BankDetailsFragment;

public class BankDetailsActivity extends SelretoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a first creation adds the fragment; on restore the existing one comes back by
        // itself.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, new BankDetailsFragment());
            transaction.commit();
        }
    }

}
