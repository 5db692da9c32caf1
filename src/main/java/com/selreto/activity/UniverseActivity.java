/*
 * Shows one universe in a UniverseFragment added to the root content view, reading its arguments
 * from the "fragment_arguments" intent extra. createIntent fills that extra from a Universe
 * object; for view and NFC intents, handleUriOpen derives it from a 24-character lowercase hex id
 * in the URI path. If neither source yields arguments, the activity finishes on first creation.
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
import com.selreto.api.model.Universe;
import com.selreto.client.R;
import com.selreto.fragment.UniverseFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UniverseActivity extends SelretoActivity {

    public static Intent createIntent(Context parentContext, Universe universe) {
        final Intent intent = new Intent(parentContext, UniverseActivity.class);
        // Built from the full Universe object, so this path never goes through URI parsing.
        intent.putExtra("fragment_arguments", UniverseFragment.createArguments(parentContext, universe));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Be sure to handleUriOpen before start Fragment,
        // because it will fill Intent arguments
        handleUriOpen();

        // Skipped on recreation, when the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            final Bundle fragmentArguments = getIntent().getBundleExtra("fragment_arguments");
            if (fragmentArguments != null) {
                final Fragment newFragment = new UniverseFragment();
                newFragment.setArguments(fragmentArguments);
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(android.R.id.content, newFragment);
                fragmentTransaction.commit();
            } else {
                // Ends the activity when the URI did not match or carried no data, e.g. an http
                // link to /universes/0123456789abcdef01234567 without the /redirect prefix.
                finish();
            }
        }
    }

    private void handleUriOpen() {
        final Intent intent = getIntent();
        // An existing extra wins, so URI parsing never overwrites arguments from createIntent.
        if (!intent.hasExtra("fragment_arguments")) {
            final String action = intent.getAction();
            // Only view and NDEF-discovered actions are parsed; any other action leaves no
            // arguments, so onCreate finishes.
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
                                pattern = Pattern.compile("^/redirect/universe(s)?/([0-9a-f]{24})");
                            } else if (scheme.equals(getString(R.string.app_selreto_custom_uri_scheme))) {
                                // Handle custom URI scheme
                                pattern = Pattern.compile("^/universe(s)?/([0-9a-f]{24})");
                            } else {
                                // Unusable scheme
                                return;
                            }
                            // Get universe _id from URI
                            final Matcher matcher = pattern.matcher(uriPath);
                            // Example: the custom-scheme path "/universe/0123456789abcdef01234567"
                            // matches, group 1 being the optional "s" and group 2 the id; a
                            // 23-character or uppercase id fails and nothing is stored.
                            if (matcher.find()) {
                                // Build fragment arguments
                                final String universeId = matcher.group(2);
                                final Bundle fragmentArguments = UniverseFragment.createArguments(universeId);
                                intent.putExtra("fragment_arguments", fragmentArguments);
                            }
                        }
                    }
                }
            }
        }
    }
}
