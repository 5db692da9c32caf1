/*
 * Hosts the navigation drawer and the main content area, and at first creation decides whether to
 * show the default navigation entry or an anonymous-account fragment. Once an access token exists,
 * or once GetAnonymousAccountFragment reports success, showDefaultNavigationEntry runs the startup
 * steps: rating prompt, default drawer entry, location permission flow and an optional redirect to
 * a URI from the intent extras. Location permissions go through a one-time explanation dialog,
 * then a runtime request with code 0, whose answer comes back through onRequestPermissionsResult.
 * Drawer handling is skipped when the layout has no drawer_layout.
 */
package com.selreto.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selreto.activity.base.SelretoActivity;
import com.selreto.client.R;
import com.selreto.fragment.GetAnonymousAccountFragment;
import com.selreto.fragment.NavigationDrawerFragment;
import com.selreto.util.LocationManager;
import com.selreto.util.Log;
import com.selreto.util.Selreto;

public class MainActivity extends SelretoActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        GetAnonymousAccountFragment.OnGetAnonymousAccountSuccessListener,
        NavigationDrawerFragment.OnEntrySelectedListener {

    /**
     * Brings MainActivity to the front of the caller's task; with FLAG_ACTIVITY_CLEAR_TOP,
     * activities stacked above an existing MainActivity instance are finished.
     */
    public static void restartApplication(Activity currentActivity) {
        final Intent intent = new Intent(currentActivity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        currentActivity.startActivity(intent);
    }

    /**
     * Drawer layout
     */
    private DrawerLayout drawerLayout;

    /**
     * Action bar drawer toggle for DrawerLayout
     */
    private ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Navigation drawer menu
     */
    private NavigationDrawerFragment navigationDrawerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Null when the inflated layout has no drawer_layout; actionBarDrawerToggle then stays
        // null too, and every drawer-related method checks for null before use.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // Customize drawer layout
            drawerLayout.setDrawerShadow(R.drawable.bkg_drawer_shadow, Gravity.START);
            // The drawer layout blocks its descendants from receiving focus.
            drawerLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // Show home as up in action bar
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Makes the home button visible; its clicks arrive as android.R.id.home in
                // onOptionsItemSelected, which opens or closes the drawer.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Initialize drawer toggle
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    MainActivity.this.onDrawerOpened();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    MainActivity.this.onDrawerClosed();
                }
            };
            // Without registering the toggle as a listener, its overridden callbacks and indicator
            // updates never fire.
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
        }
        // Initialize navigation drawer
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation);

        // On recreation the fragment manager restores the content fragment itself, so initContent
        // runs only on first creation, which also keeps the startup prompts from repeating.
        if (savedInstanceState == null) {
            initContent();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (actionBarDrawerToggle != null) {
            // Aligns the toggle's indicator with the drawer's open or closed state once the drawer
            // layout has restored its state.
            actionBarDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actionBarDrawerToggle != null) {
           // Forwarded so the toggle can refresh itself for the new configuration.
           actionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean returnValue;
        switch (item.getItemId()) {
            // Home clicks toggle the drawer instead of navigating up; true marks the event as
            // consumed.
            case android.R.id.home:
                onHomeClick();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 0 is the one used by requestPermissionLocation; any other code goes to the
            // superclass.
            case 0:
                onRequestPermissionLocationResult(grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void onHomeClick() {
        if (drawerLayout != null) {
            final View drawerView = navigationDrawerFragment.getView();
            if (drawerView != null) {
                // isDrawerVisible is true while the drawer is even partly on screen, so a click
                // during an opening slide closes it.
                if (drawerLayout.isDrawerVisible(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                } else {
                    drawerLayout.openDrawer(drawerView);
                }
            }
        }
    }

    private void onDrawerOpened() {
        // Rebuilds the options menu on every open and close.
        supportInvalidateOptionsMenu();
        getSelreto().getAnalyticsHelper().sendEvent(null, "Menu", "Open");
    }

    private void onDrawerClosed() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onNavigationEntrySelected() {
        if (drawerLayout != null) {
            final View drawerView = navigationDrawerFragment.getView();
            if (drawerView != null) {
                // Closes the drawer once the fragment reports a selection.
                drawerLayout.closeDrawer(drawerView);
            }
        }
    }

    @Override
    public void onGetAnonymousAccountSuccess() {
        showDefaultNavigationEntry();
    }

    @Override
    protected boolean shouldDisplayHomeAsUpByDefault() {
        // Overrides the base default; onCreate enables home-as-up itself, and only when a drawer
        // exists.
        return false;
    }

    private void initContent() {
        // With an access token the normal content shows at once; otherwise
        // GetAnonymousAccountFragment fills the content area and its success callback later calls
        // showDefaultNavigationEntry.
        if (Selreto.get(this).getOAuthManager().hasAccessToken()) {
            showDefaultNavigationEntry();
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, new GetAnonymousAccountFragment());
            fragmentTransaction.commit();
        }
    }

    private void showDefaultNavigationEntry() {
        // Steps run in this order: rating prompt attempt, default entry selection, location setup
        // or the permission flow, then the optional redirect. When permissions are missing,
        // automatic location starts later from onRequestPermissionLocationResult.
        getSelreto().getRateFeedbackManager().tryShow(this);
        navigationDrawerFragment.selectDefaultEntry();
        if (checkPermissionLocation()) {
            initAutomaticLocation();
        }
        // Open the URI passed in the B4S intent extras, if any
        redirectB4SIntent();
    }

    private void redirectB4SIntent() {
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Null when the extra is absent, in which case nothing is opened.
            final String b4sIntentActionId = extras.getString("b4s_intent_actionid", null);
            if (b4sIntentActionId != null) {
                try {
                    // The extra is parsed as a URI and sent as a browsable VIEW intent; if no
                    // activity can handle it, the ActivityNotFoundException is logged and startup
                    // continues.
                    final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(b4sIntentActionId));
                    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException ex) {
                    Log.e(ex);
                }
            }
        }
    }

    private boolean checkPermissionLocation() {
        boolean returnValue = false;
        final boolean hasFineLocationPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        final boolean hasCoarseLocationPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Returns true only when both fine and coarse are granted; otherwise the message or
        // request flow starts and false makes the caller skip location setup for now.
        if (hasFineLocationPermission && hasCoarseLocationPermission) {
            returnValue = true;
        } else {
            tryDisplayPermissionLocationMessage();
        }
        return returnValue;
    }

    private void tryDisplayPermissionLocationMessage() {
        // The flag is false on first use, so the explanation dialog appears once; later calls go
        // straight to the system request.
        if (getSelreto().getPreferences().getBoolean("activity.main.permission_location_message_displayed", false)) {
            requestPermissionLocation();
        } else {
            // Set message displayed to true
            final SharedPreferences.Editor preferencesEditor = getSelreto().getPreferences().edit();
            // Saved before the dialog shows, so dismissing it without tapping OK still counts as
            // displayed, and no request is made this time.
            preferencesEditor.putBoolean("activity.main.permission_location_message_displayed", true);
            preferencesEditor.apply();
            // Create dialog request
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.activity_main_permission_location_title);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission_location, null);
            final TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
            messageTextView.setText(getString(R.string.activity_main_permission_location_message, getString(R.string.app_name_full)));
            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissionLocation();
                }
            });
            alertDialogBuilder.show();
        }
    }

    private void requestPermissionLocation() {
        // Order matters: onRequestPermissionLocationResult reads grantResults[0] as fine and
        // grantResults[1] as coarse.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    private void onRequestPermissionLocationResult(int[] grantResults) {
        // An interrupted request yields an empty array and fails the length check; results
        // {GRANTED, DENIED} also do nothing, leaving location off until the next check.
        if ((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            initAutomaticLocation();
            // After a full grant, the engagement agent re-reads permissions.
            getSelreto().getAzureEngagementAgent().refreshPermissions();
        }
    }

    private void initAutomaticLocation() {
        final LocationManager locationManager = getSelreto().getLocationManager();
        locationManager.checkGpsProviderEnabled(this);
        // The GPS check runs every time; the location request only when the manager reports
        // automatic location enabled.
        if (locationManager.isAutomaticLocationEnabled()) {
            locationManager.requestAutomaticLocation();
        }
    }
}
