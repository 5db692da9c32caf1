/*
 * Robolectric tests for the account screens: editing the profile, the profile form's checks,
 * changing the password, and the settings switches for geofenced alerts and push notifications.
 * Each test signs a backend user in through Accounts.signIn, drives the activity with typed text
 * and clicks, and waits for the asynchronous request with waitFor. It then checks both the
 * on-screen result (toast, dialog or finishing) and the user record that the test backend now
 * holds. text reads an EditText's current content by id.
 */
package com.selreto.account;

import static com.selreto.account.Accounts.dialog;
import static com.selreto.account.Accounts.selreto;
import static com.selreto.account.Accounts.signIn;
import static com.selreto.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.microsoft.azure.engagement.reach.EngagementReachAgent;
import com.microsoft.azure.engagement.reach.EngagementReachInteractiveContent;
import com.selreto.AppTestBase;
import com.selreto.activity.AccountChangePasswordActivity;
import com.selreto.activity.AccountEditActivity;
import com.selreto.activity.SettingsActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountEditTest extends AppTestBase {

  private static String text(AccountEditActivity activity, int id) {
    return ((EditText) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void editTheProfile() {
    BackendServer.User alice = signIn(server, server.userByEmail("test@example.com"));
    AccountEditActivity activity = start(AccountEditActivity.class);
    // The form fills only after the profile request answers, so the email field is polled before
    // the other fields are read.
    waitFor("the profile", () -> text(activity, R.id.email).equals("test@example.com"));
    assertEquals("Alice", text(activity, R.id.firstname));
    assertEquals("Martin", text(activity, R.id.lastname));
    assertFalse(text(activity, R.id.birthdate).isEmpty());
    assertEquals(1, ((Spinner) activity.findViewById(R.id.gender)).getSelectedItemPosition());
    type(activity, R.id.firstname, "Alicia");
    click(activity.findViewById(R.id.validate));
    // The activity finishes only after the save succeeds, so isFinishing marks the end of the
    // request.
    waitFor("the save", activity::isFinishing);
    assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
    // Only the first name was changed, and the backend's record keeps the other fields as they
    // were loaded.
    assertEquals("Alicia Martin female 1990-03-07", alice.firstname + " " + alice.lastname + " " + alice.gender + " " + alice.birthdate);
  }

  @Test
  public void profileFormChecksAndRejectedEmail() {
    BackendServer.User alice = signIn(server, server.userByEmail("test@example.com"));
    AccountEditActivity activity = start(AccountEditActivity.class);
    waitFor("the profile", () -> text(activity, R.id.email).equals("test@example.com"));
    // An empty email raises the fill-in dialog, which must be dismissed before the form can be
    // submitted again.
    type(activity, R.id.email, "");
    click(activity.findViewById(R.id.validate));
    click(dialog("Please fill in every field.").getButton(DialogInterface.BUTTON_POSITIVE));
    // A malformed address gets the same dialog, and the unchanged stored email and still-open
    // activity show that no change was applied.
    type(activity, R.id.email, "not an address");
    click(activity.findViewById(R.id.validate));
    dialog("Please fill in every field.");
    assertEquals("test@example.com", alice.email);
    assertFalse(activity.isFinishing());
  }

  @Test
  public void changeThePassword() {
    BackendServer.User alice = signIn(server, server.userByEmail("test@example.com"));
    AccountChangePasswordActivity activity = start(AccountChangePasswordActivity.class);
    // Only the current password is typed, so the missing new one raises the both-passwords dialog.
    type(activity, R.id.current_password, "secret123");
    click(activity.findViewById(R.id.validate));
    click(dialog("Please fill in both passwords.").getButton(DialogInterface.BUTTON_POSITIVE));
    type(activity, R.id.current_password, "wrong");
    type(activity, R.id.new_password, "newpass1");
    click(activity.findViewById(R.id.validate));
    // With a wrong current password the change is refused, the error dialog shows, and the stored
    // password stays the same.
    click(dialog("The password could not be changed.").getButton(DialogInterface.BUTTON_POSITIVE));
    assertEquals("secret123", alice.password);

    // The new password typed earlier is still in its field, so only the current one is corrected
    // before retrying.
    type(activity, R.id.current_password, "secret123");
    click(activity.findViewById(R.id.validate));
    waitFor("the change", activity::isFinishing);
    assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
    assertEquals("newpass1", alice.password);
  }

  @Test
  public void settingsSwitchGeofencedAlertsAndPushNotifications() {
    signIn(server, server.userByEmail("test@example.com"));
    // Location permission is granted first, and the test then waits until the fence shows among
    // the location services' geofences.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // The circle has a 500 m radius, expires after 3600000 ms (one hour) and reacts to entry only.
    selreto().getGeofencingManager().add("coupon", Collections.singletonList(new Geofence.Builder().setRequestId("account-test")
        .setCircularRegion(48.85, 2.35, 500).setExpirationDuration(3600000).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()));
    waitFor("the geofence", () -> geofenceKept("account-test"));
    EngagementReachAgent reach = EngagementReachAgent.getInstance(RuntimeEnvironment.getApplication());
    // This push has only a title and a body, and is used to see whether Reach delivers it with
    // notifications on or off.
    EngagementReachInteractiveContent push = new EngagementReachInteractiveContent(null, "Sale", "Today only");
    SettingsActivity activity = start(SettingsActivity.class);
    CheckBox geofencing = activity.findViewById(R.id.geofencing_checkbox);
    CheckBox notifications = activity.findViewById(R.id.azure_engagement_reach_notification_checkbox);
    assertTrue(geofencing.isChecked() && notifications.isChecked());

    // Clicking each row, not its box, toggles both the check box and the setting behind it.
    click(activity.findViewById(R.id.geofencing));
    click(activity.findViewById(R.id.azure_engagement_reach_notification));
    assertFalse(geofencing.isChecked() || notifications.isChecked());
    assertFalse(selreto().getGeofencingManager().isEnabled());
    // Turning geofencing off removes the registered fences asynchronously, hence the wait.
    waitFor("the geofences cleared", () -> !geofenceKept("account-test"));
    // With notifications switched off, deliver refuses the push.
    assertFalse(reach.deliver(push));

    // A new SettingsActivity still shows both boxes unchecked, so the choices are stored and not
    // just held by the first activity.
    activity = start(SettingsActivity.class);
    geofencing = activity.findViewById(R.id.geofencing_checkbox);
    notifications = activity.findViewById(R.id.azure_engagement_reach_notification_checkbox);
    assertFalse(geofencing.isChecked() || notifications.isChecked());
    // Here the boxes themselves are clicked, and that also switches both settings back on.
    click(geofencing);
    click(notifications);
    assertTrue(selreto().getGeofencingManager().isEnabled());
    assertTrue(reach.deliver(push));
  }

  /**
   * Scans the geofences that the location services hold for one with the given request id.
   */
  private static boolean geofenceKept(String requestId) {
    for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
      if (geofence.getRequestId().equals(requestId)) {
        return true;
      }
    }
    return false;
  }
}
