/*
 * Shows PhotoFragment over the whole window for one photo URI and listens to it, so the fragment's
 * taps reach onPhotoClick here, where the action bar is toggled.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.fragment.PhotoFragment;

/**
 * Full-screen photo. A tap on the photo hides the action bar, the next tap shows it again.
 */
public class PhotoActivity extends SelretoActivity implements PhotoFragment.Listener {

    /**
     * The URI string goes into the fragment's arguments, stored under "fragment_arguments" for
     * onCreate to unpack.
     */
    public static Intent createIntent(Context context, String uri) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("fragment_arguments", PhotoFragment.createArguments(uri));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded so that a recreated activity keeps its restored fragment rather than adding a
        // duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new PhotoFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

    /**
     * Decides from the bar's current visibility rather than a stored flag, so the toggle stays in
     * step after recreation. Without an action bar, taps are ignored.
     */
    @Override
    public void onPhotoClick() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

}
