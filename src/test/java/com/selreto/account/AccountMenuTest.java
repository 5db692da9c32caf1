/*
 * Robolectric tests for the navigation drawer's account entry and the flows behind it. These are
 * signing in from the drawer, opening each account screen, logging out into a fresh anonymous
 * account, registering before an offer that needs an account, and the one-time invitation to
 * create one. Robolectric does not run the activities that get started, so the tests take each
 * next intent and start it with startNext or start. They hand results back with returnResult.
 */
package com.selreto.account;

import static com.selreto.account.Accounts.dialog;
import static com.selreto.account.Accounts.menuItem;
import static com.selreto.account.Accounts.selreto;
import static com.selreto.account.Accounts.signIn;
import static com.selreto.account.Accounts.signedInUser;
import static com.selreto.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import com.selreto.AppTestBase;
import com.selreto.activity.AccountChangePasswordActivity;
import com.selreto.activity.AccountEditActivity;
import com.selreto.activity.AccountLinkFacebookActivity;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.OfferActivity;
import com.selreto.activity.OfferUseBasicActivity;
import com.selreto.activity.SettingsActivity;
import com.selreto.activity.WalletActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class AccountMenuTest extends AppTestBase {

  private static void clickDrawerEntry(MainActivity activity, String text) {
    // Selecting home opens the drawer, and idling the looper for a second runs the delayed work of
    // opening it before the list rows are read.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ListView list = (ListView) activity.findViewById(R.id.navigation).findViewById(android.R.id.list);
    // Only children that are laid out are searched, so the entry must be on screen; a missing
    // entry fails the test.
    for (int i = 0; i < list.getChildCount(); i++) {
      if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text)) {
        // performItemClick with the row view, position and id goes through the list's item click
        // listener, as a tap would.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        idle();
        return;
      }
    }
    throw new AssertionError("no drawer entry " + text);
  }

  /** Hands the finished activity's result back to the one that started it, as the system does. */
  private static void returnResult(Activity from, Activity to) {
    // receiveResult matches the pending request by the intent that started the finished activity,
    // so the caller's onActivityResult gets the right request code.
    shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    idle();
  }

  @Test
  public void signInFromTheDrawerOpensTheAccountMenu() {
    signIn(server, server.createAnonymous());
    MainActivity main = start(MainActivity.class);
    clickDrawerEntry(main, "My account");
    AuthenticationActivity login = startNext(main, AuthenticationActivity.class);
    // From the drawer, authentication opens in login mode; the offer flow below opens it with
    // login false, for registration.
    assertTrue(login.getIntent().getBooleanExtra("login", false));
    type(login, R.id.email, "test@example.com");
    type(login, R.id.password, "secret123");
    click(login.findViewById(R.id.login));
    waitFor("the login", login::isFinishing);
    // Once the login result reaches the main activity, it shows the account menu with its profile
    // row.
    returnResult(login, main);
    waitForText(main, "Edit my profile");
  }

  @Test
  public void accountMenuOpensEachScreen() {
    signIn(server, server.userByEmail("test@example.com"));
    MainActivity main = start(MainActivity.class);
    clickDrawerEntry(main, "My account");
    Class<?>[] screens = {AccountEditActivity.class, AccountChangePasswordActivity.class, AccountLinkFacebookActivity.class, SettingsActivity.class};
    String[] rows = {"Edit my profile", "Change my password", "Facebook", "Settings"};
    for (int i = 0; i < rows.length; i++) {
      // getNextStartedActivity removes each intent from the queue, so each check sees only the
      // start caused by the row just clicked.
      click(waitForText(main, rows[i]));
      assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void logOutStartsANewAnonymousAccount() {
    BackendServer.User alice = signIn(server, server.userByEmail("test@example.com"));
    MainActivity main = start(MainActivity.class);
    clickDrawerEntry(main, "My account");
    click(waitForText(main, "Log out"));
    assertTrue(main.isFinishing());
    assertNull(selreto().getOAuthManager().getAccessToken());
    // The user count is taken before the restart, so the anonymous account that the restarted main
    // screen creates shows as exactly one more.
    int accounts = server.users().size();
    Intent restart = shadowOf(main).getNextStartedActivity();
    // The restart intent carries CLEAR_TOP, so starting it clears the activities above the main
    // screen.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    MainActivity next = start(MainActivity.class, restart);
    waitFor("a new anonymous account", () -> signedInUser(server) != null);
    assertEquals(accounts + 1, server.users().size());
    assertFalse(signedInUser(server).registered);
    assertNotSame(alice, signedInUser(server));
    assertFalse(selreto().getAuthenticationManager().isRegistered());
    // For an unregistered account, the drawer entry opens authentication directly instead of the
    // account menu.
    clickDrawerEntry(next, "My account");
    assertEquals(AuthenticationActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void registerBeforeUsingAnOfferThatRequiresIt() {
    BackendServer.User anonymous = signIn(server, server.createAnonymous());
    OfferActivity offer = start(OfferActivity.class, OfferActivity.createIntent(RuntimeEnvironment.getApplication(), "5a0000000000000000000d08"));
    click(waitForText(offer, "Use this offer"));
    click(dialog("Create a Selreto Shopping account to use this offer.").getButton(DialogInterface.BUTTON_POSITIVE));
    AuthenticationActivity register = startNext(offer, AuthenticationActivity.class);
    assertFalse(register.getIntent().getBooleanExtra("login", true));
    // The Facebook item signs up without any typing, and the same anonymous account becomes
    // registered rather than being replaced.
    register.onOptionsItemSelected(menuItem(register, R.id.facebook));
    waitFor("the Facebook sign-up", register::isFinishing);
    assertTrue(anonymous.registered);
    returnResult(register, offer);
    // After the registration result arrives, the offer goes on to its basic use screen.
    assertEquals(OfferUseBasicActivity.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void invitationToCreateAnAccountShowsOnce() {
    signIn(server, server.userByEmail("test@example.com"));
    start(WalletActivity.class);
    // A registered user's wallet shows no dialog at all.
    assertNull(ShadowDialog.getLatestDialog());

    signIn(server, server.createAnonymous());
    WalletActivity wallet = start(WalletActivity.class);
    AlertDialog invitation = dialog("Create an account to keep your coupons.");
    click(invitation.getButton(DialogInterface.BUTTON_POSITIVE));
    Intent next = shadowOf(wallet).getNextStartedActivity();
    assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
    assertFalse(next.getBooleanExtra("login", true));

    start(WalletActivity.class);
    // Reopening the wallet shows no new dialog, since the latest one is still the invitation, so
    // it appears only once.
    assertSame(invitation, ShadowDialog.getLatestDialog());
  }
}
