/*
 * Checks the tutorial screens opened from the drawer and from a receipt screen. It steps through
 * pages with the arrows, checks which controls each page hides, and checks that the finish button
 * returns RESULT_OK. A finished tutorial does not open again, and one left with back does. A
 * one-page tutorial returns its result so its caller goes on to take a picture. Two helpers locate
 * the current page: page picks the child fragment marked user-visible, and step settles the pager
 * after each arrow click so the new page is current before its title is read.
 */
package com.selreto.nav;

import static com.selreto.nav.Nav.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import com.selreto.AppTestBase;
import com.selreto.activity.CWalletCashbackReceiptActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.TakePictureActivity;
import com.selreto.activity.TutorialActivity;
import com.selreto.client.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TutorialTest extends AppTestBase {

  @Test
  public void cwalletTutorialStepsThroughAndShowsOnce() {
    signIn();
    MainActivity main = start(MainActivity.class);
    clickEntry(main, "C-wallet");
    TutorialActivity tutorial = startNext(main, TutorialActivity.class);
    View finish = tutorial.findViewById(R.id.button);
    assertEquals("Welcome to C-wallet", title(tutorial));
    // The first page hides its previous arrow.
    assertEquals(View.INVISIBLE, page(tutorial).findViewById(R.id.previous).getVisibility());
    step(tutorial, R.id.next);
    assertEquals("Choose offers", title(tutorial));
    step(tutorial, R.id.previous);
    assertEquals("Welcome to C-wallet", title(tutorial));
    // Starting from the first page, three presses reach the fourth page, and the finish button is
    // checked as hidden on each of the first three before the press.
    for (int i = 0; i < 3; i++) {
      assertEquals(View.INVISIBLE, finish.getVisibility());
      step(tutorial, R.id.next);
    }
    assertEquals("Get paid", title(tutorial));
    // The last page hides its next arrow and the progress view, and its button reads Start.
    assertEquals(View.INVISIBLE, page(tutorial).findViewById(R.id.next).getVisibility());
    assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.progress).getVisibility());
    assertEquals("Start", ((TextView) finish).getText().toString());
    click(finish);
    assertTrue(tutorial.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());

    clickEntry(main, "Shopping");
    clickEntry(main, "C-wallet");
    // Neither the click on another entry nor the second click on the tutorial's entry starts an
    // activity, so a finished tutorial is not shown again.
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void unfinishedTutorialShowsAgain() {
    signIn();
    MainActivity main = start(MainActivity.class);
    clickEntry(main, "C-wallet");
    startNext(main, TutorialActivity.class).onBackPressed();
    // Leaving with back keeps the done flag false; the default false also covers a key that was
    // never written.
    assertFalse(selreto().getPreferences().getBoolean("tutorial.cwallet", false));
    clickEntry(main, "C-wallet");
    startNext(main, TutorialActivity.class);
  }

  @Test
  public void onePageTutorialAnswersItsCaller() {
    signIn();
    // The receipt screen is set up and then paused, as it would be with the tutorial it started on
    // top of it.
    ActivityController<CWalletCashbackReceiptActivity> controller = Robolectric.buildActivity(CWalletCashbackReceiptActivity.class).setup().pause();
    CWalletCashbackReceiptActivity receipt = controller.get();
    // The intent the receipt screen started while it was being created is the one used to open the
    // tutorial.
    Intent intent = shadowOf(receipt).getNextStartedActivity();
    TutorialActivity tutorial = start(TutorialActivity.class, intent);
    assertEquals("Your receipt", title(tutorial));
    TextView button = tutorial.findViewById(R.id.button);
    assertEquals(View.VISIBLE, button.getVisibility());
    assertEquals("Take a photo", button.getText().toString());
    click(button);
    assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    // The tutorial's RESULT_OK is delivered back to the receipt screen with the same request
    // intent; after resume it goes on to the picture screen.
    shadowOf(receipt).receiveResult(intent, Activity.RESULT_OK, null);
    controller.resume();
    startNext(receipt, TakePictureActivity.class);
  }

  private static void step(TutorialActivity tutorial, int arrow) {
    // The arrows live on each page's own view, so they are looked up on the current page, not on
    // the activity.
    click(page(tutorial).findViewById(arrow));
    // Without settling, the pager would still show the old page and title would read the previous
    // page's title.
    settle(tutorial.findViewById(R.id.pager));
  }

  private static View page(TutorialActivity tutorial) {
    Fragment fragment = tutorial.getSupportFragmentManager().findFragmentById(android.R.id.content);
    for (Fragment page : fragment.getChildFragmentManager().getFragments()) {
      // The page whose fragment has its user-visible hint set is treated as the one on screen;
      // when none has it, null is returned and callers fail on it.
      if (page.getUserVisibleHint()) {
        return page.getView();
      }
    }
    return null;
  }

  private static String title(TutorialActivity tutorial) {
    return ((TextView) page(tutorial).findViewById(R.id.title)).getText().toString();
  }
}
