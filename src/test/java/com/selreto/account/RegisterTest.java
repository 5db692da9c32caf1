/*
 * Exercises the registration form of AuthenticationActivity: it fills the fields, picks the
 * birthdate through a DatePickerDialog, ticks the opt-ins and terms, and submits to the
 * BackendServer stub. The successful tests check that the stub user, signed in anonymously
 * beforehand, now holds the typed values and is registered. The form-check test walks through the
 * validation dialogs in a fixed order. The last test swaps between the login and registration
 * layouts through the options menu.
 */
package com.selreto.account;

import static com.selreto.account.Accounts.dialog;
import static com.selreto.account.Accounts.menuItem;
import static com.selreto.account.Accounts.selreto;
import static com.selreto.account.Accounts.signIn;
import static com.selreto.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import com.selreto.AppTestBase;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.TOSActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RegisterTest extends AppTestBase {

  /**
   * false opens the registration form; LoginTest passes true for the login form.
   */
  private AuthenticationActivity startRegister() {
    return start(AuthenticationActivity.class, AuthenticationActivity.createIntent(RuntimeEnvironment.getApplication(), false));
  }

  /**
   * month is zero-based as in DatePickerDialog.updateDate, so (1985, 10, 23) is 23 November 1985
   * and comes back as "1985-11-23". Clicking the field must open the picker, because the latest
   * dialog is cast to DatePickerDialog.
   */
  private static void pickBirthdate(Activity activity, int year, int month, int day) {
    click(activity.findViewById(R.id.birthdate));
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(year, month, day);
    click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
  }

  @Test
  public void registerWithEmail() {
    BackendServer.User user = signIn(server, server.createAnonymous());
    AuthenticationActivity activity = startRegister();
    // Following the terms link must start TOSActivity; afterwards the form is still filled on the
    // same AuthenticationActivity.
    click(activity.findViewById(R.id.tos_link));
    startNext(activity, TOSActivity.class);
    type(activity, R.id.email, "new@example.com");
    type(activity, R.id.password, "pass1234");
    type(activity, R.id.firstname, "Bob");
    type(activity, R.id.lastname, "Durand");
    ((Spinner) activity.findViewById(R.id.gender)).setSelection(2);
    pickBirthdate(activity, 1985, 10, 23);
    // The shown text depends on the locale, so only its presence is checked here; the sent value
    // is checked below.
    assertFalse(((EditText) activity.findViewById(R.id.birthdate)).getText().toString().isEmpty());
    // Only the newsletter box is clicked, so the stub user ends with optInNewsletter true and
    // optInPartner false.
    click(activity.findViewById(R.id.opt_in_newsletter));
    click(activity.findViewById(R.id.tos));
    click(activity.findViewById(R.id.register));
    waitFor("the registration to finish", activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(selreto().getAuthenticationManager().isRegistered());
    assertTrue(user.registered);
    assertEquals("new@example.com", user.email);
    assertEquals("pass1234", user.password);
    // The fields are joined so that one assert covers the name, the gender and the ISO birthdate
    // together.
    assertEquals("Bob Durand male 1985-11-23", user.firstname + " " + user.lastname + " " + user.gender + " " + user.birthdate);
    assertTrue(user.optInNewsletter);
    assertFalse(user.optInPartner);
  }

  @Test
  public void birthdateSentInIsoFormWhateverTheDeviceLocale() {
    Locale locale = Locale.getDefault();
    // Arabic (Egypt) is set as the default locale, and the birthdate must still be sent as
    // "1985-11-23". The finally block restores the previous default so later tests run under it.
    Locale.setDefault(new Locale("ar", "EG"));
    try {
      BackendServer.User user = signIn(server, server.createAnonymous());
      AuthenticationActivity activity = startRegister();
      type(activity, R.id.email, "new@example.com");
      type(activity, R.id.password, "pass1234");
      type(activity, R.id.firstname, "Bob");
      type(activity, R.id.lastname, "Durand");
      pickBirthdate(activity, 1985, 10, 23);
      click(activity.findViewById(R.id.tos));
      click(activity.findViewById(R.id.register));
      waitFor("the registration to finish", activity::isFinishing);
      assertEquals("1985-11-23", user.birthdate);
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void formChecksAndRejectedRegistration() {
    BackendServer.User user = signIn(server, server.createAnonymous());
    AuthenticationActivity activity = startRegister();
    // The checks fire in order: terms first, then empty fields, then birthdate. Each dialog is
    // dismissed before the next click so dialog() matches the new one.
    click(activity.findViewById(R.id.register));
    click(dialog("Please accept the terms of service.").getButton(DialogInterface.BUTTON_POSITIVE));
    click(activity.findViewById(R.id.tos));
    type(activity, R.id.email, "test@example.com");
    click(activity.findViewById(R.id.register));
    click(dialog("Please fill in every field.").getButton(DialogInterface.BUTTON_POSITIVE));
    type(activity, R.id.password, "pass1234");
    click(activity.findViewById(R.id.register));
    click(dialog("Please enter your birth date.").getButton(DialogInterface.BUTTON_POSITIVE));
    // Once the birthdate is set, the first and last names are still empty, so the form falls back
    // to "Please fill in every field." Nothing is sent, so user.email stays null.
    pickBirthdate(activity, 1990, 0, 1);
    click(activity.findViewById(R.id.register));
    dialog("Please fill in every field.");
    assertFalse(activity.isFinishing());
    assertNull(user.email);
    assertFalse(selreto().getAuthenticationManager().isRegistered());
  }

  @Test
  public void menuSwitchesBetweenTheForms() {
    // No account is signed in here, because only the layout swap is checked. The tos box marks the
    // registration layout and lost_password the login one. idle() runs the pending main-looper
    // work before the views are looked up.
    AuthenticationActivity activity = startRegister();
    assertNotNull(activity.findViewById(R.id.tos));
    assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.login)));
    idle();
    assertNotNull(activity.findViewById(R.id.lost_password));
    assertNull(activity.findViewById(R.id.tos));
    assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.register)));
    idle();
    assertNotNull(activity.findViewById(R.id.tos));
  }
}
