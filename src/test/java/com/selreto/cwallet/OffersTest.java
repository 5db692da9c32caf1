/*
 * Tests the offers screen of one retailer, opened through the base class's offers(id), which
 * fetches the retailer from the backend and starts the screen with it. The tests check the grid's
 * contents, filtering by category through the options menu, the detail screen and its picture, and
 * clipping or unclipping offers from both grid and detail. They read both the basket badge and the
 * user's rewards list on the backend.
 */
package com.selreto.cwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import com.selreto.activity.CWalletOfferActivity;
import com.selreto.activity.CWalletOfferCategoriesActivity;
import com.selreto.activity.CWalletOffersActivity;
import com.selreto.activity.PhotoActivity;
import com.selreto.client.R;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OffersTest extends CWalletTestBase {

  /**
   * The basket item has no action view when there is no count to show, so null means no badge; a
   * missing menu or basket item throws instead.
   */
  static String badge(Activity activity) {
    View badge = shadowOf(activity).getOptionsMenu().findItem(R.id.basket).getActionView();
    return badge == null ? null : ((TextView) badge.findViewById(R.id.notif_count_textview)).getText().toString();
  }

  @Test
  public void browseOffersOfARetailer() throws IOException {
    CWalletOffersActivity activity = offers(1);
    waitForRows(activity, 4);
    waitForText(activity, "Natural yoghurt 4-pack");
    assertNotNull(findText(root(activity), "-0.50 €"));
    assertNull(findText(root(activity), "Organic butter"));
    // No badge here, because this test does not mark the user as linked.
    assertNull(badge(activity));
  }

  @Test
  public void filterOffersByCategory() throws IOException {
    CWalletOffersActivity activity = offers(1);
    waitForRows(activity, 4);
    menu(activity, R.id.categories);
    Activity categories = startNext(activity, CWalletOfferCategoriesActivity.class);
    AbsListView list = waitForRows(categories, 3);
    assertNull(findText(root(categories), "Hygiene"));
    // Row 1 of the three categories is Drinks; tapping it starts a new offers screen limited to
    // that category, and that screen hides its categories menu item.
    assertEquals("Drinks", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    list.performItemClick(list.getChildAt(1), 1, 0);
    Activity drinks = startNext(categories, CWalletOffersActivity.class);
    waitForRows(drinks, 2);
    waitForText(drinks, "Orange juice 1 L");
    waitForText(drinks, "Sparkling water 6 x 1 L");
    assertFalse(shadowOf(drinks).getOptionsMenu().findItem(R.id.categories).isVisible());
  }

  @Test
  public void viewAnOfferAndItsPicture() throws IOException {
    CWalletOffersActivity activity = offers(1);
    AbsListView grid = waitForRows(activity, 4);
    grid.performItemClick(grid.getChildAt(0), 0, 0);
    Activity offer = startNext(activity, CWalletOfferActivity.class);
    waitForText(offer, "0.50 EUR back on natural yoghurt 4-pack.");
    assertNotNull(findText(root(offer), "One per receipt."));
    assertNotNull(findText(root(offer), "-0.50 €"));
    assertNotNull(findText(root(offer), "Add to my basket"));
    click(offer.findViewById(R.id.picture));
    // Tapping the picture starts PhotoActivity with a plain start.
    Intent photo = shadowOf(offer).getNextStartedActivity();
    assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
  }

  @Test
  public void clipAndUnclipUpdateTheBasketBadge() throws IOException {
    // Linked so that the screen shows the basket badge the test waits on.
    user.cwalletLinked = true;
    CWalletOffersActivity activity = offers(1);
    AbsListView grid = waitForRows(activity, 4);
    click(grid.getChildAt(0).findViewById(R.id.action));
    waitFor("the badge", () -> "1".equals(badge(activity)));
    assertEquals("Offer added to your basket", ShadowToast.getTextOfLatestToast());
    // Clipping adds one reward record to the user's list.
    assertEquals(5, user.rewards.size());
    click(rows(activity).getChildAt(2).findViewById(R.id.action));
    waitFor("the badge", () -> "2".equals(badge(activity)));
    click(rows(activity).getChildAt(0).findViewById(R.id.action));
    waitFor("the badge", () -> "1".equals(badge(activity)));
    assertEquals("Offer removed from your basket", ShadowToast.getTextOfLatestToast());
    // Back to 5: clipping row 2 added one record and unclipping row 0 removed one.
    assertEquals(5, user.rewards.size());

    rows(activity).performItemClick(rows(activity).getChildAt(1), 1, 0);
    Activity offer = startNext(activity, CWalletOfferActivity.class);
    click(waitForText(offer, "Add to my basket"));
    waitForText(offer, "Remove from my basket");
    // Row 1 was never clipped, so adding it from the detail screen takes the count to 6, and
    // removing it brings the count back to 5.
    assertEquals(6, user.rewards.size());
    click(findText(root(offer), "Remove from my basket"));
    waitForText(offer, "Add to my basket");
    assertEquals(5, user.rewards.size());
  }

  @Test
  public void rewardPendingValidationStaysInTheBasket() throws IOException {
    user.cwalletLinked = true;
    CWalletOffersActivity activity = offers(3);
    AbsListView grid = waitForRows(activity, 2);
    // The seed basket already holds one reward for retailer 3.
    waitFor("the badge", () -> "1".equals(badge(activity)));
    click(grid.getChildAt(1).findViewById(R.id.action));
    assertEquals("This offer is pending validation.", ShadowToast.getTextOfLatestToast());
    // The pending reward is neither removed nor added to: the count stays at 4 and only the toast
    // answers.
    assertEquals(4, user.rewards.size());
  }
}
