/*
 * Shows a single offer in an OfferFragment placed in the root content view, with its arguments
 * carried in the "fragment_arguments" intent extra. Intents from createIntent already hold that
 * extra; view or NFC intents get it from handleUriOpen, which pulls the offer id from the URI
 * path. When no arguments exist after that step, the activity finishes without showing anything.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.Offer;
import com.selreto.client.R;
import com.selreto.fragment.OfferFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfferActivity extends SelretoActivity {

    /**
     * Builds arguments from the id alone, the same form handleUriOpen produces from a URI.
     */
    public static Intent createIntent(Context parentContext, String offerId) {
        final Intent intent = new Intent(parentContext, OfferActivity.class);
        intent.putExtra("fragment_arguments", OfferFragment.createArguments(offerId));
        return intent;
    }

    public static Intent createIntent(Context parentContext, Offer offer) {
        final Intent intent = new Intent(parentContext, OfferActivity.class);
        intent.putExtra("fragment_arguments", OfferFragment.createArguments(parentContext, offer));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the arguments are read below, since it may add them to the intent.
        handleUriOpen();

        // After recreation the fragment manager restores the existing fragment, so adding one
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            final Bundle fragmentArguments = getIntent().getBundleExtra("fragment_arguments");
            if (fragmentArguments != null) {
                final Fragment newFragment = new OfferFragment();
                newFragment.setArguments(fragmentArguments);
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(android.R.id.content, newFragment);
                fragmentTransaction.commit();
            } else {
                // Reached when the intent neither came from createIntent nor carried a matching
                // URI, e.g. a custom-scheme path /offers/abc.
                finish();
            }
        }
    }

    private void handleUriOpen() {
        final Intent intent = getIntent();
        // Intents built by createIntent skip parsing entirely.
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
                            // Schemes are compared case-sensitively; only http, https and the
                            // custom scheme from resources are parsed, and any other scheme leaves
                            // the intent unchanged.
                            if (scheme.equals("http") || scheme.equals("https")) {
                                // Handle HTTP
                                pattern = Pattern.compile("^/redirect/offer(s)?/([0-9a-f]{24})");
                            } else if (scheme.equals(getString(R.string.app_selreto_custom_uri_scheme))) {
                                // Handle custom URI scheme
                                pattern = Pattern.compile("^/offer(s)?/([0-9a-f]{24})");
                            } else {
                                // Unusable scheme
                                return;
                            }
                            // Get offer _id from URI
                            final Matcher matcher = pattern.matcher(uriPath);
                            // The ^ anchor ties the match to the path start but trailing segments
                            // are allowed: "/redirect/offers/0123456789abcdef01234567/share"
                            // yields the id, while uppercase hex or fewer than 24 characters give
                            // no match.
                            if (matcher.find()) {
                                // Build fragment arguments
                                final String offerId = matcher.group(2);
                                final Bundle fragmentArguments = OfferFragment.createArguments(offerId);
                                // Writes into the activity's own intent, so the getIntent call in
                                // onCreate sees the arguments.
                                intent.putExtra("fragment_arguments", fragmentArguments);
                            }
                        }
                    }
                }
            }
        }
    }
}
