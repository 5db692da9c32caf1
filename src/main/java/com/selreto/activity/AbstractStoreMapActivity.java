/*
 * Mirrors the store host for the map variant: createIntent packs the argument bundle, and a first
 * onCreate gives it to the subclass's map fragment and adds that fragment to the root content
 * view.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.fragment.AbstractStoreMapFragment;

/**
 * Hosts the store map fragment that the subclass creates, with the arguments found under
 * "fragment_arguments". Without them there is nothing to show.
 */
public abstract class AbstractStoreMapActivity extends SelretoActivity {

    /**
     * The key written here is the one onCreate reads back; a null bundle becomes a null extra, so
     * the activity finishes at once.
     */
    protected static Intent createIntent(Context context, Class<? extends AbstractStoreMapActivity> activityClass, Bundle fragmentArguments) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("fragment_arguments", fragmentArguments);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when restoring state, since the fragment manager then brings back the existing
        // fragment itself.
        if (savedInstanceState == null) {
            Bundle fragmentArguments = getIntent().getBundleExtra("fragment_arguments");
            if (fragmentArguments != null) {
                AbstractStoreMapFragment fragment = createFragment();
                fragment.setArguments(fragmentArguments);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(android.R.id.content, fragment);
                transaction.commit();
            } else {
                finish();
            }
        }
    }

    protected abstract AbstractStoreMapFragment createFragment();
}
