/*
 * Exercises the hidden commands typed into the search box of the main screen. On its first call in
 * a test, type starts MainActivity, waits for the default section's content, and clears the
 * activity starts made while loading. It then submits the command through the toolbar's search
 * action view. Later calls reuse the same activity, so one test can type several commands in turn.
 * Results are read from the latest toast, the started activities, the latest dialog, or the app's
 * managers.
 */
package com.selreto.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import com.selreto.AppTestBase;
import com.selreto.activity.MainActivity;
import com.selreto.activity.OfferActivity;
import com.selreto.client.R;
import com.selreto.util.EnvironmentManager;
import com.selreto.util.Selreto;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The hidden commands, typed in the search box of the default section. */
public class CommandsTest extends AppTestBase {

  /**
   * Null until the first type call, then shared by every command typed in the same test.
   */
  private MainActivity activity;

  private void type(String command) {
    if (activity == null) {
      activity = start(MainActivity.class);
      waitForText(activity, "2 for 1 on fresh juices");
      // Clearing here leaves only starts caused by commands for the later getNextStartedActivity
      // checks.
      shadowOf(activity).clearNextStartedActivities();
    }
    // The toolbar is found by walking the view tree from the root, and its menu gives the search
    // item.
    MenuItem search = toolbar(root(activity)).getMenu().findItem(R.id.search);
    // The item is expanded before its action view takes a query; passing true to setQuery submits
    // it as if the user confirmed.
    search.expandActionView();
    ((SearchView) search.getActionView()).setQuery(command, true);
    // idle runs the queued main-thread work, so the command's effects exist before the test
    // asserts.
    idle();
  }

  /**
   * Depth-first walk that returns the first Toolbar met, or null if the tree holds none.
   */
  private static Toolbar toolbar(View view) {
    if (view instanceof Toolbar) {
      return (Toolbar) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void version() {
    type("/version");
    assertEquals("6.5.8 (132)", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void environmentQuery() {
    // A trailing "?" queries the current environment instead of changing it, and a fresh app
    // reports prod.
    type("/env ?");
    assertEquals("prod", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void environmentSwitchLogsOutAndRestarts() {
    // The switch is expected to set DEV, drop the access token, finish the screen and start
    // MainActivity again.
    type("/env dev");
    Selreto selreto = Selreto.get(activity);
    assertEquals(EnvironmentManager.Environment.DEV, selreto.getEnvironmentManager().get());
    assertFalse(selreto.getOAuthManager().hasAccessToken());
    assertTrue(activity.isFinishing());
    Intent restart = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
  }

  @Test
  public void offerById() {
    type("/offer 5a0000000000000000000d03");
    OfferActivity offer = startNext(activity, OfferActivity.class);
    waitForText(offer, "5 EUR voucher at Central Market");
  }

  @Test
  public void cwalletFlagHidesTheDrawerEntry() {
    type("/cwallet false");
    View drawer = activity.findViewById(R.id.navigation);
    ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer, false);
    idle();
    type("/cwallet ?");
    assertEquals("false", ShadowToast.getTextOfLatestToast());
    String entry = activity.getString(R.string.fragment_navigation_drawer_entry_cwallet);
    assertNotNull(findText(drawer, activity.getString(R.string.fragment_navigation_drawer_entry_tos)));
    // With the flag false, the terms entry is still found but this entry is not, so only this
    // entry is hidden.
    assertNull(findText(drawer, entry));
    type("/cwallet true");
    // Set back to true, the entry reappears in the drawer that is already open.
    assertNotNull(findText(drawer, entry));
  }

  @Test
  public void engagementDeviceId() {
    type("/azureengagement");
    // The device id reaches the toast later, so the test waits for any toast before checking that
    // it is non-empty.
    waitFor("the device id toast", () -> ShadowToast.getTextOfLatestToast() != null);
    assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
  }

  @Test
  public void rateFeedback() {
    type("/ratefeedback");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.activity_main_dialog_rate_title)));
  }

  @Test
  public void nyancat() {
    type("/nyancat");
    Intent video = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, video.getAction());
    assertEquals("www.youtube.com", video.getData().getHost());
  }

  @Test
  public void konamiCodeAndUnknownCommandsOpenNoSearch() {
    type("/konamicode");
    assertTrue(ShadowToast.getTextOfLatestToast().endsWith("B A"));
    type("/nothing");
    // An unknown command starts nothing, while plain text such as "juice" still starts an
    // activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
    type("juice");
    assertNotNull(shadowOf(activity).getNextStartedActivity());
  }
}
