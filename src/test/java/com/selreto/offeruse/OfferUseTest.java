/*
 * Drives each kind of offer use against the stub backend: an in-store deal, an online offer, a
 * coupon, and a members-only offer. Each test signs in an anonymous account with signIn(false). It
 * then opens the offer through openOffer, which clicks the use button only once its label matches.
 * startNext picks up the screen the offer screen launched, and the test checks both that screen
 * and the user object the stub server holds. Backend effects are polled with waitFor rather than
 * asserted at once.
 */
package com.selreto.offeruse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.CouponActivity;
import com.selreto.activity.OfferActivity;
import com.selreto.activity.OfferUseBasicActivity;
import com.selreto.activity.OfferUseCouponBasicActivity;
import com.selreto.activity.OfferUseUrlActivity;
import com.selreto.activity.StoreActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import org.junit.Test;

public class OfferUseTest extends OfferUseTestBase {

  @Test
  public void useAnInStoreDeal() {
    BackendServer.User user = signIn(false);
    OfferActivity offer = openOffer(BASIC, "Use in store");
    OfferUseBasicActivity use = startNext(offer, OfferUseBasicActivity.class);
    // Polls until exactly one use is recorded, since the backend call may end after the use screen
    // has started.
    waitFor("the use kept", () -> user.uses.size() == 1);
    assertEquals("basic", user.uses.get(0).get("type"));
    waitForText(use, "2 for 1 on fresh juices");
    // getMapAsync hands the map to a callback, so a one-element array lets the lambda keep it for
    // the checks below; the next wait holds until the single store pin exists.
    GoogleMap[] map = new GoogleMap[1];
    ((MapView) find(use.findViewById(R.id.map), MapView.class)).getMapAsync(m -> map[0] = m);
    waitFor("the store pin", () -> map[0] != null && map[0].getMarkers().size() == 1);
    // The test expects a click on the pin's info window to start the store screen that the last
    // line picks up.
    map[0].clickInfoWindow(map[0].getMarkers().get(0));
    assertEquals("Central Market Rivoli", map[0].getMarkers().get(0).getTitle());
    waitForText(startNext(use, StoreActivity.class), "Central Market Rivoli");
  }

  @Test
  public void useAnOnlineOffer() {
    BackendServer.User user = signIn(false);
    OfferActivity offer = openOffer(URL, "Shop online");
    OfferUseUrlActivity use = startNext(offer, OfferUseUrlActivity.class);
    // The screen finishing is the signal that it has handed off the view intent read on the next
    // line.
    waitFor("the shop opened", () -> use.isFinishing());
    Intent shop = shadowOf(use).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, shop.getAction());
    // The shop link is resolved against the stub server, so the expected string is built from
    // server.baseUrl() rather than written in full.
    assertEquals(server.baseUrl() + "web/mode-and-co-shop", shop.getDataString());
    // Read without waiting, so the use must already be recorded as url by the time the screen
    // finished.
    assertEquals("url", user.uses.get(0).get("type"));
  }

  @Test
  public void getACoupon() {
    BackendServer.User user = signIn(false);
    OfferActivity offer = openOffer(COUPON, "Get my coupon");
    OfferUseCouponBasicActivity use = startNext(offer, OfferUseCouponBasicActivity.class);
    // Waiting for the screen to finish is enough for the coupon count, which is asserted straight
    // after.
    waitFor("the coupon", () -> use.isFinishing());
    assertEquals(1, user.coupons.size());
    CouponActivity coupon = startNext(use, CouponActivity.class);
    waitForText(coupon, "5 EUR voucher at Central Market");
  }

  @Test
  public void registrationAskedOnlyWhereRequiredAndUnusableOffersHaveNoButton() {
    signIn(false);
    OfferActivity members = openOffer(MEMBERS, "Use this offer");
    // Nothing starts yet for an unregistered user: a dialog comes first, and only its OK button
    // asks for authentication, for a result.
    assertNull(shadowOf(members).getNextStartedActivity());
    clickDialogButton("account to use this offer.", "OK");
    Intent auth = shadowOf(members).getNextStartedActivityForResult().intent;
    assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
    // The flag is set before the OK result is delivered, so on return the offer screen sees a
    // registered user and goes on to the use screen.
    selreto().getAuthenticationManager().setRegistered(true);
    shadowOf(members).receiveResult(auth, android.app.Activity.RESULT_OK, null);
    idle();
    assertEquals(OfferUseBasicActivity.class.getName(),
        shadowOf(members).getNextStartedActivity().getComponent().getClassName());

    OfferActivity soon = start(OfferActivity.class, OfferActivity.createIntent(members, "5a0000000000000000000d14"));
    waitForText(soon, "Bakery loyalty week");
    // This offer is opened with no click, and its use container must not be visible.
    assertTrue(soon.findViewById(R.id.use_container).getVisibility() != View.VISIBLE);
  }
}
