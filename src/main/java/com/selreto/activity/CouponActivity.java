/*
 * Shows a CouponFragment, taking its arguments from the intent's "fragment_arguments" extra. When
 * that extra is missing, handleUriOpen tries to build it from a web or custom-scheme link that
 * contains a coupon id.
 */
package com.selreto.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.api.model.Coupon;
import com.selreto.client.R;
import com.selreto.fragment.CouponFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CouponActivity extends SelretoActivity {

    /**
     * Builds arguments from the id alone; the other overload builds them from a full Coupon
     * object.
     */
    public static Intent createIntent(Context context, String couponId) {
        Intent intent = new Intent(context, CouponActivity.class);
        Bundle fragmentArguments = CouponFragment.createArguments(couponId);
        intent.putExtra("fragment_arguments", fragmentArguments);
        return intent;
    }

    public static Intent createIntent(Context context, Coupon coupon) {
        Intent intent = new Intent(context, CouponActivity.class);
        Bundle fragmentArguments = CouponFragment.createArguments(context, coupon);
        intent.putExtra("fragment_arguments", fragmentArguments);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first so that a link can supply the extra checked below.
        handleUriOpen();
        if (savedInstanceState == null) {
            // With no extra and no matching link there is no coupon to show, so the activity
            // closes.
            if (!getIntent().hasExtra("fragment_arguments")) {
                finish();
                return;
            }
            CouponFragment fragment = new CouponFragment();
            fragment.setArguments(getIntent().getBundleExtra("fragment_arguments"));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment);
            transaction.commit();
        }
    }

    /**
     * Acts only on VIEW or NDEF_DISCOVERED intents that do not already carry arguments. The URI
     * scheme decides which path pattern applies, and any other scheme ends the method.
     */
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
                        if (scheme != null) {
                            Pattern pattern;
                            if (scheme.equals("http") || scheme.equals("https")) {
                                // Group 1 is the optional "s", so the id is group 2. For example,
                                // "/redirect/coupons/0123456789abcdef01234567" yields that
                                // 24-character id. Uppercase hex does not match, and characters
                                // after the 24th are ignored because the pattern has no end
                                // anchor.
                                pattern = Pattern.compile("^/redirect/coupon(s)?/([0-9a-f]{24})");
                            } else if (scheme.equals(getString(R.string.app_selreto_custom_uri_scheme))) {
                                pattern = Pattern.compile("^/coupon(s)?/([0-9a-f]{24})");
                            } else {
                                return;
                            }
                            Matcher matcher = pattern.matcher(path);
                            if (matcher.find()) {
                                String couponId = matcher.group(2);
                                Bundle fragmentArguments = CouponFragment.createArguments(couponId);
                                intent.putExtra("fragment_arguments", fragmentArguments);
                            }
                        }
                    }
                }
            }
        }
    }

}
