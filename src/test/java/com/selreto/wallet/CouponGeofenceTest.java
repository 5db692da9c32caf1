/*
 * Tests the geofences registered for a saved coupon's stores and the notifications they lead to.
 * It drives the shadowed GeofencingApi by setting the device location. Without the location
 * permission, opening the coupon adds no geofences; with the permission, it adds one geofence per
 * store. Transitions reach the app as started service intents, and deliverTransitions runs each
 * one through the receive service and then collects the posted notifications. The second test
 * registers a handler on the manager directly and expects an enter followed by an exit.
 */
package com.selreto.wallet;

import static com.selreto.wallet.CouponsTest.clickRow;
import static com.selreto.wallet.CouponsTest.page;
import static com.selreto.wallet.CouponsTest.saveCoupon;
import static com.selreto.wallet.CouponsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.selreto.AppTestBase;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;
import com.selreto.activity.CouponActivity;
import com.selreto.activity.WalletActivity;
import com.selreto.client.R;
import com.selreto.util.GeofencingManager;
import com.selreto.util.Selreto;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CouponGeofenceTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The geofencing API instance is static, so any fences left by one test are still present in the
   * next test.
   */
  private final GeofencingApi geofencing = LocationServices.GeofencingApi;

  /**
   * Expects exactly one coupon on wallet page 0. It opens that coupon and waits until its code is
   * filled, which shows that the coupon screen finished loading.
   */
  private CouponActivity openCoupon() {
    WalletActivity wallet = start(WalletActivity.class);
    waitFor("the coupon row", () -> page(wallet, 0).getCount() == 1);
    clickRow(page(wallet, 0), 0);
    CouponActivity screen = startNext(wallet, CouponActivity.class);
    waitFor("the coupon", () -> ((TextView) screen.findViewById(R.id.code)).length() > 0);
    return screen;
  }

  private List<Notification> deliverTransitions() {
    // Drains every queued service intent by running the transition service synchronously with
    // handleIntent; the loop ends once the queue is empty.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Robolectric.buildIntentService(GeofencingManager.ReceiveTransitionsIntentService.class, intent).create().handleIntent();
    }
    // Returns every notification posted so far, not only the ones from this call.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  private TreeSet<String> geofenceIds() {
    // A sorted set makes the comparison ignore the order in which the fences were registered.
    TreeSet<String> ids = new TreeSet<>();
    for (Geofence geofence : geofencing.getGeofences()) {
      ids.add(geofence.getRequestId());
    }
    return ids;
  }

  @Test
  public void notifiedNearAStoreOfASavedCoupon() throws Exception {
    // Clears fences left over from earlier tests, so the emptiness and equality checks below see
    // only this test's fences.
    geofencing.removeGeofences(null, new ArrayList<>(geofenceIds()));
    geofencing.setDeviceLocation(app, 48.8566, 2.3522);
    String id = (String) saveCoupon(signIn(server.userByEmail("test@example.com"))).get("id");

    openCoupon();
    idle();
    // The location permission is not granted yet, so opening the coupon must register no fence.
    assertTrue(geofenceIds().isEmpty());

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    openCoupon();
    TreeSet<String> expected = new TreeSet<>();
    // Each expected id is "coupon_", then the coupon id, then an underscore and one of the three
    // store ids.
    for (String store : new String[] {"501", "502", "503"}) {
      expected.add("coupon_" + id + "_5a0000000000000000000" + store);
    }
    waitFor("the geofences of the coupon's stores", () -> geofenceIds().equals(expected));
    // Records when the fences were added, for the ten-second wait below.
    long added = System.currentTimeMillis();
    // Adding the fences near a store queues a service intent, yet handling that intent must post
    // nothing.
    assertNotNull(shadowOf(app).peekNextStartedService());
    assertTrue("entering Rivoli (465 m) right after the add is ignored", deliverTransitions().isEmpty());

    // The wait goes half a second past ten seconds after the add, to leave a margin before the
    // next transition.
    waitFor("ten seconds after the add", () -> System.currentTimeMillis() > added + 10500);
    // Moving to another store's coordinates must lead to exactly one notification.
    geofencing.setDeviceLocation(app, 48.853, 2.369);
    List<Notification> notifications = deliverTransitions();
    assertEquals(1, notifications.size());
    Notification notification = notifications.get(0);
    assertEquals("5 EUR voucher at Central Market", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("You have a coupon for a store nearby. Open Selreto Shopping to use it.",
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Open", notification.actions[0].title.toString());
    assertEquals("Directions", notification.actions[1].title.toString());
    Intent directions = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
    // The Directions action carries a geo URI for the store that was entered, built in the same
    // way as the store screen's directions.
    assertEquals("geo:48.853,2.369?q=48.853,2.369(Central%20Market%20Bastille)", directions.getDataString());

    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    // The content intent needs FLAG_ACTIVITY_NEW_TASK because a notification starts it from
    // outside any activity.
    assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    CouponActivity screen = start(CouponActivity.class, open);
    waitForText(screen, (String) ((Map<?, ?>) server.userByEmail("test@example.com").coupons.get(0).get("barcode")).get("data"));
    idle();
    // Opening the coupon from the notification leaves the set of fences unchanged.
    assertEquals(expected, geofenceIds());
    assertNotNull(findText(root(screen), "Central Market"));
  }

  @Test
  public void leavingAGeofenceReachesItsHandler() {
    geofencing.removeGeofences(null, new ArrayList<>(geofenceIds()));
    // At latitude 0 and longitude 0 the device is far from the fence, so adding the fence gives no
    // enter.
    geofencing.setDeviceLocation(app, 0, 0);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    List<Integer> transitions = new ArrayList<>();
    GeofencingManager manager = Selreto.get(app).getGeofencingManager();
    manager.registerHandler("probe", (geofence, transition) -> transitions.add(transition));
    // The fence has a 500 m radius, expires after one hour, and reports both enter and exit.
    manager.add("probe", Collections.singletonList(new Geofence.Builder().setRequestId("probe").setCircularRegion(48.85, 2.35, 500)
        .setExpirationDuration(3600000).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build()));
    waitFor("the geofence", () -> geofenceIds().contains("probe"));
    geofencing.setDeviceLocation(app, 48.85, 2.35);
    deliverTransitions();
    // Moving 0.1 degree of latitude north, about 11 km, leaves the 500 m circle and so yields the
    // exit.
    geofencing.setDeviceLocation(app, 48.95, 2.35);
    deliverTransitions();
    // The list order matters: the enter must reach the handler before the exit.
    assertEquals(Arrays.asList(Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT), transitions);
  }
}
