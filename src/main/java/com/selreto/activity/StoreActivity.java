/*
 * Opens a store screen through AbstractStoreActivity, supplying a StoreFragment and turning view
 * or NFC URIs into fragment arguments. handleUriOpen extracts a 24-character lowercase hex id from
 * store paths and puts the arguments in the "fragment_arguments" extra before the superclass's
 * onCreate runs.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.selreto.api.model.Store;
import com.selreto.client.R;
import com.selreto.fragment.StoreFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreActivity extends AbstractStoreActivity {

    public static Intent createIntent(Context parentContext, Store store) {
        // Passes this class and the arguments to the inherited createIntent helper.
        return createIntent(parentContext, StoreActivity.class, StoreFragment.createArguments(parentContext, store));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so any extra it adds is already on the intent while the
        // superclass's onCreate runs.
        handleUriOpen();
        super.onCreate(savedInstanceState);
    }

    private void handleUriOpen() {
        final Intent intent = getIntent();
        if (!intent.hasExtra("fragment_arguments")) {
            final String action = intent.getAction();
            if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED))) {
                final Uri uri = intent.getData();
                if (uri != null) {
                    final String uriPath = uri.getPath();
                    if (uriPath != null) {
                        final String scheme = uri.getScheme();
                        if (scheme != null) {
                            // Compile Pattern
                            final Pattern pattern;
                            if (scheme.equals("http") || scheme.equals("https")) {
                                // Handle HTTP
                                pattern = Pattern.compile("^/redirect/store(s)?/([0-9a-f]{24})");
                            } else if (scheme.equals(getString(R.string.app_selreto_custom_uri_scheme))) {
                                // Handle custom URI scheme
                                pattern = Pattern.compile("^/store(s)?/([0-9a-f]{24})");
                            } else {
                                // Unusable scheme
                                return;
                            }
                            // Get store _id from URI
                            final Matcher matcher = pattern.matcher(uriPath);
                            if (matcher.find()) {
                                // Build fragment arguments
                                final String storeId = matcher.group(2);
                                final Bundle fragmentArguments = StoreFragment.createArguments(storeId);
                                intent.putExtra("fragment_arguments", fragmentArguments);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected StoreFragment createFragment() {
        // Factory hook for the superclass; each call returns a new fragment.
        return new StoreFragment();
    }
}
