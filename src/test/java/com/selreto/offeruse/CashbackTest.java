/*
 * Checks the cashback flows against the stub backend's user records. The receipt flow takes one
 * picture, lets the user add offers, then makes one cashback per chosen offer linked to the
 * receipt. The ticket flow takes front and back pictures and asks for bank details. A flow rebuilt
 * from saved state sends no second cashback, and cancelled steps finish the flow. The bank details
 * screen validates and uppercases its fields. Each step is driven through OfferUseTestBase helpers
 * that open an offer, start a flow, press dialog buttons and deliver a step's result back to the
 * flow.
 */
package com.selreto.offeruse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.selreto.activity.BankDetailsActivity;
import com.selreto.activity.CashbackOffersActivity;
import com.selreto.activity.OfferUseCashbackReceiptActivity;
import com.selreto.activity.OfferUseCashbackTicketActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CashbackTest extends OfferUseTestBase {

  /**
   * Text of the dialog that ends a successful flow.
   */
  static final String FINISHED = "Your cashback request will be checked soon.";

  /**
   * Walks up from the view holding the text until its parent is the ListView, so the view reached
   * is the whole row, and returns that row's checkbox.
   */
  static CheckBox row(Activity activity, String text) {
    View view = waitForText(activity, text);
    while (!(view.getParent() instanceof ListView)) {
      view = (View) view.getParent();
    }
    return view.findViewById(R.id.select);
  }

  static boolean noDialogShowing() {
    // True when no dialog shown so far is still showing, and also when none was ever shown.
    return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
  }

  @Test
  public void submitAReceiptForTwoOffers() throws Exception {
    BackendServer.User user = signIn(true);
    // Counting first lets the test look only at the cashbacks this flow adds.
    int cashbacks = user.cashbacks.size();
    ActivityController<OfferUseCashbackReceiptActivity> flow =
        startFlow(openOffer(YOGHURT, "Send my receipt"), OfferUseCashbackReceiptActivity.class);
    dialog("whole receipt");
    // A full stop and restart keeps exactly one instruction dialog showing, neither closed nor
    // doubled.
    flow.pause().stop().restart().resume();
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    clickDialogButton("whole receipt", "OK");
    answer(flow, takePicture(flow.get(), 800, 1200));
    ActivityController<CashbackOffersActivity> offers = startForResult(flow.get(), CashbackOffersActivity.class);
    // The newest receipt is the one just uploaded, with a single picture named image.
    Map<String, Object> receipt = user.receipts.get(user.receipts.size() - 1);
    assertEquals(Arrays.asList("image"), receipt.get("$pictures"));
    click(row(offers.get(), "2 EUR back on coffee beans"));
    click(offers.get().findViewById(R.id.validate));
    answer(flow, offers.get());
    clickDialogButton(FINISHED, "OK");
    assertTrue(flow.get().isFinishing());
    List<Map<String, Object>> made = user.cashbacks.subList(cashbacks, user.cashbacks.size());
    // Two cashbacks are made, the opened offer's first and the added coffee offer's second, and
    // the second carries the new receipt's id.
    assertEquals(2, made.size());
    assertEquals(YOGHURT, made.get(0).get("$offer"));
    assertEquals(COFFEE, made.get(1).get("$offer"));
    assertEquals(receipt.get("id"), made.get(1).get("$receipt"));
  }

  @Test
  public void chooseMoreOffersForTheReceipt() {
    signIn(false);
    Activity offers = Robolectric.buildActivity(CashbackOffersActivity.class,
        CashbackOffersActivity.createIntent(RuntimeEnvironment.getApplication(), YOGHURT)).setup().get();
    CheckBox yoghurt = row(offers, "1.50 EUR back on organic yoghurt");
    // The offer the screen was opened for starts checked and stays checked when tapped, while
    // another offer toggles on and off.
    assertTrue(yoghurt.isChecked());
    click(yoghurt);
    assertTrue(row(offers, "1.50 EUR back on organic yoghurt").isChecked());
    click(row(offers, "2 EUR back on coffee beans"));
    assertTrue(row(offers, "2 EUR back on coffee beans").isChecked());
    click(row(offers, "2 EUR back on coffee beans"));
    assertFalse(row(offers, "2 EUR back on coffee beans").isChecked());
    click(offers.findViewById(R.id.validate));
    assertEquals(Activity.RESULT_OK, shadowOf(offers).getResultCode());
    // Only the opened offer is returned, in the offer_ids extra.
    assertEquals(Arrays.asList(YOGHURT), shadowOf(offers).getResultIntent().getStringArrayListExtra("offer_ids"));
  }

  @Test
  public void submitATicketFrontAndBackAndGiveBankDetails() throws Exception {
    BackendServer.User user = signIn(false);
    ActivityController<OfferUseCashbackTicketActivity> flow =
        startFlow(openOffer(TICKET, "Send my ticket"), OfferUseCashbackTicketActivity.class);
    dialog("front");
    flow.pause().stop().restart().resume();
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    clickDialogButton("front", "OK");
    answer(flow, takePicture(flow.get(), 1200, 800));
    clickDialogButton("back", "OK");
    answer(flow, takePicture(flow.get(), 1200, 800));
    clickDialogButton("Enter your bank details", "OK");
    // Both pictures reach the receipt in order, and the cashback exists before any bank details
    // are given.
    assertEquals(Arrays.asList("front", "back"), user.receipts.get(0).get("$pictures"));
    assertEquals(TICKET, user.cashbacks.get(0).get("$offer"));
    Activity bank = startForResult(flow.get(), BankDetailsActivity.class).get();
    // Waits until no dialog is showing, taken here as the sign that the bank details have loaded.
    waitFor("the details loaded", CashbackTest::noDialogShowing);
    ((EditText) bank.findViewById(R.id.bic)).setText("AGRIFRPP");
    ((EditText) bank.findViewById(R.id.iban)).setText("FR7630006000011234567890189");
    click(bank.findViewById(R.id.validate));
    answer(flow, bank);
    clickDialogButton(FINISHED, "OK");
    assertEquals("FR7630006000011234567890189", user.bankIban);
    // Saving the bank details adds no cashback; the single one made with the ticket is still the
    // only one.
    assertEquals(1, user.cashbacks.size());
  }

  @Test
  public void aRebuiltTicketFlowSendsNoSecondCashbackAndCancelledStepsLeaveTheFlow() throws Exception {
    BackendServer.User user = signIn(false);
    ActivityController<OfferUseCashbackTicketActivity> flow =
        startFlow(openOffer(TICKET, "Send my ticket"), OfferUseCashbackTicketActivity.class);
    clickDialogButton("front", "OK");
    answer(flow, takePicture(flow.get(), 600, 400));
    clickDialogButton("back", "OK");
    answer(flow, takePicture(flow.get(), 600, 400));
    clickDialogButton("Enter your bank details", "OK");
    Bundle saved = new Bundle();
    // State is saved while the bank details step is open; cancelling that step finishes the flow
    // without storing an IBAN.
    flow.saveInstanceState(saved);
    answer(flow, Activity.RESULT_CANCELED, null);
    assertTrue(flow.get().isFinishing());
    assertEquals(null, user.bankIban);
    // Rebuilding the flow from that state reopens the bank details prompt, and the cashback count
    // stays at one.
    Robolectric.buildActivity(OfferUseCashbackTicketActivity.class, flow.getIntent()).setup(saved);
    dialog("Enter your bank details");
    assertEquals(1, user.cashbacks.size());

    ActivityController<OfferUseCashbackReceiptActivity> receipt =
        startFlow(openOffer(YOGHURT, "Send my receipt"), OfferUseCashbackReceiptActivity.class);
    clickDialogButton("whole receipt", "OK");
    answer(receipt, Activity.RESULT_CANCELED, null);
    assertTrue(receipt.get().isFinishing());
    // Cancelling the picture step of the receipt flow finishes it, so no receipt is added to the
    // one from the ticket flow.
    assertEquals(1, user.receipts.size());
  }

  @Test
  public void enterBankDetails() {
    BackendServer.User user = signIn(true);
    ActivityController<BankDetailsActivity> screen = Robolectric.buildActivity(BankDetailsActivity.class).setup();
    Activity bank = screen.get();
    EditText bic = bank.findViewById(R.id.bic), iban = bank.findViewById(R.id.iban);
    // Details already kept for the user fill both fields once loading is done.
    waitFor("the kept details", CashbackTest::noDialogShowing);
    assertEquals("AGRIFRPP", bic.getText().toString());
    assertEquals("FR7630006000011234567890189", iban.getText().toString());
    iban.setText("");
    click(bank.findViewById(R.id.validate));
    // Both an empty IBAN and the too-short 12345 get the same error dialog, and the screen stays
    // open.
    clickDialogButton("Please enter a valid BIC and IBAN.", "OK");
    iban.setText("12345");
    click(bank.findViewById(R.id.validate));
    clickDialogButton("Please enter a valid BIC and IBAN.", "OK");
    assertFalse(bank.isFinishing());
    bic.setText("bnpafrpp");
    iban.setText("fr1420041010050500013m02606");
    // The BIC is uppercased as it is typed; the IBAN is only checked in uppercase once saved.
    assertEquals("BNPAFRPP", bic.getText().toString());
    // A stop and restart keeps the typed values, and saving them then finishes the screen with
    // RESULT_OK.
    screen.pause().stop().restart().resume();
    waitFor("the screen back", CashbackTest::noDialogShowing);
    click(bank.findViewById(R.id.validate));
    waitFor("saved", bank::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(bank).getResultCode());
    assertEquals("BNPAFRPP", user.bankBic);
    assertEquals("FR1420041010050500013M02606", user.bankIban);
  }
}
