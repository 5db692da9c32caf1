/*
 * Helpers for the navigation tests: they sign in a backend-issued anonymous user through the app's
 * preferences, grant both location permissions, push simulated GPS fixes through Robolectric's
 * location manager shadow, and set what the app's geocoder answers. They also read the location
 * header and the latest dialog, and read or click rows of the navigation drawer list. Helpers that
 * act on the app call idle() afterwards, so posted main-thread work has run before a test asserts.
 * Call signIn before starting an activity that needs a user.
 */
package com.selreto.nav;

import static com.selreto.AppTestBase.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.selreto.AppTestBase;
import com.selreto.activity.MainActivity;
import com.selreto.client.R;
import com.selreto.fragment.NavigationDrawerFragment;
import com.selreto.stub.BackendServer;
import com.selreto.util.Selreto;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** What the area's tests share: a signed-in user, the device's location services, and frames for animations. */
final class Nav {
  /**
   * Fine and coarse are granted together by grantLocation, so code that checks either permission
   * sees it granted.
   */
  static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  static Selreto selreto() {
    return Selreto.get(RuntimeEnvironment.getApplication());
  }

  static void signIn() {
    BackendServer server = BackendServer.running();
    String token = server.issueToken(server.createAnonymous());
    // commit() writes synchronously, so the token is already in the preferences when the test
    // starts its first activity.
    selreto().getPreferences().edit().putString("auth.oauth.access_token", token).commit();
  }

  static void grantLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
  }

  static ShadowLocationManager device() {
    return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
  }

  static void moveTo(double lat, double lon) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    // The fix gets the current time as its timestamp; a fresh Location otherwise carries time 0.
    location.setTime(System.currentTimeMillis());
    device().simulateLocation(location);
    // Listeners get the fix through the main looper, so it is run before the caller asserts on the
    // new place.
    idle();
  }

  /** The places the device's geocoder answers with from now on. */
  static void geocoderAnswers(Address... addresses) {
    // The Geocoder sits in a private field named geocoder inside the app's geocoder manager, so
    // reflection fetches it; setFromLocation makes its shadow return this list for later reverse
    // lookups.
    shadowOf((Geocoder) ReflectionHelpers.getField(selreto().getGeocoderManager(), "geocoder")).setFromLocation(Arrays.asList(addresses));
  }

  static Address address(double lat, double lon, String street, String postalCode, String city) {
    Address address = new Address(Locale.FRANCE);
    address.setLatitude(lat);
    address.setLongitude(lon);
    address.setThoroughfare(street);
    address.setPostalCode(postalCode);
    address.setLocality(city);
    if (street != null) {
      address.setAddressLine(0, street);
    }
    address.setAddressLine(address.getMaxAddressLineIndex() + 1, postalCode == null ? city : postalCode + " " + city);
    return address;
  }

  static String header(Activity activity) {
    // Reads the text view with id text inside the location view; it throws if the activity has no
    // such view.
    return ((TextView) activity.findViewById(R.id.location).findViewById(R.id.text)).getText().toString();
  }

  /** The dialog on top, if it shows and holds the text. */
  static Dialog dialogWith(String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only the most recent dialog is checked, so an older dialog holding the text still yields
    // null if another dialog opened after it.
    return dialog != null && dialog.isShowing() && AppTestBase.findText(dialog.getWindow().getDecorView(), text) != null ? dialog : null;
  }

  /** Lets animations run as frames would: a few seconds of scrolling steps. */
  static void settle(View view) {
    // 40 rounds of 50 ms advance the main looper clock by 2 seconds, and computeScroll lets
    // scroller-driven motion such as a pager's page change move on each round.
    for (int i = 0; i < 40; i++) {
      view.computeScroll();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  static ListView list(MainActivity activity) {
    return ((NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation)).getListView();
  }

  static List<String> labels(MainActivity activity) {
    ListView list = list(activity);
    List<String> labels = new ArrayList<>();
    // Only the rows laid out now are read, so entries scrolled out of the drawer are missing.
    for (int i = 0; i < list.getChildCount(); i++) {
      labels.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
    }
    return labels;
  }

  static void clickEntry(MainActivity activity, String label) {
    ListView list = list(activity);
    // The label must be one of the visible rows read by labels; the position also serves as the
    // row id.
    int position = labels(activity).indexOf(label);
    list.performItemClick(list.getChildAt(position), position, position);
    idle();
  }

  private Nav() {
  }
}
