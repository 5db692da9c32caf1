/*
 * Hosts a TakePictureFragment in the root content view, forwarding optional resize and compression
 * settings from the "fragment_arguments" extra.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.fragment.TakePictureFragment;

public class TakePictureActivity extends SelretoActivity {

    public static Intent createIntent(Context parentContext) {
        // No extra is added, so the fragment is created without arguments.
        return new Intent(parentContext, TakePictureActivity.class);
    }

    public static Intent createIntent(Context parentContext,
                                      int maxWidth, int maxHeight,
                                      Bitmap.CompressFormat compressFormat, int compressQuality) {
        final Intent intent = createIntent(parentContext);
        intent.putExtra("fragment_arguments", TakePictureFragment.createArguments(maxWidth, maxHeight, compressFormat, compressQuality));
        return intent;
    }

    public static Intent createIntentDefaultResize(Context parentContext) {
        // Requests pictures bounded by 2048 by 2048 and compressed as JPEG at quality 60.
        return createIntent(parentContext, 2048, 2048, Bitmap.CompressFormat.JPEG, 60);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            final TakePictureFragment fragment = new TakePictureFragment();
            final Bundle fragmentArguments = getIntent().getBundleExtra("fragment_arguments");
            // A missing extra does not stop the screen; the fragment is still added, just without
            // arguments.
            if (fragmentArguments != null) {
                fragment.setArguments(fragmentArguments);
            }
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(android.R.id.content, fragment);
            fragmentTransaction.commit();
        }
    }
}
