/*
 * Opens the retailer offers screen from the intent's "fragment_arguments" extra. If that extra is
 * absent, it builds one from a custom-scheme deep link.
 */
package com.selreto.activity;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.client.R;
import com.selreto.fragment.CWalletOffersRedirectFragment;
import com.selreto.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CWalletOffersRedirectActivity extends SelretoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the extra is read below, because it may add that extra to the intent.
        handleUriOpen();
        if (savedInstanceState == null) {
            Bundle fragmentArguments = getIntent().getBundleExtra("fragment_arguments");
            if (fragmentArguments != null) {
                Fragment fragment = new CWalletOffersRedirectFragment();
                fragment.setArguments(fragmentArguments);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(android.R.id.content, fragment);
                transaction.commit();
            } else {
                // Reached when there was no extra and no usable link, for example a non-numeric
                // retailer id.
                finish();
            }
        }
    }

    private void handleUriOpen() {
        Intent intent = getIntent();
        if (!intent.hasExtra("fragment_arguments")) {
            String action = intent.getAction();
            if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED))) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    if (path != null) {
                        String scheme = uri.getScheme();
                        if (scheme != null && scheme.equals(getString(R.string.app_selreto_custom_uri_scheme))) {
                            // For the path "/cwallet/retailers/42/offers", group 1 is "42" and
                            // parses to 42L. The greedy group would give "1/offers/2" for
                            // "/cwallet/retailers/1/offers/2/offers", which fails to parse.
                            Pattern pattern = Pattern.compile("^/cwallet/retailers/(.*)/offers");
                            Matcher matcher = pattern.matcher(path);
                            if (matcher.find()) {
                                String retailerId = matcher.group(1);
                                long retailerIdLong;
                                try {
                                    retailerIdLong = Long.parseLong(retailerId);
                                } catch (NumberFormatException e) {
                                    Log.e(e);
                                    // Returns without adding the extra, so onCreate then finishes
                                    // the activity.
                                    return;
                                }
                                Bundle fragmentArguments = CWalletOffersRedirectFragment.createArguments(retailerIdLong);
                                intent.putExtra("fragment_arguments", fragmentArguments);
                            }
                        }
                    }
                }
            }
        }
    }

}
