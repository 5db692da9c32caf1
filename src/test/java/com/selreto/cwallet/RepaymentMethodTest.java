/*
 * Tests the repayment method form, which stores either bank details or a PayPal id on the account,
 * and the check screen that other flows start for a result before a claim. The form is reached
 * from the account drawer entry and is filled from the profile. The check returns OK at once when
 * the account has a method; otherwise it walks through its tutorial and then the form. Results are
 * read from the activity shadows and from the backend account map.
 */
package com.selreto.cwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import com.selreto.activity.CWalletRepaymentMethodActivity;
import com.selreto.activity.CWalletRepaymentMethodCheckActivity;
import com.selreto.activity.MainActivity;
import com.selreto.activity.TutorialActivity;
import com.selreto.client.R;
import com.selreto.fragment.CWalletCashbackFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RepaymentMethodTest extends CWalletTestBase {

  /**
   * Throws ClassCastException when the id is not an EditText.
   */
  private static String text(Activity activity, int id) {
    return ((EditText) activity.findViewById(id)).getText().toString();
  }

  /**
   * Requires the form to have shown a dialog while loading: it waits until the latest dialog is
   * gone, then picks PayPal, types an address and saves.
   */
  private static void choosePaypal(Activity form) {
    waitFor("the form's data", () -> !ShadowDialog.getLatestDialog().isShowing());
    click(form.findViewById(R.id.paypal));
    ((EditText) form.findViewById(R.id.paypal_email)).setText("alice@example.com");
    click(form.findViewById(R.id.save));
  }

  @Test
  public void setBankDetailsThenPaypalFromTheAccount() {
    user.cwalletLinked = true;
    MainActivity main = start(MainActivity.class);
    openDrawerEntry(main, "My account");
    click(main.findViewById(R.id.cwallet_repayment_method));
    Activity form = waitNext(main, CWalletRepaymentMethodActivity.class);
    // IBAN and BIC come prefilled, and the bank account method is checked by default.
    waitFor("the profile's IBAN", () -> text(form, R.id.bank_account_iban).equals("FR7630006000011234567890189"));
    assertEquals("AGRIFRPP", text(form, R.id.bank_account_bic));
    assertTrue(((RadioButton) form.findViewById(R.id.bank_account)).isChecked());
    click(form.findViewById(R.id.save));
    // Saving without a beneficiary raises the fill-in dialog and keeps the form open.
    click(dialog("Please fill in the fields of the chosen method.").getButton(DialogInterface.BUTTON_POSITIVE));
    ((EditText) form.findViewById(R.id.bank_account_beneficiary)).setText("Alice Martin");
    click(form.findViewById(R.id.save));
    waitFor("the form to close", form::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    assertEquals("Alice Martin", user.cwalletAccount.get("beneficiary"));
    assertEquals("FR7630006000011234567890189", user.cwalletAccount.get("bankIban"));

    ActivityController<CWalletRepaymentMethodActivity> edit = Robolectric.buildActivity(CWalletRepaymentMethodActivity.class).setup();
    Activity again = edit.get();
    // On reopening, the stored IBAN shows masked, keeping only its first four and last four
    // characters.
    waitFor("the masked IBAN", () -> text(again, R.id.bank_account_iban).equals("FR76*******************0189"));
    assertEquals("Alice Martin", text(again, R.id.bank_account_beneficiary));
    ((EditText) again.findViewById(R.id.bank_account_beneficiary)).setText("Alice B. Martin");
    // The edited beneficiary must survive a stop and restart; the waitFor passes once no dialog is
    // showing.
    edit.pause().stop().restart().resume();
    waitFor("the form back", () -> !ShadowDialog.getLatestDialog().isShowing());
    click(again.findViewById(R.id.save));
    waitFor("the form to close", again::isFinishing);
    assertEquals("Alice B. Martin", user.cwalletAccount.get("beneficiary"));
    // Saving with the masked IBAN in its field leaves the stored IBAN unchanged.
    assertEquals("FR7630006000011234567890189", user.cwalletAccount.get("bankIban"));

    Activity paypal = start(CWalletRepaymentMethodActivity.class);
    waitFor("the masked IBAN", () -> text(paypal, R.id.bank_account_iban).startsWith("FR76*"));
    choosePaypal(paypal);
    waitFor("the form to close", paypal::isFinishing);
    assertEquals("alice@example.com", user.cwalletAccount.get("paypalId"));
    // Switching to PayPal clears the stored IBAN.
    assertNull(user.cwalletAccount.get("bankIban"));
  }

  private static ActivityController<CWalletRepaymentMethodCheckActivity> check() {
    // Uses the same tutorial that the cashback fragment passes to the check.
    return launch(CWalletRepaymentMethodCheckActivity.class, CWalletRepaymentMethodCheckActivity.createIntent(
        RuntimeEnvironment.getApplication(), CWalletCashbackFragment.getRepaymentMethodTutorial()));
  }

  @Test
  public void checkAsksForAMethodOnlyWhenThereIsNone() {
    ActivityController<CWalletRepaymentMethodCheckActivity> refused = check();
    reply(refused, nextForResult(refused.get(), TutorialActivity.class), Activity.RESULT_CANCELED, null);
    assertTrue(refused.get().isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(refused.get()).getResultCode());

    ActivityController<CWalletRepaymentMethodCheckActivity> check = check();
    finishTutorial(check);
    ActivityController<CWalletRepaymentMethodActivity> form = child(check.get(), CWalletRepaymentMethodActivity.class);
    choosePaypal(form.get());
    // The form's OK, handed back through finishInto, is what makes the check finish with OK.
    finishInto(check, form);
    assertTrue(check.get().isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(check.get()).getResultCode());

    // Started intents are recorded for the whole application, so this clears what the first two
    // checks left behind. The final assertion then sees only what the third check starts.
    drainStarted(check.get(), TutorialActivity.class);
    ActivityController<CWalletRepaymentMethodCheckActivity> known = check();
    // A saved PayPal id makes the check finish with OK without starting the tutorial.
    waitFor("the check to pass", known.get()::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(known.get()).getResultCode());
    assertFalse(drainStarted(known.get(), TutorialActivity.class));
  }
}
