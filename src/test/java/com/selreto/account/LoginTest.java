/*
 * Covers the e-mail login form of AuthenticationActivity and the lost-password screen against the
 * BackendServer stub. Tests type into fields with Accounts.type, click buttons, and read errors
 * from the latest AlertDialog through Accounts.dialog. A success is checked as RESULT_OK, the
 * stub's signed-in user and the registered flag. A failure is checked as an unfinished activity
 * that keeps the anonymous login.
 */
package com.selreto.account;

import static com.selreto.account.Accounts.dialog;
import static com.selreto.account.Accounts.selreto;
import static com.selreto.account.Accounts.signIn;
import static com.selreto.account.Accounts.signedInUser;
import static com.selreto.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;
import com.selreto.AppTestBase;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.LostPasswordActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

  /**
   * true opens the login form; RegisterTest's helper passes false for registration.
   */
  private AuthenticationActivity startLogin() {
    return start(AuthenticationActivity.class, AuthenticationActivity.createIntent(RuntimeEnvironment.getApplication(), true));
  }

  @Test
  public void logInWithEmailAndPassword() {
    // ANDROID_ID is written to the secure settings before the login; the final wait expects the
    // stub to get the device notice that sets alice.identifierHash.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    signIn(server, server.createAnonymous());
    AuthenticationActivity activity = startLogin();
    type(activity, R.id.email, "test@example.com");
    type(activity, R.id.password, "secret123");
    click(activity.findViewById(R.id.login));
    waitFor("the login to finish", activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    BackendServer.User alice = server.userByEmail("test@example.com");
    assertSame(alice, signedInUser(server));
    assertTrue(selreto().getAuthenticationManager().isRegistered());
    // After the login, the engagement agent's app info must carry the new user's id under
    // "userid".
    assertEquals(alice.id, selreto().getAzureEngagementAgent().getAppInfo().getString("userid"));
    // The notice can arrive after the activity has already finished, so this polls with waitFor
    // instead of asserting once.
    waitFor("the device notice", () -> alice.identifierHash != null);
  }

  @Test
  public void emptyFieldAndWrongPasswordShowTheLoginError() {
    BackendServer.User anonymous = signIn(server, server.createAnonymous());
    AuthenticationActivity activity = startLogin();
    type(activity, R.id.email, "test@example.com");
    // Only the email is filled, and the empty password gets the same dialog as a wrong one. That
    // dialog is dismissed first; otherwise the still-showing dialog would satisfy the dialog()
    // check for the second attempt.
    click(activity.findViewById(R.id.login));
    click(dialog("Wrong e-mail or password.").getButton(DialogInterface.BUTTON_POSITIVE));

    type(activity, R.id.password, "wrong");
    click(activity.findViewById(R.id.login));
    dialog("Wrong e-mail or password.");
    // Neither failure may finish the activity, replace the anonymous login or mark it registered.
    assertFalse(activity.isFinishing());
    assertSame(anonymous, signedInUser(server));
    assertFalse(selreto().getAuthenticationManager().isRegistered());
  }

  @Test
  public void resetAForgottenPassword() {
    signIn(server, server.createAnonymous());
    AuthenticationActivity login = startLogin();
    type(login, R.id.email, "test@example.com");
    // The lost-password link must carry the typed email into LostPasswordActivity; the assert
    // below checks that the field is prefilled.
    click(login.findViewById(R.id.lost_password));
    LostPasswordActivity activity = startNext(login, LostPasswordActivity.class);
    assertEquals("test@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());
    click(activity.findViewById(R.id.validate));
    click(dialog("Check your mailbox to reset your password.").getButton(DialogInterface.BUTTON_POSITIVE));
    // Confirming the mailbox dialog closes the screen, and one validation has sent exactly one
    // request to the stub.
    assertTrue(activity.isFinishing());
    assertEquals(1, server.userByEmail("test@example.com").lostPasswordRequests);
  }

  @Test
  public void lostPasswordRefusesAnEmptyOrUnknownEmail() {
    // The screen starts with an empty email. An unknown address then gets the same "Please enter
    // your e-mail address." dialog as the empty one, and the screen stays open.
    LostPasswordActivity activity = start(LostPasswordActivity.class,
        LostPasswordActivity.createIntent(RuntimeEnvironment.getApplication(), ""));
    click(activity.findViewById(R.id.validate));
    click(dialog("Please enter your e-mail address.").getButton(DialogInterface.BUTTON_POSITIVE));
    type(activity, R.id.email, "nobody@example.com");
    click(activity.findViewById(R.id.validate));
    dialog("Please enter your e-mail address.");
    assertFalse(activity.isFinishing());
  }
}
