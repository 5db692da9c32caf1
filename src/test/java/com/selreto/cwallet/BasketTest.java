/*
 * Drives the basket, loyalty-card and card-editing screens against the clipped offers, rewards and
 * retailer cards that CWalletTestBase keeps on the stub user. Screens are reached through the
 * offers menu and waitNext, or created as ActivityControllers by basket(id) and launch, so tests
 * can pause and resume them to force a refresh. The card tests chain parent and child screens with
 * child, finishInto and reply. Assertions check the shown text, the toasts and the stub user's
 * fields.
 */
package com.selreto.cwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import com.google.zxing.BarcodeFormat;
import com.selreto.activity.BarcodeScannerActivity;
import com.selreto.activity.CWalletBasketActivity;
import com.selreto.activity.CWalletCashbackActivity;
import com.selreto.activity.CWalletLoyaltyCardActivity;
import com.selreto.activity.CWalletLoyaltyCardCreateActivity;
import com.selreto.activity.CWalletLoyaltyCardEditActivity;
import com.selreto.activity.CWalletOffersActivity;
import com.selreto.activity.CWalletRepaymentMethodCheckActivity;
import com.selreto.activity.TutorialActivity;
import com.selreto.api.model.OAuthResult;
import com.selreto.client.R;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BasketTest extends CWalletTestBase {

  /**
   * Retailer 1 holds the offers clipped in these tests; retailer 2 has none, so its basket shows
   * as empty.
   */
  private ActivityController<CWalletBasketActivity> basket(long id) throws IOException {
    return launch(CWalletBasketActivity.class, CWalletBasketActivity.createIntent(RuntimeEnvironment.getApplication(), retailer(id)));
  }

  @Test
  public void viewTheBasketRemoveARewardAndClaim() throws IOException {
    // The account is marked linked up front, so opening the basket skips the password prompt that
    // AccountLinkTest covers.
    user.cwalletLinked = true;
    clip(101, 1);
    clip(102, 1);
    CWalletOffersActivity offers = offers(1);
    waitForRows(offers, 4);
    // The basket item is clicked through its action view rather than through
    // onOptionsItemSelected.
    click(shadowOf(offers).getOptionsMenu().findItem(R.id.basket).getActionView());
    Activity basket = waitNext(offers, CWalletBasketActivity.class);
    waitForRows(basket, 3);
    assertNotNull(findText(root(basket), "Buy the offers of your basket, then claim your cashback."));
    assertNotNull(findText(root(basket), "Load offers onto it"));
    // The total is 1.30 € with both offers. Removing the yoghurt offer brings it to 0.80 €, so
    // that offer counts for 0.50 €.
    assertNotNull(findText(root(basket), "1.30 €"));
    assertNotNull(findText(rows(basket).getChildAt(1), "Natural yoghurt 4-pack"));
    click(rows(basket).getChildAt(1).findViewById(R.id.action));
    waitForRows(basket, 2);
    assertEquals("Offer removed from your basket", ShadowToast.getTextOfLatestToast());
    waitForText(basket, "0.80 €");
    // After the removal, the stub user holds 5 rewards.
    assertEquals(5, user.rewards.size());
    click(findText(root(basket), "Claim my cashback"));
    // Claiming only starts CWalletCashbackActivity; the intent is read here, not launched.
    Intent cashback = shadowOf(basket).getNextStartedActivity();
    assertEquals(CWalletCashbackActivity.class.getName(), cashback.getComponent().getClassName());

    waitForText(basket(2).get(), "Your basket is empty");
  }

  @Test
  public void aFailedRefreshShowsAnErrorAndKeepsTheBasket() throws Exception {
    ActivityController<CWalletBasketActivity> basket = basket(2);
    waitForText(basket.get(), "Your basket is empty");
    OAuthResult expired = new OAuthResult();
    expired.accessToken = "expired";
    // An expired token makes the refresh on resume fail. finishRequests and idle let that failure
    // reach the main looper, and dismissing the sign-in dialog must leave the basket open.
    selreto().getOAuthManager().setOAuth(expired);
    basket.pause().resume();
    finishRequests();
    idle();
    click(dialog("Please sign in again").getButton(DialogInterface.BUTTON_POSITIVE));
    assertFalse(basket.get().isFinishing());
  }

  @Test
  public void loyaltyCardTutorialShowsOnceAndLeadsToTheCard() throws IOException {
    clip(101, 1);
    ActivityController<CWalletBasketActivity> basket = basket(1);
    // The first basket visit with a clipped offer shows the tutorial, and finishing it leads to
    // card creation. A second basket(1) must not start the tutorial again.
    finishTutorial(basket);
    assertTrue(drainStarted(basket.get(), CWalletLoyaltyCardCreateActivity.class));
    basket(1);
    assertFalse(drainStarted(basket.get(), TutorialActivity.class));
  }

  @Test
  public void addALoyaltyCardByScanningIt() throws IOException {
    // With a repayment id on the account, finishing the repayment-method check child is what leads
    // on to the card editor.
    user.cwalletAccount.put("paypalId", "alice@example.com");
    ActivityController<CWalletLoyaltyCardCreateActivity> create = launch(CWalletLoyaltyCardCreateActivity.class,
        CWalletLoyaltyCardCreateActivity.createIntent(RuntimeEnvironment.getApplication(), retailer(1)));
    finishInto(create, child(create.get(), CWalletRepaymentMethodCheckActivity.class));
    ActivityController<CWalletLoyaltyCardEditActivity> edit = child(create.get(), CWalletLoyaltyCardEditActivity.class);
    click(edit.get().findViewById(R.id.scan));
    // The scanner replies with "CARD-42" in CODE_128. Its letters make the save fail with the
    // digits-only dialog, so 4242424242 is typed instead and stored as a Long under retailer 1.
    reply(edit, nextForResult(edit.get(), BarcodeScannerActivity.class), Activity.RESULT_OK,
        new Intent().putExtra("data", "CARD-42").putExtra("format", BarcodeFormat.CODE_128));
    click(edit.get().findViewById(R.id.save));
    click(dialog("The card number must contain digits only").getButton(DialogInterface.BUTTON_POSITIVE));
    ((EditText) edit.get().findViewById(R.id.ref)).setText("4242424242");
    click(edit.get().findViewById(R.id.save));
    finishInto(create, edit);
    assertEquals("Card added", ShadowToast.getTextOfLatestToast());
    assertEquals(Long.valueOf(4242424242L), user.retailerCards.get(1L));
    assertTrue(create.get().isFinishing());
  }

  @Test
  public void showEditAndDeleteTheLoyaltyCard() throws IOException {
    // An existing card means the basket skips the tutorial and offers "Show my loyalty card".
    user.retailerCards.put(1L, 123456789L);
    clip(101, 1);
    ActivityController<CWalletBasketActivity> basket = basket(1);
    assertFalse(drainStarted(basket.get(), TutorialActivity.class));
    click(waitForText(basket.get(), "Show my loyalty card"));
    ActivityController<CWalletLoyaltyCardActivity> card = launch(CWalletLoyaltyCardActivity.class, shadowOf(basket.get()).getNextStartedActivity());
    waitForText(card.get(), "123456789");
    assertNotNull(findText(root(card.get()), "FreshMart"));
    menu(card.get(), R.id.edit);
    ActivityController<CWalletLoyaltyCardEditActivity> edit = child(card.get(), CWalletLoyaltyCardEditActivity.class);
    EditText ref = edit.get().findViewById(R.id.ref);
    assertEquals("123456789", ref.getText().toString());
    ref.setText("987654321");
    click(edit.get().findViewById(R.id.save));
    finishInto(card, edit);
    assertEquals("Card saved", ShadowToast.getTextOfLatestToast());
    assertTrue(card.get().isFinishing());

    // Resuming triggers a refresh that finishes later, so the loop keeps clicking until the
    // started intent's "retailer" argument carries the new number.
    basket.pause().resume();
    waitFor("the new card number", () -> {
      click(findText(root(basket.get()), "Show my loyalty card"));
      Intent next = shadowOf(basket.get()).getNextStartedActivity();
      return next.getBundleExtra("fragment_arguments").getString("retailer").contains("987654321");
    });
    click(findText(root(basket.get()), "Show my loyalty card"));
    Activity again = startNext(basket.get(), CWalletLoyaltyCardActivity.class);
    menu(again, R.id.delete);
    // Confirming the deletion closes the card screen, shows a toast and removes retailer 1's card
    // from the stub.
    click(dialog("Delete this loyalty card from C-wallet?").getButton(DialogInterface.BUTTON_POSITIVE));
    waitFor("the card screen to close", again::isFinishing);
    assertEquals("Card deleted", ShadowToast.getTextOfLatestToast());
    assertFalse(user.retailerCards.containsKey(1L));
  }
}
