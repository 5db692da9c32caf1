/*
 * Checks how the app starts. With no stored token, the start creates one anonymous account on the
 * stub server. With a stored token, the start reuses that session. A process start builds the
 * Selreto singleton and the push agent. Account counts are taken before each start, so the
 * assertions show how many accounts the start added.
 */
package com.selreto.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import com.microsoft.azure.engagement.reach.EngagementReachAgent;
import com.microsoft.azure.engagement.reach.EngagementReachInteractiveContent;
import com.selreto.AppTestBase;
import com.selreto.activity.MainActivity;
import com.selreto.stub.BackendServer;
import com.selreto.util.Selreto;
import com.selreto.util.SelretoApplication;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

  @Test
  public void firstStartCreatesAnAnonymousAccountAndShowsTheDefaultSection() {
    int accounts = server.users().size();
    MainActivity activity = start(MainActivity.class);
    waitForText(activity, "2 for 1 on fresh juices");
    assertEquals(accounts + 1, server.users().size());
    // The token the app stored must map to a server user, and that user must be unregistered.
    BackendServer.User user = server.userByToken(Selreto.get(activity).getOAuthManager().getAccessToken());
    assertNotNull(user);
    assertFalse(user.registered);
  }

  @Test
  public void storedTokenResumesTheSession() {
    String token = server.issueToken(server.createAnonymous());
    int accounts = server.users().size();
    // The token is written under the preference key that the app reads at startup.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("auth.oauth.access_token", token).commit();
    MainActivity activity = start(MainActivity.class);
    waitForText(activity, "5 EUR voucher at Central Market");
    // No account is added and the stored token is kept as it was.
    assertEquals(accounts, server.users().size());
    assertEquals(token, Selreto.get(activity).getOAuthManager().getAccessToken());
  }

  @Test
  public void processStartInitialisesTheServices() throws Exception {
    SelretoApplication application = (SelretoApplication) RuntimeEnvironment.getApplication();
    // The singleton field is cleared through reflection, so the non-null check after onCreate
    // shows that onCreate built it again.
    Field instance = Selreto.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    application.onCreate();
    assertNotNull(instance.get(null));
    // A successful deliver shows that onCreate also set up the push agent.
    assertTrue(EngagementReachAgent.getInstance(application)
        .deliver(new EngagementReachInteractiveContent(null, "Sale", "Everything at half price")));
  }
}
