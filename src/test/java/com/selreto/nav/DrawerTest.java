/*
 * Checks MainActivity's navigation drawer: opening and closing it with the home item, switching
 * the content fragment, and the entry list following the C-wallet flag. It also covers the terms
 * text reached from two places and the rating prompt that appears on a later launch. Each test
 * calls signIn before starting MainActivity and reads the drawer through the shared Nav helpers.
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
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import com.selreto.AppTestBase;
import com.selreto.activity.AuthenticationActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.TOSActivity;
import com.selreto.client.R;
import com.selreto.fragment.FuelStoresFragment;
import com.selreto.fragment.OfferPromotionsFragment;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class DrawerTest extends AppTestBase {

  @Test
  public void drawerSwitchesSections() {
    signIn();
    MainActivity activity = start(MainActivity.class);
    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    assertTrue(content(activity) instanceof OfferPromotionsFragment);
    // The home item toggles the drawer. settle lets the slide finish so that isDrawerOpen shows
    // the end state, and the third press opens it again before an entry is picked.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    settle(drawer);
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    settle(drawer);
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    settle(drawer);
    // Picking an entry swaps the fragment in the content container and closes the drawer.
    clickEntry(activity, "Fuel prices");
    settle(drawer);
    assertTrue(content(activity) instanceof FuelStoresFragment);
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    // Child 3 is Fuel prices because the entries run Shopping, C-wallet, Stores, Fuel prices. The
    // chosen row takes the selected text colour.
    TextView selected = (TextView) list(activity).getChildAt(3).findViewById(R.id.text);
    assertEquals("Fuel prices", selected.getText().toString());
    assertEquals(ContextCompat.getColor(activity, R.color.navigation_drawer_item_text_selected), selected.getCurrentTextColor());
  }

  @Test
  public void entriesFollowResourcesAndCWalletFlag() {
    signIn();
    MainActivity activity = start(MainActivity.class);
    assertEquals(Arrays.asList("Shopping", "C-wallet", "Stores", "Fuel prices", "Loyalty cards", "My account", "Terms of service"), labels(activity));
    // Turning the flag off removes only the C-wallet entry; idle lets the drawer rebuild first.
    selreto().getCWalletManager().setEnabled(false);
    idle();
    assertEquals(Arrays.asList("Shopping", "Stores", "Fuel prices", "Loyalty cards", "My account", "Terms of service"), labels(activity));
  }

  @Test
  public void termsOfServiceFromDrawerAndRegistration() {
    signIn();
    MainActivity activity = start(MainActivity.class);
    clickEntry(activity, "Terms of service");
    assertNotNull(findText(activity.findViewById(R.id.content), "The app shows offers of partner stores."));
    AuthenticationActivity register = start(AuthenticationActivity.class, AuthenticationActivity.createIntent(activity, false));
    // The registration screen's link opens the same terms text in its own TOSActivity.
    click(register.findViewById(R.id.tos_link));
    TOSActivity tos = startNext(register, TOSActivity.class);
    assertNotNull(findText(root(tos), "The app shows offers of partner stores."));
  }

  @Test
  public void ratingPromptOnFourthStart() {
    signIn();
    grantLocation();
    // The first three launches show no prompt, and the fourth does.
    for (int i = 0; i < 3; i++) {
      start(MainActivity.class);
      assertNull(dialogWith("Do you like the app?"));
    }
    MainActivity fourth = start(MainActivity.class);
    // Neutral starts an email with a send intent. The subject must not contain the current access
    // token.
    click(((AlertDialog) dialogWith("Do you like the app?")).getButton(Dialog.BUTTON_NEUTRAL));
    Intent email = shadowOf(fourth).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, email.getAction());
    assertArrayEquals(new String[] {"support@selreto.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    String subject = email.getStringExtra(Intent.EXTRA_SUBJECT);
    assertTrue(subject.startsWith("Feedback Selreto") && !subject.contains(selreto().getOAuthManager().getAccessToken()));
    // Once answered, the next launch shows no prompt.
    start(MainActivity.class);
    assertNull(dialogWith("Do you like the app?"));

    // Setting the stored try count to 3 makes the next launch show the prompt again. Positive then
    // opens a market details link for the app's package.
    selreto().getPreferences().edit().putInt("rate_feedback_manager.try_show_count", 3).commit();
    MainActivity later = start(MainActivity.class);
    click(((AlertDialog) dialogWith("Do you like the app?")).getButton(Dialog.BUTTON_POSITIVE));
    assertEquals("market://details?id=com.selreto.client", shadowOf(later).getNextStartedActivity().getDataString());
  }

  /**
   * The fragment currently in the content container.
   */
  private static Fragment content(MainActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.content);
  }
}
