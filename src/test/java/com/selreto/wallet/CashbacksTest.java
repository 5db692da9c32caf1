/*
 * Checks the wallet's cashback page. It covers the list of requests under a balance header, the
 * colour and text of each status row, the help dialog and row dialogs that compose a support mail,
 * and the empty state. Sign-in, dialog and paging helpers are shared from CouponsTest. Every test
 * opens page 1 of the wallet through openCashbacks before it asserts anything.
 */
package com.selreto.wallet;

import static com.selreto.wallet.CouponsTest.clickRow;
import static com.selreto.wallet.CouponsTest.latestDialog;
import static com.selreto.wallet.CouponsTest.message;
import static com.selreto.wallet.CouponsTest.page;
import static com.selreto.wallet.CouponsTest.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import com.selreto.AppTestBase;
import com.selreto.activity.WalletActivity;
import com.selreto.client.R;
import com.selreto.stub.BackendServer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class CashbacksTest extends AppTestBase {

  private static ListView openCashbacks(WalletActivity wallet) {
    // The tab is tapped through its label's parent view. The wait then ends either when rows
    // arrive or when the empty text shows, so the helper serves both the filled test and the empty
    // test.
    click((View) waitForText(wallet, "Cashbacks").getParent());
    ListView list = page(wallet, 1);
    waitFor("the cashbacks", () -> list.getCount() > 0 || findText(list.getRootView(), "No cashback yet") != null);
    return list;
  }

  private static void assertRow(ListView list, int position, String text, int color) {
    // The row is built straight from the adapter, so a row can be checked even when it is not laid
    // out; position 0 is the header, so cashback i sits at i + 1.
    TextView status = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.status);
    assertEquals(text, status.getText().toString());
    // The colour resource is resolved to its int value first, because getCurrentTextColor returns
    // a resolved colour.
    assertEquals(ContextCompat.getColor(list.getContext(), color), status.getCurrentTextColor());
  }

  private static Intent contactSupport(WalletActivity wallet, AlertDialog dialog) {
    // The positive button must start a chooser that wraps a send intent to the support address,
    // and the inner mail intent is returned for further checks.
    click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    Intent chooser = shadowOf(wallet).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {"support@selreto.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    return mail;
  }

  @Test
  public void myCashbacksAndBalance() {
    BackendServer.User user = signIn(server.userByEmail("test@example.com"));
    List<Map<String, Object>> cashbacks = user.cashbacks;
    // The two copies keep every field of the first and third seeded cashbacks and change only the
    // id and the amount, so the list grows by two rows of those same kinds.
    Map<String, Object> second = new LinkedHashMap<>(cashbacks.get(0));
    second.put("id", "5a00000000000000000c0001");
    second.put("amount", Map.of("value", 250));
    Map<String, Object> pending = new LinkedHashMap<>(cashbacks.get(2));
    pending.put("id", "5a00000000000000000c0002");
    pending.put("amount", Map.of("value", 100));
    cashbacks.add(second);
    cashbacks.add(pending);

    WalletActivity wallet = start(WalletActivity.class);
    ListView list = openCashbacks(wallet);
    // The list holds one header plus five cashbacks: the three seeded ones and the two added
    // above.
    assertEquals(1 + 5, list.getCount());
    // The balance of 4.00 € is the validated 1.50 € plus the validated copy at 250 (2.50 €); the
    // pending copy's 100 is not counted.
    waitForText(wallet, "Balance: 4.00 €");
    waitForText(wallet, "Cashbacks validated by Selreto Shopping are paid to your bank account.");
    assertRow(list, 1, "Validated: 1.50 € on 20/05/2025", R.color.cashback_status_validated);
    assertRow(list, 2, "The receipt cannot be read.", R.color.cashback_status_rejected);
    assertRow(list, 3, "Pending", R.color.cashback_status_pending);
    waitForText(wallet, "1.50 EUR back on organic yoghurt");
  }

  @Test
  public void cashbackHelpAndSupportEmail() {
    BackendServer.User user = signIn(server.userByEmail("test@example.com"));
    WalletActivity wallet = start(WalletActivity.class);
    ListView list = openCashbacks(wallet);
    // The help entry is chosen through the activity's own options menu, as a tap on the menu item
    // would.
    wallet.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(wallet).getOptionsMenu().findItem(R.id.help));
    AlertDialog dialog = latestDialog();
    assertEquals("Your cashback requests and their status are listed here.", message(dialog));
    assertEquals("Cashback help", contactSupport(wallet, dialog).getStringExtra(Intent.EXTRA_SUBJECT));

    // The position 1 + 1 skips the header to reach the second cashback; its mail subject adds that
    // cashback's id and its status in brackets.
    clickRow(list, 1 + 1);
    dialog = latestDialog();
    assertEquals("Your request has been rejected.", message(dialog));
    Intent mail = contactSupport(wallet, dialog);
    assertEquals("Cashback help " + user.cashbacks.get(1).get("id") + " (rejected)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Hello,\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));

    clickRow(list, 1 + 2);
    assertEquals("Your request is being checked.", message(latestDialog()));
    // The neutral button only closes the dialog, so no mail intent is recorded.
    click(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
    assertNull(shadowOf(wallet).getNextStartedActivity());
  }

  @Test
  public void noCashbackYet() {
    // A new anonymous user has no cashbacks, so the page shows the empty text and its adapter has
    // zero rows.
    signIn(server.createAnonymous());
    WalletActivity wallet = start(WalletActivity.class);
    ListView list = openCashbacks(wallet);
    waitForText(wallet, "No cashback yet");
    assertEquals(0, list.getCount());
  }
}
