/*
 * Drives the Facebook login from the authentication screen's options menu, and the Facebook link
 * screen, against the BackendServer stub. Each test then checks the activity result, the stub
 * user's facebookId and registered flag, and the login the app keeps. Every test signs an account
 * in first through Accounts.signIn, because the Facebook flow either links that current account or
 * swaps it for the user already linked. facebookLogin is the shared step: it opens the login form,
 * picks the Facebook item and waits for the activity to finish.
 */
package com.selreto.account;

import static com.selreto.account.Accounts.menuItem;
import static com.selreto.account.Accounts.selreto;
import static com.selreto.account.Accounts.signIn;
import static com.selreto.account.Accounts.signedInUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.facebook.Session;
import com.selreto.AppTestBase;
import com.selreto.activity.AccountLinkFacebookActivity;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends AppTestBase {

  /**
   * createIntent with true is the same flag LoginTest uses for its login form; the Facebook item
   * is fired directly through onOptionsItemSelected.
   */
  private AuthenticationActivity facebookLogin() {
    AuthenticationActivity activity = start(AuthenticationActivity.class,
        AuthenticationActivity.createIntent(RuntimeEnvironment.getApplication(), true));
    activity.onOptionsItemSelected(menuItem(activity, R.id.facebook));
    // The caller reads the result code only after this wait, so it sees what the login set when it
    // finished.
    waitFor("the Facebook login to end", activity::isFinishing);
    return activity;
  }

  @Test
  public void signUpWithFacebookLinksTheCurrentAccount() {
    // The anonymous account is signed in first so the Facebook login links onto it; the same User
    // object must stay signed in, now registered, with facebookId set to
    // Session.STAND_IN_ACCESS_TOKEN.
    BackendServer.User anonymous = signIn(server, server.createAnonymous());
    AuthenticationActivity activity = facebookLogin();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(Session.STAND_IN_ACCESS_TOKEN, anonymous.facebookId);
    assertTrue(anonymous.registered);
    assertSame(anonymous, signedInUser(server));
    assertTrue(selreto().getAuthenticationManager().isRegistered());
  }

  @Test
  public void logInWithALinkedFacebookOrCancel() {
    BackendServer.User alice = server.userByEmail("test@example.com");
    // Giving alice this facebookId makes an accepted Facebook login resolve to her, so the second
    // login swaps the anonymous account for alice.
    alice.facebookId = Session.STAND_IN_ACCESS_TOKEN;
    signIn(server, server.createAnonymous());
    // The decline covers only the first facebookLogin below: it ends RESULT_CANCELED and the
    // anonymous login stays unregistered, while the second login gets RESULT_OK.
    Session.declineNextLogin();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(facebookLogin()).getResultCode());
    assertFalse(selreto().getAuthenticationManager().isRegistered());

    assertEquals(Activity.RESULT_OK, shadowOf(facebookLogin()).getResultCode());
    assertSame(alice, signedInUser(server));
    assertTrue(selreto().getAuthenticationManager().isRegistered());
  }

  @Test
  public void linkThenUnlinkFacebook() {
    BackendServer.User alice = signIn(server, server.userByEmail("test@example.com"));
    // Each click finishes the link screen, so it is started again for the unlink. Alice now has a
    // facebookId, so the new screen is expected to offer unlinking.
    AccountLinkFacebookActivity activity = start(AccountLinkFacebookActivity.class);
    click(waitForText(activity, "Link my Facebook account"));
    waitFor("the link", activity::isFinishing);
    assertEquals("Facebook account linked", ShadowToast.getTextOfLatestToast());
    assertEquals(Session.STAND_IN_ACCESS_TOKEN, alice.facebookId);

    activity = start(AccountLinkFacebookActivity.class);
    click(waitForText(activity, "Unlink my Facebook account"));
    waitFor("the unlink", activity::isFinishing);
    assertEquals("Facebook account unlinked", ShadowToast.getTextOfLatestToast());
    assertNull(alice.facebookId);
  }
}
