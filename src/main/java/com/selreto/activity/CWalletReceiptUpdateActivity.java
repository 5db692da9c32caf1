/*
 * Hosts the update screen for one receipt: the receipt is packed into the fragment's arguments by
 * its createArguments, sent in the intent and applied to a new fragment on first creation.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.cwallet.Receipt;
import com.selreto.fragment.CWalletReceiptUpdateFragment;

public class CWalletReceiptUpdateActivity extends SelretoActivity {

    /**
     * The fragment's createArguments decides how the receipt is stored; this only places the
     * bundle under the shared extra key.
     */
    public static Intent createIntent(Context context, Receipt receipt) {
        Intent intent = new Intent(context, CWalletReceiptUpdateActivity.class);
        intent.putExtra("fragment_arguments", CWalletReceiptUpdateFragment.createArguments(context, receipt));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on restore, when the fragment already exists.
        if (savedInstanceState == null) {
            Fragment fragment = new CWalletReceiptUpdateFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

}
