/*
 * Tests the C-wallet part of the main screen: the retailers list opened from the drawer, the intro
 * tutorial that shows only the first time, the wallet reached from the options menu, and the
 * deep-link redirect to a retailer's offers. Each test starts its own MainActivity, and
 * openRetailers opens the drawer entry and waits for the seed's three retailers.
 */
package com.selreto.cwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import com.selreto.activity.CWalletOffersActivity;
import com.selreto.activity.CWalletOffersRedirectActivity;
import com.selreto.activity.CWalletWalletActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.TutorialActivity;
import com.selreto.client.R;
import org.junit.Test;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;

public class RetailersTest extends CWalletTestBase {

  private MainActivity openRetailers() {
    MainActivity activity = start(MainActivity.class);
    openDrawerEntry(activity, "C-wallet");
    waitForRows(activity, 3);
    return activity;
  }

  @Test
  public void browseRetailersAndOpenOffers() throws IOException {
    clip(101, 1);
    MainActivity activity = openRetailers();
    AbsListView grid = rows(activity);
    // Retailer 1 holds the clipped offer and shows its clip and loyalty_card views; retailer 2
    // shows neither.
    assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.clip).getVisibility());
    assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.clip).getVisibility());
    assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.loyalty_card).getVisibility());
    assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.loyalty_card).getVisibility());
    grid.performItemClick(grid.getChildAt(1), 1, 0);
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(CWalletOffersActivity.class.getName(), next.getComponent().getClassName());
    // The retailer reaches the offers screen as a string in the fragment_arguments bundle, and
    // that string holds the second retailer's name.
    assertTrue(next.getBundleExtra("fragment_arguments").getString("retailer").contains("BioShop"));
  }

  @Test
  public void introTutorialShowsOnce() {
    MainActivity activity = start(MainActivity.class);
    openDrawerEntry(activity, "C-wallet");
    // On first use, the drawer entry starts the tutorial with a plain start, not for a result.
    Intent tutorial = shadowOf(activity).getNextStartedActivity();
    assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
    Activity shown = start(TutorialActivity.class, tutorial);
    waitForText(shown, "Welcome to C-wallet");
    turnPages(shown);
    waitForText(shown, "Get paid");
    click(shown.findViewById(R.id.button));
    // Once the last page is reached, the tutorial's button finishes it with RESULT_OK.
    assertTrue(shown.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());

    MainActivity again = start(MainActivity.class);
    openDrawerEntry(again, "C-wallet");
    waitForRows(again, 3);
    // A second main screen loads the retailers without starting the tutorial again.
    assertFalse(drainStarted(again, TutorialActivity.class));
  }

  @Test
  public void walletShowsTotalAndRefusedReceipt() {
    user.cwalletLinked = true;
    MainActivity activity = openRetailers();
    menu(activity, R.id.wallet);
    Activity wallet = waitNext(activity, CWalletWalletActivity.class);
    waitForText(wallet, "The total of the receipt is not visible.");
    assertNotNull(findText(root(wallet), "1.90 €"));
    // Six rows, one of them the refused receipt with its refusal date line.
    waitForRows(wallet, 6);
    assertNotNull(findText(root(wallet), "Receipt refused on"));
  }

  @Test
  public void deepLinkOpensTheRetailerOffers() {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selreto:/cwallet/retailers/2/offers"));
    assertEquals(CWalletOffersRedirectActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
    Activity redirect = start(CWalletOffersRedirectActivity.class, link);
    waitFor("the redirect to finish", redirect::isFinishing);
    Intent next = shadowOf(redirect).getNextStartedActivity();
    // The redirect finishes and starts the offers screen for retailer 2, taken from the path.
    assertTrue(next.getBundleExtra("fragment_arguments").getString("retailer").contains("BioShop"));
    Activity offers = start(CWalletOffersActivity.class, next);
    waitForText(offers, "Granola 500 g");

    Activity unknown = start(CWalletOffersRedirectActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("selreto:/cwallet/retailers/99/offers")));
    waitFor("the unknown retailer to finish", unknown::isFinishing);
    // An unknown id finishes the redirect without starting anything.
    assertNull(shadowOf(unknown).getNextStartedActivity());
    Activity wrong = start(CWalletOffersRedirectActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("selreto:/cwallet/retailers/abc/offers")));
    // A non-numeric id has already finished the redirect by the time start returns, so no waiting
    // is needed.
    assertTrue(wrong.isFinishing());
  }
}
