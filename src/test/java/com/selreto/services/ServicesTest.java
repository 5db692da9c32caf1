/*
 * Checks the app's links to outside services: push campaigns, beacon notifications, the install
 * referrer, device registration and analytics screen views. firstStart launches MainActivity,
 * waits for the default section, then maps the app's stored access token back to the stub server's
 * user. Tests can then read what the app reported on that account. Notifications are read from the
 * shadowed NotificationManager, and activity starts from the shadow of the application or the
 * activity.
 */
package com.selreto.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.microsoft.azure.engagement.EngagementAgent;
import com.microsoft.azure.engagement.reach.EngagementReachAgent;
import com.microsoft.azure.engagement.reach.EngagementReachInteractiveContent;
import com.pelsanex.b4s.android.sdk.notifications.NotificationService;
import com.selreto.AppTestBase;
import com.selreto.activity.MainActivity;
import com.selreto.activity.OfferActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import com.selreto.util.HashHelper;
import com.selreto.util.Selreto;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServicesTest extends AppTestBase {

  private BackendServer.User firstStart() {
    MainActivity activity = start(MainActivity.class);
    waitForText(activity, "2 for 1 on fresh juices");
    // The token the app stored after its first start is the only link from the app to the server's
    // user record.
    return server.userByToken(Selreto.get(activity).getOAuthManager().getAccessToken());
  }

  @Test
  public void pushCampaignShowsANotification() {
    Application app = RuntimeEnvironment.getApplication();
    // deliver must accept the content, and exactly one notification must then be posted.
    assertTrue(EngagementReachAgent.getInstance(app)
        .deliver(new EngagementReachInteractiveContent(null, "Sale", "Everything at half price")));
    List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
    assertEquals(1, shown.size());
  }

  /** Job 93: a tap on a beacon notification starts the app, which makes the account and then follows the link. */
  @Test
  public void beaconNotificationLinkOpensTheLinkedScreen() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The notification carries a link to an offer screen in the app's own scheme.
    NotificationService.notify(app, "Fresh juices nearby", "selreto:/offer/5a0000000000000000000d01");
    List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
    assertEquals(1, shown.size());
    // Sending the content intent acts as the tap, and the first screen started must be
    // MainActivity, not the offer.
    shown.get(0).contentIntent.send();
    Intent tapped = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
    // The main screen is started with the tapped intent, so the link is still in hand while the
    // account is created.
    MainActivity main = start(MainActivity.class, tapped);
    waitForText(main, "2 for 1 on fresh juices");
    assertNotNull(server.userByToken(Selreto.get(app).getOAuthManager().getAccessToken()));
    Intent opened = shadowOf(main).getNextStartedActivity();
    // Other starts may come first, so the queue is drained up to the first view intent, the one
    // that carries the link.
    while (opened != null && !Intent.ACTION_VIEW.equals(opened.getAction())) {
      opened = shadowOf(main).getNextStartedActivity();
    }
    assertNotNull(opened);
    assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    // The link must be browsable and resolve through the package manager to OfferActivity, so the
    // screen's intent filter matches it.
    assertEquals(OfferActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    waitForText(start(OfferActivity.class, opened), "Use in store");
  }

  @Test
  public void installReferrerIsSentAfterTheFirstStart() {
    Application app = RuntimeEnvironment.getApplication();
    // The referrer is URL-encoded as the broadcast carries it; decoded it holds utm_source and
    // utm_campaign pairs.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
        .putExtra("referrer", "utm_source%3Dnewsletter%26utm_campaign%3Dspring"));
    // idle lets the receiver handle the broadcast before any account exists, so the value has to
    // be kept until after the first start.
    idle();
    BackendServer.User user = firstStart();
    // The install record reaches the server after sign-in, so the test waits for the source key.
    waitFor("the install record", () -> user.install.containsKey("source"));
    // The stored keys drop the utm_ prefix.
    assertEquals("newsletter", user.install.get("source"));
    assertEquals("spring", user.install.get("campaign"));
  }

  @Test
  public void deviceIsRegisteredAtSignIn() {
    // A fixed ANDROID_ID lets the test compute the expected hash itself.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
        "0123456789abcdef");
    BackendServer.User user = firstStart();
    waitFor("the device record", () -> user.identifierHash != null);
    // The server must receive the id as a SHA-256 hex hash, computed here with the same helper.
    assertEquals(HashHelper.hashToHexString("0123456789abcdef", HashHelper.Algorithm.SHA256), user.identifierHash);
  }

  @Test
  public void screenViewsAreMeasured() {
    Application app = RuntimeEnvironment.getApplication();
    // The tracker's hits accumulate, so the count before the start marks where this start's hits
    // begin.
    int before = GoogleAnalytics.getInstance(app).newTracker(R.xml.google_analytics).getHits().size();
    firstStart();
    List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).newTracker(R.xml.google_analytics).getHits();
    Map<String, String> view = null;
    // Only the new hits are scanned, and the last screenview wins, since one start may send
    // several.
    for (Map<String, String> hit : hits.subList(before, hits.size())) {
      if ("screenview".equals(hit.get("&t"))) {
        view = hit;
      }
    }
    assertNotNull(view);
    // The screen name sent to analytics must match the activity name that the engagement agent
    // tracks.
    assertEquals(view.get("&cd"), EngagementAgent.getInstance(app).getCurrentActivityName());
  }
}
