/*
 * Covers how MainActivity starts location: an explanation dialog before the permission request,
 * shown once, and what denial does. It also checks the GPS-off prompt, the place name in the
 * header under automatic location, and store reloading after a move. Permission results are passed
 * straight to onRequestPermissionsResult. device() exposes the requests and providers of the
 * shadowed LocationManager.
 */
package com.selreto.nav;

import static com.selreto.nav.Nav.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;
import com.selreto.AppTestBase;
import com.selreto.activity.MainActivity;
import com.selreto.activity.StoresActivity;
import com.selreto.client.R;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LocationTest extends AppTestBase {
  private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
  private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

  @Test
  public void explanationThenPermissionStartsLocation() {
    signIn();
    MainActivity activity = start(MainActivity.class);
    AlertDialog dialog = (AlertDialog) dialogWith("Selreto Shopping uses your location to show offers and stores near you.");
    assertNotNull(dialog);
    // No request is made until the user accepts the explanation.
    assertNull(shadowOf(activity).getLastRequestedPermission());
    click(dialog.getButton(Dialog.BUTTON_POSITIVE));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Request code 0 is the code the test then answers with.
    assertEquals(0, request.requestCode);
    assertArrayEquals(LOCATION, request.requestedPermissions);
    grantLocation();
    activity.onRequestPermissionsResult(0, LOCATION, GRANTED);
    idle();
    // Granting starts one GPS update request, and with GPS on no GPS-off dialog shows.
    assertEquals(1, device().getLocationRequests(LocationManager.GPS_PROVIDER).size());
    assertNull(dialogWith("GPS is off"));
  }

  @Test
  public void explanationShowsOnceAndDenialLeavesLocationOff() {
    signIn();
    MainActivity first = start(MainActivity.class);
    // Cancelling the explanation sends no request, yet the next start skips the dialog and asks
    // directly.
    dialogWith("uses your location").cancel();
    assertNull(shadowOf(first).getLastRequestedPermission());
    first.finish();

    MainActivity second = start(MainActivity.class);
    assertNull(dialogWith("uses your location"));
    assertEquals(0, shadowOf(second).getLastRequestedPermission().requestCode);
    second.onRequestPermissionsResult(0, LOCATION, DENIED);
    // An empty result array, which Android passes when the request is interrupted, also leaves
    // location off.
    second.onRequestPermissionsResult(0, LOCATION, new int[0]);
    idle();
    assertTrue(device().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
  }

  @Test
  public void gpsOffOffersLocationSettings() {
    signIn();
    grantLocation();
    device().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    MainActivity activity = start(MainActivity.class);
    AlertDialog dialog = (AlertDialog) dialogWith("Turn on GPS so that Selreto Shopping can find offers near you.");
    click(dialog.getButton(Dialog.BUTTON_POSITIVE));
    // Positive opens the system location settings screen.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void automaticLocationShowsPlaceName() {
    signIn();
    grantLocation();
    MainActivity activity = start(MainActivity.class);
    // Before any fix the header shows only the prefix.
    assertEquals("Around me: ", header(activity));
    geocoderAnswers(address(48.859, 2.347, "12 rue de Rivoli", "75004", "Paris"));
    moveTo(48.859, 2.347);
    waitFor("the place name", () -> header(activity).equals("Around me: 12 rue de Rivoli, 75004 Paris"));
    assertEquals(48.859, selreto().getLocationManager().getLocation().getLatitude(), 1e-9);

    // A missing postal code is left out of the joined address, not shown as an empty part.
    geocoderAnswers(address(48.853, 2.369, "4 place de la Bastille", null, "Paris"));
    moveTo(48.853, 2.369);
    waitFor("the address lines", () -> header(activity).equals("Around me: 4 place de la Bastille, Paris"));
    // With no geocoder answer, the header keeps the previous name.
    geocoderAnswers();
    moveTo(48.842, 2.321);
    idle();
    assertEquals("Around me: 4 place de la Bastille, Paris", header(activity));
    // After 30 seconds of main looper time no GPS request is left.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertTrue(device().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
  }

  @Test
  public void storesReloadAfterA100mMove() {
    signIn();
    grantLocation();
    start(MainActivity.class);
    moveTo(48.8613, 2.3455);
    StoresActivity stores = start(StoresActivity.class);
    waitFor("the nearest store", () -> "Central Market Rivoli".equals(firstStore(stores)));
    // This move is 0.0007 degrees of latitude, about 78 m at 111 km per degree. That is under 100
    // m, so the list neither refreshes nor changes.
    moveTo(48.8620, 2.3455);
    assertFalse(((SwipeRefreshLayout) stores.findViewById(R.id.swipe_refresh)).isRefreshing());
    assertEquals("Central Market Rivoli", firstStore(stores));
    // This move is 0.0011 degrees from the first point, about 122 m, so the stores reload and the
    // nearest one changes.
    moveTo(48.8624, 2.3455);
    waitFor("the reloaded stores", () -> "Le Petit Bistrot".equals(firstStore(stores)));
  }

  /**
   * Skips grid children without a name view. Returns the first name shown, or null if no child has
   * one.
   */
  private static String firstStore(StoresActivity activity) {
    ViewGroup grid = activity.findViewById(R.id.grid);
    for (int i = 0; i < grid.getChildCount(); i++) {
      TextView name = grid.getChildAt(i).findViewById(R.id.name);
      if (name != null) {
        return name.getText().toString();
      }
    }
    return null;
  }
}
